/*
 * Maps each supported HID device mode to a USB vendor id, product id and read timeout, and sorts
 * devices into families by the prefix of the constant's name. Application modes (APP) get the
 * short timeout, while boot loader (FBL) and storage (STO) modes, and NONE, get the long one.
 * Callers reach these values only through the getters and the two family tests.
 */
package com.valsato.ebike.common.configuration;

import com.valsato.bosch.ebike.hid.IComLayerWrapper;

/**
 * Configuration constants shared by the eBike parts.
 */
public final class Constants {

    private static final int TIMEOUT_USB = 1000;      // [ms]
    /**
     * Boot loader, storage mode and NONE wait three times as long as an application mode.
     */
    private static final int TIMEOUT_USB_BOOT = 3000; // [ms]

    private Constants() {
    }

    /**
     * The HID devices (HMIs) with their USB ids: APP is the application, FBL the boot loader and
     * STO the storage mode of a device.
     */
    public enum HidDevice {
        /**
         * NONE carries zero ids. Every other constant has the Bosch vendor id and a product id of
         * its own.
         */
        NONE((short) 0, (short) 0, TIMEOUT_USB_BOOT),
        /**
         * Product ids follow one pattern: the second-lowest hex digit names the family and the
         * lowest digit the mode, with 1 for APP, 2 for FBL and 3 for STO. For example, BUI330
         * gives 0x0131 and 0x0132.
         */
        BUI21X_APP(IComLayerWrapper.VID_BOSCH, (short) 0x0101, TIMEOUT_USB),
        BUI21X_FBL(IComLayerWrapper.VID_BOSCH, (short) 0x0102, TIMEOUT_USB_BOOT),
        BUI25X_APP(IComLayerWrapper.VID_BOSCH, (short) 0x0111, TIMEOUT_USB),
        BUI25X_FBL(IComLayerWrapper.VID_BOSCH, (short) 0x0112, TIMEOUT_USB_BOOT),
        COBI_EAIR_APP(IComLayerWrapper.VID_BOSCH, (short) 0x0121, TIMEOUT_USB),
        COBI_EAIR_FBL(IComLayerWrapper.VID_BOSCH, (short) 0x0122, TIMEOUT_USB_BOOT),
        BUI330_APP(IComLayerWrapper.VID_BOSCH, (short) 0x0131, TIMEOUT_USB),
        BUI330_FBL(IComLayerWrapper.VID_BOSCH, (short) 0x0132, TIMEOUT_USB_BOOT),
        BUI350_APP(IComLayerWrapper.VID_BOSCH, (short) 0x0141, TIMEOUT_USB),
        BUI350_FBL(IComLayerWrapper.VID_BOSCH, (short) 0x0142, TIMEOUT_USB_BOOT),
        BCT_APP(IComLayerWrapper.VID_BOSCH, (short) 0x0151, TIMEOUT_USB),
        BCT_FBL(IComLayerWrapper.VID_BOSCH, (short) 0x0152, TIMEOUT_USB_BOOT),
        BUI270_APP(IComLayerWrapper.VID_BOSCH, (short) 0x0161, TIMEOUT_USB),
        BUI270_FBL(IComLayerWrapper.VID_BOSCH, (short) 0x0162, TIMEOUT_USB_BOOT),
        BUI270_STO(IComLayerWrapper.VID_BOSCH, (short) 0x0163, TIMEOUT_USB_BOOT),
        BUI275_APP(IComLayerWrapper.VID_BOSCH, (short) 0x0171, TIMEOUT_USB),
        BUI275_FBL(IComLayerWrapper.VID_BOSCH, (short) 0x0172, TIMEOUT_USB_BOOT),
        BUI275_STO(IComLayerWrapper.VID_BOSCH, (short) 0x0173, TIMEOUT_USB_BOOT);

        private final short vid;
        private final short pid;
        private final int timeoutUsb;

        HidDevice(short vid, short pid, int timeoutUsb) {
            this.vid = vid;
            this.pid = pid;
            this.timeoutUsb = timeoutUsb;
        }

        public short getVid() {
            return vid;
        }

        public short getPid() {
            return pid;
        }

        /**
         * Read timeout in milliseconds for messages to the HID device itself.
         */
        public int getTimeoutUsb() {
            return timeoutUsb;
        }

        /**
         * The Nyon devices, BUI270 and BUI275.
         */
        public boolean isNyon() {
            // A prefix test on the constant name, so every mode of BUI270 and BUI275 counts, FBL
            // and STO included. Renaming a constant changes the result.
            return name().startsWith("BUI27");
        }

        public boolean isBui35x() {
            // Only BUI350_APP and BUI350_FBL match. BUI330 does not start with BUI35.
            return name().startsWith("BUI35");
        }
    }
}
