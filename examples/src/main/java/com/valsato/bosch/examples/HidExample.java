/*
 * Opens the HMI as a HID device, sends one write and one read request for identifier F190 through
 * the ISO-TP layer, and prints each answer as hex before closing the device. The transport number,
 * 4 unless given as the first argument, is passed both to the adapter and to selectProtocol.
 */
package com.valsato.bosch.examples;

import com.valsato.beds.service.hiddriverwrapper.api.GTIoTHidAdapter;
import com.valsato.bosch.ebike.hid.CanIsoTpComLayer;
import com.valsato.bosch.ebike.hid.ComLayerWrapperImpl;
import com.valsato.ebike.common.configuration.Constants.HidDevice;

import java.util.Arrays;

/**
 * Writes a data identifier of an ECU through the HMI on USB and reads it back, over the sliding
 * window transport that the HMI (the stand-in from stubs/ here) offers.
 */
public final class HidExample {

    private HidExample() {
    }

    public static void main(String[] args) {
        int transport = args.length > 0 ? Integer.parseInt(args[0]) : 4;
        GTIoTHidAdapter adapter = new GTIoTHidAdapter(HidDevice.BUI350_APP.getPid(), transport);
        CanIsoTpComLayer layer = new CanIsoTpComLayer(new ComLayerWrapperImpl(adapter));
        layer.selectProtocol(transport);
        System.out.println("Opened: " + layer.initHidDevice(HidDevice.BUI350_APP));

        // The request is 20 bytes: a service byte, the two identifier bytes F1 90, and 17 data
        // bytes copied from the string. In ASCII-compatible default charsets, each character of
        // that string encodes to one byte.
        byte[] write = new byte[20];
        write[0] = 0x2E;
        write[1] = (byte) 0xF1;
        write[2] = (byte) 0x90;
        System.arraycopy("WVWZZZ1JZ3W386415".getBytes(), 0, write, 3, 17);
        System.out.println("Write F190: " + hex(layer.sendRequest((short) 0x7E0, (short) 0x7E8, write)));
        byte[] read = layer.sendRequest((short) 0x7E0, (short) 0x7E8, new byte[] {0x22, (byte) 0xF1, (byte) 0x90});
        // The first three bytes of the answer are skipped as its header. An answer shorter than
        // three bytes makes copyOfRange throw IllegalArgumentException.
        System.out.println("Read F190: " + hex(read) + " = " + new String(Arrays.copyOfRange(read, 3, read.length)));

        layer.closeDevice();
        System.out.println("Closed: " + layer.getDevice());
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // For a negative byte, Formatter adds 256 before applying %X, so (byte) 0xF1 prints F1
            // rather than a sign-extended value. trim drops the last space.
            result.append(String.format("%02X ", b));
        }
        return result.toString().trim();
    }
}
