/*
 * Prints sample results of the ConverterUtil conversions, of PathLimitFormatter on a long Windows
 * path, and of SystemInformation. It then checks, starts, checks, stops and checks one Windows
 * service by name.
 */
package com.valsato.bosch.examples;

import com.valsato.bosch.utils.ConverterUtil;
import com.valsato.bosch.utils.ConverterUtilAction;
import com.valsato.bosch.utils.PathLimitFormatter;
import com.valsato.bosch.utils.SystemInformation;
import com.valsato.bosch.utils.WinServicesUtil;

/**
 * Converts values, wraps a long path, prints the system information and controls a service
 * through sc.exe (the stand-in from stubs/ here).
 */
public final class UtilsExample {

    private UtilsExample() {
    }

    public static void main(String[] args) throws Exception {
        // Values go in as strings, and each call names its direction or formatting through a
        // ConverterUtilAction constant; the results are printed as returned.
        System.out.println("5 mi = " + ConverterUtil.convertDistance("5", ConverterUtilAction.CONVERT_TO_STANDARD));
        System.out.println("37 °C = " + ConverterUtil.convertTemperature("37", ConverterUtilAction.CONVERT_TO_NON_STANDARD));
        System.out.println("25 km/h = " + ConverterUtil.convertSpeed("25", ConverterUtilAction.CONVERT_TO_NON_STANDARD));
        System.out.println("Wheel: " + ConverterUtil.convertCircumference("2100", ConverterUtilAction.ONLY_FORMAT_TO_STANDARD));
        System.out.println("Version: " + ConverterUtil.versionHexToVersionString("0x01020304"));

        // The path is far longer than a typical message line, so it shows how formatPathMessages
        // places it into the %s of the message.
        String path = "C:\\Users\\rider\\Documents\\eBike Diagnostics\\Exports\\2016\\February\\"
                + "Very long folder name for the workshop\\another level\\report_0001.xml";
        System.out.println(PathLimitFormatter.formatPathMessages("The file %s could not be saved.", path));

        SystemInformation info = SystemInformation.getInstance();
        System.out.println("Processor: " + info.getProcessortypeAndRate());
        System.out.println("Memory: " + info.getPhysicalMemory() + " bytes");
        System.out.println("Platform: " + info.getPlatform());
        System.out.println("OS: " + info.getOsName() + " (" + info.getOsBuildNumber() + "), " + info.getSystemtype() + "-bit");

        // The first argument names the service; without one, wuauserv is used.
        String service = args.length > 0 ? args[0] : "wuauserv";
        WinServicesUtil services = new WinServicesUtil();
        // Checking between each call prints the state each start or stop left behind, and the
        // start and stop results are printed as the methods return them.
        System.out.println("Service " + service + ": " + services.checkService(service));
        System.out.println("Start: " + services.startService(service));
        System.out.println("Now: " + services.checkService(service));
        System.out.println("Stopped: " + services.stopService(service));
        System.out.println("Now: " + services.checkService(service));
    }
}
