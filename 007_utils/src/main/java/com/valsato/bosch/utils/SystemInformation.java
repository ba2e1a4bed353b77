package com.valsato.bosch.utils;

import oshi.PlatformEnum;
import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.PowerSource;

/**
 * Singleton created on first use. Its values are read once and never refreshed.
 */
public class SystemInformation
{
    private static SystemInformation instance        = null;
    private WindowsVersion           osVersion       = new WindowsVersion();
    private String                   processorName;
    private long                     physicalMemoryTotalByte;
    private PowerSource[]            powerSources;

    /**
     * Private constructor to prevent instantiation
     */
    private SystemInformation()
    {
        //private constructor
    }

    /**
     * get OS, processor, byte-counted physical memory and power source informations
     *
     */
    private void getGeneralInfos()
    {

        // On an unknown platform osVersion is null, so getOsName, getOsBuildNumber and
        // getSystemtype must not be called there.
        if (SystemInfo.getCurrentPlatformEnum() != PlatformEnum.UNKNOWN )
        {
            SystemInfo systemInfoOshi        = new SystemInfo();

            osVersion.populateSystemInfo();

            HardwareAbstractionLayer hardware     = systemInfoOshi .getHardware();
            CentralProcessor         processor    = hardware.getProcessor();
            processorName   = processor.getName();

            GlobalMemory globalMemory = hardware.getMemory();
            physicalMemoryTotalByte = globalMemory.getTotal();

            powerSources = hardware.getPowerSources();
        }
        else
        {
            osVersion = null; // NOSONAR
            processorName = "";
            physicalMemoryTotalByte = 0L;
            powerSources = null; // NOSONAR
        }
    }

    /**
     * Returns current instance of the system information.
     *
     * @return current instance
     */
    public synchronized static SystemInformation getInstance()
    {

        // getInstance is synchronized, so concurrent first calls create and populate only one
        // instance.
        if (instance == null)
        {
            instance =  new SystemInformation();
            // Populated before getInstance returns and under the same lock, so callers never see
            // unset fields.
            instance.getGeneralInfos();
        }

        return instance;
    }

    /**
     * @return Os name
     */
    public String getOsName()
    {
        return osVersion.getOsName();
    }

    /**
     * @return Os build number
     */
    public String getOsBuildNumber()
    {
        return osVersion.getOsVersion();
    }

    /**
     * @return processor architecture of the system
     */
    public String getSystemtype()
    {
        return osVersion.getProcessorArchitecture();
    }

    /**
     * @return the type and the rate of the processor
     */
    public String getProcessortypeAndRate()
    {
        return processorName;
    }

    /**
     * @return the platform
     */
    public String getPlatform()
    {
        // Any reported power source, such as a battery, counts as mobile. None, or an unknown
        // platform, gives "Desktop".
        if ((powerSources != null) && (powerSources.length != 0))
        {
            return "Mobile";
        }

        return "Desktop";
    }

    /**
     * @return Dedicated Physical memory in bytes
     */
    public long getPhysicalMemory()
    {
        return physicalMemoryTotalByte;
    }
}
