/*
 * Hands out one process-wide Robot, mouse interface and time provider through the singleton from
 * get(), creating each lazily on first request. Getters read the volatile fields without locking,
 * and the synchronized init methods check for null again, so concurrent first callers create only
 * one instance of each. The mouse interface wraps the shared Robot, so asking for it first also
 * creates the Robot.
 */
package com.valsato.bosch.utils;

import com.valsato.bosch.utils.ui.AwtMouseInterface;
import com.valsato.bosch.utils.ui.MouseInterface;

import java.awt.AWTException;
import java.awt.Robot;

public class UtilsFactory {

    private static final UtilsFactory INSTANCE = new UtilsFactory();

    public static UtilsFactory get() {
        return INSTANCE;
    }

    /**
     * Volatile so the unlocked null check in a getter sees a fully constructed object once the
     * synchronized init has published it.
     */
    private volatile Robot robot;
    private volatile MouseInterface mouseInterface;
    private volatile TimeProvider timeProvider;

    private UtilsFactory() {
    }

    public Robot robot() throws AWTException {
        if (this.robot == null) {
            this.initRobot();
        }
        return this.robot;
    }

    public MouseInterface mouseInterface() throws AWTException {
        if (this.mouseInterface == null) {
            // Calls robot() first. If Robot creation throws AWTException, neither field is set and
            // the next call tries again.
            this.initMouseInterface(this.robot());
        }
        return this.mouseInterface;
    }

    public TimeProvider timeProvider() {
        if (this.timeProvider == null) {
            this.initTimeProvider();
        }
        return this.timeProvider;
    }

    /**
     * If the Robot constructor throws, the field stays null and the exception propagates to the
     * caller of robot().
     */
    private synchronized void initRobot() throws AWTException {
        if (this.robot == null) {
            final Robot r = new Robot();
            // Stops the Robot from waiting for the event queue to go idle after each event it
            // generates.
            r.setAutoWaitForIdle(false);
            this.robot = r;
        }
    }

    private synchronized void initMouseInterface(final Robot robot) {
        if (this.mouseInterface == null) {
            this.mouseInterface = new AwtMouseInterface(robot);
        }
    }

    private synchronized void initTimeProvider() {
        if (this.timeProvider == null) {
            this.timeProvider = new SystemNanoTimeProvider();
        }
    }
}
