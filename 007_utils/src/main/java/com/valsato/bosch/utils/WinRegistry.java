package com.valsato.bosch.utils;

import com.valsato.bosch.utils.process.Execution;
import com.valsato.bosch.utils.process.ProcessUtil;

/**
 * Reads values from the Windows registry through {@code reg query}.
 */
public final class WinRegistry {

    public static final long HKEY_LOCAL_MACHINE = -2147483646L;

    private static final long REG_TIMEOUT = 5000;
    private static final String REG_SZ = "REG_SZ";

    private WinRegistry() {
    }

    /**
     * Reads a REG_SZ value. Throws when the command cannot run (off Windows), fails, or does not
     * print the value.
     */
    public static String readString(long hkey, String key, String valueName) throws Exception {
        if (hkey != HKEY_LOCAL_MACHINE) {
            throw new IllegalArgumentException("Unsupported registry hive " + hkey);
        }
        final Execution execution = new ProcessUtil().execute(REG_TIMEOUT, "reg", "query",
                "HKEY_LOCAL_MACHINE\\" + key, "/v", valueName);
        if (execution.getExitCode() != 0) {
            throw new IllegalStateException("Registry value " + key + "\\" + valueName + " not read: " + execution);
        }
        // A value line reads "    <name>    REG_SZ    <data>".
        for (String line : execution.getOut().split("\\R")) {
            final String trimmed = line.trim();
            final int type = trimmed.indexOf(REG_SZ);
            if (type > 0 && trimmed.substring(0, type).trim().equalsIgnoreCase(valueName)) {
                return trimmed.substring(type + REG_SZ.length()).trim();
            }
        }
        throw new IllegalStateException("Registry value " + key + "\\" + valueName + " not found");
    }
}
