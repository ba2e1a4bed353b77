/*
 * Turns a numeric value into display text for one unit by reading that unit's entry from the
 * shared resource bundle and using it as the format string for String.format. Every method follows
 * the same pattern: look up the unit's key, then format the single Double argument with it. The
 * bundle is created once when the class loads, and all methods read from it.
 */
package com.valsato.bosch.utils;

import com.valsato.dart2.bosch.service.internationalization.ResourceBundleFactory;
import com.valsato.dart2.bosch.service.internationalization.Utf8ResourceBundleFormatted;

public class UnitFormatUtil {
    /**
     * Created in the static initializer, so a failure in the factory call surfaces as an
     * ExceptionInInitializerError on first use of the class.
     */
    private static final Utf8ResourceBundleFormatted BUNDLE = ResourceBundleFactory.newDefaultResourceBundle();
    /**
     * These are bundle keys, not display text. Each looked-up entry is passed to String.format as
     * its format string, so its specifiers must accept one Double argument. A second specifier
     * throws MissingFormatArgumentException, and a %d throws IllegalFormatConversionException.
     */
    private static final String METER = "EBikeSettingsTab.Units.METER.short";
    private static final String FEET = "EBikeSettingsTab.Units.FEET.short";
    private static final String KILOMETER = "EBikeSettingsTab.Units.KILOMETER.short";
    private static final String MILES = "EBikeSettingsTab.Units.MILES.short";
    private static final String CELCIUS = "EBikeSettingsTab.Units.CELCIUS.short";
    private static final String FAHRENHEIT = "EBikeSettingsTab.Units.FAHRENHEIT.short";
    private static final String MILLIMETER = "EBikeSettingsTab.Units.MILLIMETER.short";
    private static final String INCH = "EBikeSettingsTab.Units.INCH.short";
    private static final String KILOMETER_PER_HOUR = "EBikeSettingsTab.Units.KILOMETER_PER_HOUR.short";
    private static final String MILES_PER_HOUR = "EBikeSettingsTab.Units.MILES_PER_HOUR.short";

    /**
     * Private so the class stays a holder of static methods only.
     */
    private UnitFormatUtil() {
    }

    /**
     * A null argument is formatted by java.util.Formatter as the text "null" for conversions such
     * as %f or %s. If the entry were "%.1f", then 2.345 would give "2.3" in the default locale.
     */
    public static String formatToMeter(Double meter) {
        return String.format(BUNDLE.getString(UnitFormatUtil.METER), meter);
    }

    public static String formatToFeet(Double feet) {
        return String.format(BUNDLE.getString(UnitFormatUtil.FEET), feet);
    }

    public static String formatToKilometer(Double kilometres) {
        return String.format(BUNDLE.getString(UnitFormatUtil.KILOMETER), kilometres);
    }

    public static String formatToMiles(Double miles) {
        return String.format(BUNDLE.getString(UnitFormatUtil.MILES), miles);
    }

    public static String formatToCelsius(Double celsius) {
        return String.format(BUNDLE.getString(UnitFormatUtil.CELCIUS), celsius);
    }

    public static String formatToFahrenheit(Double fahrenheit) {
        return String.format(BUNDLE.getString(UnitFormatUtil.FAHRENHEIT), fahrenheit);
    }

    public static String formatToMillimeter(Double millimeter) {
        return String.format(BUNDLE.getString(UnitFormatUtil.MILLIMETER), millimeter);
    }

    public static String formatToInch(Double inch) {
        return String.format(BUNDLE.getString(UnitFormatUtil.INCH), inch);
    }

    public static String formatToKMH(Double kmh) {
        return String.format(BUNDLE.getString(UnitFormatUtil.KILOMETER_PER_HOUR), kmh);
    }

    public static String formatToMPH(Double mph) {
        return String.format(BUNDLE.getString(UnitFormatUtil.MILES_PER_HOUR), mph);
    }
}
