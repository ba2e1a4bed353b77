package com.valsato.bosch.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads OS and processor details from the Windows registry and reduces them to short strings. The
 * fields stay null until populateSystemInfo runs and become "" for any value that could not be
 * read.
 */
class WindowsVersion {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsVersion.class);

    private static final String WINDOWS_CURRENT_VERSION_REGISTRY_KEY = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
    private static final String PROCESSOR_CURRENT_ARCHITECTURE_REGISTRY_KEY =
            "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";

    private String osName;
    private String osVersion;
    private String processorArchitecture;

    /**
     * Get the operating system name.
     * 
     * @return name of OS in case present, null otherwise
     */
    String getOsName() {
        return this.osName;
    }

    /**
     * Get the operating system version.
     * 
     * @return version of OS in case present, null otherwise
     */
    String getOsVersion() {
        return this.osVersion;
    }

    /**
     * Get the processor architecture.
     *
     * @return architecture of processor in case present, null otherwise
     */
    String getProcessorArchitecture() {
        return this.processorArchitecture;
    }

    /**
     * Reads OS name, build and processor architecture from the registry and formats them.
     */
    void populateSystemInfo() {
        // The first failed read skips the remaining reads. The fields left null are turned into ""
        // by the format steps.
        try {
            this.osName = WinRegistry
                    .readString(WinRegistry.HKEY_LOCAL_MACHINE, WINDOWS_CURRENT_VERSION_REGISTRY_KEY, "ProductName")
                    .trim();
            this.osVersion = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                    WINDOWS_CURRENT_VERSION_REGISTRY_KEY, "CurrentBuild");
            this.processorArchitecture = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                    PROCESSOR_CURRENT_ARCHITECTURE_REGISTRY_KEY, "PROCESSOR_ARCHITECTURE");
        } catch (final Exception e) {
            LOGGER.warn("Problem retrieving information from the Operating System", e);
        }
        // Order matters here. The build step reads osName after it has been shortened, or after it
        // has been set to "" if it was missing.
        formatOsNameAccordingDataMining();
        formatOsBuildNumberAccordingDatamining();
        formatProcessorBitnessAccordingDataMining();
    }

    /**
     * Cuts the operating system name read from the Windows Registry at its last space.
     */
    private void formatOsNameAccordingDataMining() {
        if (this.osName != null) {
            // Drops the last word, for example "Windows 10 Pro" becomes "Windows 10".
            this.osName = this.osName.substring(0, this.osName.lastIndexOf(' '));
            LOGGER.debug("OS Name retrieved: {}", this.osName);
        } else {
            this.osName = "";
            LOGGER.error("OS Name not found!");
        }
    }

    /**
     * Maps the processor architecture to "32" for x86 and "64" otherwise.
     */
    private void formatProcessorBitnessAccordingDataMining() {
        if (this.processorArchitecture != null) {
            // Any value other than x86, such as AMD64 or ARM64, is reported as "64".
            this.processorArchitecture = this.processorArchitecture.equalsIgnoreCase("x86") ? "32" : "64";
            LOGGER.info("Processor Architecture retrieved: {}", this.processorArchitecture);
        } else {
            this.processorArchitecture = "";
            LOGGER.error("Processor Architecture not found!");
        }
    }

    /**
     * Combines the first number in the OS name with the build number, e.g. "10 build 17763".
     */
    private void formatOsBuildNumberAccordingDatamining() {
        if (this.osVersion != null) {
            final Pattern versionPattern = Pattern.compile("[0-9]+");
            final Matcher versionMatch = versionPattern.matcher(this.osName);
            // Takes the first run of digits in the shortened name, or the whole name without one.
            // For example, "Windows 10" with build "17763" gives "10 build 17763".
            this.osVersion = (versionMatch.find() ? versionMatch.group() : this.osName) + " build " + this.osVersion;
            LOGGER.info("OS Version retrieved: {}", this.osVersion);
        } else {
            this.osVersion = "";
            LOGGER.error("OS Version not found!");
        }
    }
}
