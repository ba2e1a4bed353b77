/*
 * Constant strings: six-digit parameter identifiers and XML flash script file names. The private
 * constructor blocks instantiation, so the values are only read statically.
 */
package com.valsato.bosch.utils;

public final class BoschDiagConstants
{

    /**
     * Kept as strings, so leading zeros in these identifiers are preserved.
     */
    public static final String DU_APP_PARA_ID_DUMMY_VICTOR             = "111111";

    private BoschDiagConstants()
    {   //private constructor
    }

    public static final String DU_APP_PARA_ID_DUMMY_NOT_READABLE_VICTOR = "000000";

    public static final String DU_APP_PARA_ID_DUMMY_CLASSIC_PLUS        = "000001";

    /**
     * Mfg Flash script name for ordinary flash
     */
    public static final String MFG_FLASH_SCRIPT = "ucl2_update_full.xml";
    public static final String MFG_FLASH_SCRIPT_RESET = "ucl2_update_erase_all.xml";
    public static final String MFG_FLASH_SCRIPT_SPLASHSCREEN = "ucl2_update_splash.xml";
    public static final String MFG_FLASH_SCRIPT_MAP = "ucl2_update_map_only.xml";

}
