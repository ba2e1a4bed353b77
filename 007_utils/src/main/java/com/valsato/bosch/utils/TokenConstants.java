package com.valsato.bosch.utils;

/**
 * Constant holder only; it cannot be instantiated or subclassed.
 */
public final class TokenConstants
{
    /**
     * Algorithms used in our project.
     */
    public static final String AES                    = "aes";

    public static final String RSA                    = "rsa";

    /**
     * GUI writing for key slot
     */
    public static final String KEY_SLOT               = "key slot";

    /**
     * GUI writing for user level
     */
    public static final String USER_LEVEL               = "User level";


    /**
     *  Default constructor private to hide the implicit public constructor since we should not initialize this class.
     *  This class acts as a static const holder.
     */
    private TokenConstants()
    {
        // empty String constants class
    }
}
