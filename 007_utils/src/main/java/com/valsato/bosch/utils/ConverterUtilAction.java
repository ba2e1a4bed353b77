/*
 * Chooses between unit conversion plus formatting or formatting only, toward standard or
 * non-standard units.
 */
package com.valsato.bosch.utils;

public enum ConverterUtilAction
{
    CONVERT_TO_STANDARD, CONVERT_TO_NON_STANDARD, ONLY_FORMAT_TO_STANDARD, ONLY_FORMAT_TO_NON_STANDARD
}
