/*
 * Checks two ui utilities from UtilsFactory on a real desktop: the mouse helper moves the pointer
 * and reads it back, and the time provider is one shared instance whose clocks advance. It also
 * checks that a CancelableProgressDialog closes and records the cancel when its Cancel button is
 * clicked. The dialog is built on the Swing event thread, and its button is found by component
 * name.
 */
package com.valsato.bosch.utils.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsato.bosch.utils.TimeProvider;
import com.valsato.bosch.utils.UtilsFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class UiTest {

    @Test
    void mouseInterfaceMovesThePointerAndTimeProviderCounts() throws Exception {
        MouseInterface mouse = UtilsFactory.get().mouseInterface();
        mouse.setMousePosition(new Point(120, 80));
        // The short robot delay gives the system time to apply the move before the position is
        // read back.
        UtilsFactory.get().robot().delay(100);
        assertEquals(new Point(120, 80), mouse.getMousePosition());

        TimeProvider time = UtilsFactory.get().timeProvider();
        assertSame(time, UtilsFactory.get().timeProvider());
        long before = time.nanos();
        Thread.sleep(20);
        // Dividing nanos by 1_000_000 turns it into milliseconds, so the check holds only if both
        // clocks share one origin. For example, nanos of 5_000_000_000 gives 5000, and after the
        // 20 ms sleep millis must be at least 5020.
        assertTrue(time.millis() - before / 1_000_000 >= 20);
    }

    @Test
    void cancelClosesTheDialog() throws Exception {
        AtomicReference<CancelableProgressDialog> dialog = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> dialog.set(new CancelableProgressDialog(null, "Export", "Exporting...")));
        dialog.get().display();
        long end = System.currentTimeMillis() + 5000;
        // display is called off the event thread, so the loop polls isShowing every 20 ms for up
        // to 5 seconds before the assertion.
        while (!dialog.get().isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(dialog.get().isShowing());
        assertFalse(dialog.get().isCanceledByUser());

        JButton cancel = (JButton) find(dialog.get().getContentPane(), "btnCancel");
        assertEquals("Cancel", cancel.getText());
        SwingUtilities.invokeAndWait(cancel::doClick);
        // An empty invokeAndWait runs after every event already queued, so whatever the click
        // posted is handled before the assertions.
        SwingUtilities.invokeAndWait(() -> { });

        assertTrue(dialog.get().isCanceledByUser());
        assertFalse(dialog.get().isShowing());
    }

    /**
     * Searches depth-first and returns the first component with the given name, or null when none
     * matches.
     */
    private static Component find(Container container, String name) {
        for (Component child : container.getComponents()) {
            if (name.equals(child.getName())) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
