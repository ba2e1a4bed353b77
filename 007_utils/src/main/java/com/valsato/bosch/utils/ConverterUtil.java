package com.valsato.bosch.utils;

import java.util.Arrays;
import java.util.List;

import javax.measure.converter.UnitConverter;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers with no state. The rounded variants keep two decimals via Math.round, which
 * rounds ties toward positive infinity.
 */
public class ConverterUtil
{

    private static final Logger LOGGER                                           = LoggerFactory.getLogger(ConverterUtil.class);

    /**
     * Exact international mile, so kilometre and mile values convert back and forth apart from the
     * two-decimal rounding.
     */
    public static final double  MILE_IN_KILOMETER                                = 1.609344;

    public static final String  DEFAULT_LOG_TEXT_NUMBER_FORMAT_EXCEPTION         = "NumberFormatException: ";

    // private costructor to hide the implicit public one
    private ConverterUtil()
    {   // only static methods
    }

    /**
     * Convert kilometers to miles without round.
     *
     * @param km number in kilometers
     * @return number in miles without round
     */
    public static double kilometerToMileWithoutRounding(double km)
    {
        // 10 km gives 6.21371... miles, unrounded.
        return km / MILE_IN_KILOMETER;
    }

    /**
     * Convert kilometers to miles.
     *
     * @param km number in kilometers
     * @return number in miles
     */
    public static double kilometerToMile(double km)
    {
        // Scale by 100, round, scale back: 10 km is 6.2137 miles, 621.37 rounds to 621, giving
        // 6.21.
        return Math.round(km / MILE_IN_KILOMETER * 100.0) / 100.0;
    }

    /**
     * Convert miles to kilometers.
     *
     * @param mile number in miles
     * @return number in kilometers
     */
    public static double mileToKilometer(double mile)
    {
        // 5 miles is 8.04672 km, giving 8.05.
        return Math.round(mile * MILE_IN_KILOMETER * 100.0) / 100.0;
    }

    /**
     * Convert miles to kilometers without round
     *
     * @param mile number in miles
     * @return number in kilometers without round
     */
    public static double mileToKilometerWithoutRounding(double mile)
    {
        return mile * MILE_IN_KILOMETER;
    }

    /**
     * Convert celcius to fahrenheit.
     *
     * @param d number in celsius
     * @return number in fahrenheit
     */
    public static double celciusToFahrenheit(double d)
    {
        // 37 °C gives 98.6 °F.
        return Math.round((d * 9.0 / 5.0 + 32) * 100.0) / 100.0;
    }

    /**
     * Convert fahrenheit to celcius.
     *
     * @param d number in fahrenheit
     * @return number in celcius
     */
    public static double fahrenheitToCelcius(double d)
    {
        // 100 °F is 37.777... °C, giving 37.78.
        return Math.round(((d - 32) * 5.0 / 9.0) * 100.0) / 100.0;
    }

    /**
     * Convert meters to feet.
     *
     * @param d number in meters
     * @return number in feet
     */
    public static double meterToFoot(double d)
    {
        return Math.round(d * 3.28084 * 100.0) / 100.0;
    }

    /**
     * Convert feet to meters.
     *
     * @param d number in feet
     * @return number in meters
     */
    public static double footToMeter(double d)
    {
        return Math.round(d * 0.3048 * 100.0) / 100.0;
    }

    /**
     * Convert millimeters to inches.
     *
     * @param d number in millimeters
     * @return number in inches
     */
    public static double millimeterToInch(double d)
    {
        // A converter is built on each call. 25.4 mm gives 1.0 inch.
        UnitConverter millimeterToInch = SI.MILLI(SI.METRE).getConverterTo(NonSI.INCH);
        return Math.round(millimeterToInch.convert(d) * 100.0) / 100.0;
    }

    /**
     * Convert inches to millimeters.
     *
     * @param d number in inch
     * @return number in millimeters
     */
    public static double inchToMillimeter(double d)
    {
        UnitConverter inchToMillimeter = NonSI.INCH.getConverterTo(SI.MILLI(SI.METRE));
        // Unlike the other rounded conversions, this rounds to whole millimetres: 1 inch is 25.4
        // mm and gives 25.0.
        return Math.round(inchToMillimeter.convert(d));
    }

    /**
     * Converts the given hex value(ex - 0x5446455845) to ascii format(ex-TFEXE)
     *
     * @param hexValue Hex value
     * @return String representing in ascii
     */
    public static String hexToASCII(String hexValue)
    {
        StringBuilder output = new StringBuilder("");
        int startIndex = 0;

        // Only the lowercase "0x" prefix is stripped. "0X" reaches parseInt and throws
        // NumberFormatException.
        if (hexValue.startsWith("0x"))
        {
            startIndex = 2;
        }

        // Convert Hex symbol to ASCII symbol
        for (int i = startIndex; i < hexValue.length(); i += 2)
        {
            // Requires an even number of hex digits, since each pair is one character. An odd
            // count makes substring throw.
            String str = hexValue.substring(i, i + 2);
            char asciiCode = (char) Integer.parseInt(str, 16);
            // Everything after the first "00" pair is dropped, e.g. "0x54460041" gives "TF".
            if (asciiCode == 0)
            {
                // stop at first null value
                break;
            }
            output.append(asciiCode);
        }

        return output.toString();
    }

    /**
     * Converts the given ascii value(ex - TFEXE) to hex format(ex- 5446455845)
     *
     * @param asciiValue in ascii format
     * @return String representing in Hex format
     */
    public static String asciiToHex(String asciiValue)
    {
        char[] chars = asciiValue.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < chars.length; i++)
        {
            // toHexString does not pad, so only characters 0x10 to 0xFF give the two digits per
            // character that hexToASCII expects. A tab gives "9".
            hex.append(Integer.toHexString(chars[i]));
        }

        return hex.toString();
    }

    /**
     * Converts the given ascii value(ex - TFEXE) to hex format(ex- 544645584500 for byteLen 6), padding with "00" up
     * to byteLen bytes
     *
     * @param asciiValue in ascii format
     * @param byteLen number of bytes to fill up to
     * @return String representing in Hex format
     */
    public static String asciiToHex(String asciiValue, int byteLen)
    {
        char[] chars = asciiValue.toCharArray();
        StringBuilder hex = new StringBuilder();
        int i = 0;
        while ( i < chars.length )
        {
            hex.append(Integer.toHexString(chars[i++]));
        }
        // i continues from the character count, so byteLen minus the string length "00" pairs are
        // added. A string already that long gets none and is never cut. "TFEXE" with 6 adds one
        // pair.
        while (i++ < byteLen)
        {
            hex.append("00");
        }

        return hex.toString();
    }

    /**
     * Converts the given hex value(0x06) to integer format(ex-6)
     *
     * @param hexValue Hex value
     * @return integer representing in hexToInt
     */
    public static int hexToInt(String hexValue)
    {
        String hexValueWithoutPrefix = hexValue;
        // Parsed as a signed int, so values above 7fffffff throw NumberFormatException. "0x06"
        // gives 6.
        if (hexValue.startsWith("0x"))
        {
            hexValueWithoutPrefix = hexValue.substring(2);
        }

        return Integer.parseInt(hexValueWithoutPrefix, 16);
    }

    /**
     * Converts the given int value(ex-6) to hex format(ex- 6)
     *
     * @param intValue in Int format
     * @return String representing in Hex format
     */
    public static String intToHex(String intValue)
    {

        // Blank input gives "". Non-numeric text throws NumberFormatException to the caller.
        if (StringUtils.isNotBlank(intValue))
        {
            // Lowercase and unpadded: "255" gives "ff", and "-1" gives "ffffffff", because %x
            // prints the two's-complement bits.
            return String.format("%x", Integer.parseInt(intValue, 10));
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns the given date-string (yyyy-mm-dd) as _short_ date for the bike ([0](yy),[1](m)m,[2](d)d)
     *
     * e.g.: "2016-02-03" => split(-) => [0] = 2016, [1] = 02, [2] = 03 => [0] = 16, [1] = 2, [2] = 3
     *
     * @param date date-string (yyyy-(m)m-(d)d)
     * @return _short_ date for the bike ([0](yy),[1](m)m,[2](d)d)
     */
    public static String[] dateStringToDateArray(String date)
    {

        if (StringUtils.isNotBlank(date) && date.contains("-"))
        {
            try
            {
                String[] dates = date.split("-");
                // Any count other than three parts, e.g. "2016-02", yields null.
                if (dates.length != 3)
                {
                    return null;
                }

                int year = Integer.parseInt(dates[0]);
                // Only years from 2000 on are shortened. "1999" and "16" are kept as given.
                if (year >= 2000)
                {
                    year -= 2000;
                }
                int month = Integer.parseInt(dates[1]);
                int day = Integer.parseInt(dates[2]);

                // Reparsed values drop leading zeros, and the split array itself is returned:
                // "2016-02-03" gives {"16","2","3"}.
                dates[0] = String.valueOf(year);
                dates[1] = String.valueOf(month);
                dates[2] = String.valueOf(day);

                return dates;
            }
            catch (NumberFormatException ex)
            {
                LOGGER.error("Failed to process date='{}' to String[]", date, ex);
            }
        }

        return null;
    }

    /**
     * Returns the given String-array with _short_ date for the bike ([0](yy),[1](m)m,[2](d)d) as date-string.
     *
     * e.g.: [0] = 16, [1] = 02, [2] = 03 => "2016-02-03"
     *
     * @param date String-array with date
     * @return date-string (20yy-mm-dd)
     *
     */
    public static String dateArrayToDateString(String[] date)
    {
        // Elements past index 2 are ignored.
        if ((date == null) || (date.length < 3))
        {
            return null;
        }

        try
        {
            int year = Integer.parseInt(date[0]);
            // Accepts "16" or "2016". The "20" prefix is fixed, so only years 0-99 and 2000-2099
            // give a four-digit year.
            if (year >= 2000)
            {
                year -= 2000;
            }
            int month = Integer.parseInt(date[1]);
            int day = Integer.parseInt(date[2]);
            return String.format("20%02d-%02d-%02d", year, month, day);
        }
        catch (NumberFormatException e)
        {
            LOGGER.error(DEFAULT_LOG_TEXT_NUMBER_FORMAT_EXCEPTION + e);
            return null;
        }
    }

    /**
     * Returns the given list with _short_ date for the bike ([0](yy),[1](m)m,[2](d)d) as date-string.
     *
     * e.g.: [0] = 16, [1] = 02, [2] = 03 => "2016-02-03"
     *
     * @param dates List with date
     * @return date-string (20yy-mm-dd)
     *
     */
    public static String dateListToDateString(List<String> dates)
    {
        // Same rules as dateArrayToDateString, for a list.
        if ((dates == null) || (dates.size() < 3))
        {
            return null;
        }

        try
        {
            int year = Integer.parseInt(dates.get(0));
            if (year >= 2000)
            {
                year -= 2000;
            }
            int month = Integer.parseInt(dates.get(1));
            int day = Integer.parseInt(dates.get(2));
            return String.format("20%02d-%02d-%02d", year, month, day);
        }
        catch (NumberFormatException e)
        {
            LOGGER.error(DEFAULT_LOG_TEXT_NUMBER_FORMAT_EXCEPTION + e);
            return null;
        }
    }

    /**
     * Returns the given string-array with version as version-string
     *
     * @param versions version-array ([0], [1], [2], [3])
     * @return version-string ("0.0.0.0")
     */
    public static String versionArrayToVersionString(String[] versions)
    {
        // Elements are inserted as given, a null element prints as "null", and extra elements are
        // ignored.
        if ((versions == null) || (versions.length < 4))
        {
            return null;
        }
        return String.format("%s.%s.%s.%s", versions[0], versions[1], versions[2], versions[3]);
    }

    /**
     * Returns the given list of versions as version-string
     *
     * @param versions version-list ([0], [1], [2], [3])
     * @return version-string ("0.0.0.0")
     */
    public static String versionListToVersionString(List<String> versions)
    {
        if ((versions == null) || (versions.size() < 4))
        {
            return null;
        }
        return String.format("%s.%s.%s.%s", versions.get(0), versions.get(1), versions.get(2), versions.get(3));
    }

    /**
     * Returns the given hex version as decimal version-string
     *
     * @param version version-string (0x00000000)
     * @return version-string ("0.0.0.0")
     */
    public static String versionHexToVersionString(String version)
    {
        // Only NumberFormatException is caught. Fewer than eight digits makes substring throw to
        // the caller.
        try
        {
            if (version != null)
            {

                // Removes every "0x" occurrence, not just a leading one.
                String versionWihtoutPrefix = version.replace("0x", "");

                return String.format("%d.%d.%d.%d", Integer.parseInt(versionWihtoutPrefix.substring(0, 2), 16),
                        Integer.parseInt(versionWihtoutPrefix.substring(2, 4), 16),
                        Integer.parseInt(versionWihtoutPrefix.substring(4, 6), 16),
                        Integer.parseInt(versionWihtoutPrefix.substring(6, 8), 16));
            }

        }
        catch (NumberFormatException e)
        {
            LOGGER.error(DEFAULT_LOG_TEXT_NUMBER_FORMAT_EXCEPTION + e);
            return null;
        }

        return null;
    }

    /**
     * Cuts an ascii string off at its first null character.
     * 
     * @param ascii ascii string
     * @return ascii string up to (excluding) the first null character, or "" for null
     */
    public static String asciiToNullTerminatedString(String ascii)
    {
        if (ascii != null)
        {
            // Works on bytes in the platform default charset and decodes them back with the same
            // charset.
            byte[] bytes = ascii.getBytes();
            int len = 0;
            for (byte b : bytes)
            {
                if (b == 0)
                {
                    break;
                }

                len++;
            }

            byte[] result = Arrays.copyOf(bytes, len);

            return new String(result);
        }
        else
        {
            return "";
        }
    }

    /**
     * secure convert Object value to a double-value. Only the part before the first space is parsed; if that fails,
     * 0 is returned.
     *
     * @param valueToConvert Object with value to convert
     * @return value as double
     */
    private static double safeConvert(Object valueToConvert)
    {
        // String.valueOf turns null into "null", which fails to parse and so yields 0 instead of
        // an exception.
        String value = String.valueOf(valueToConvert);
        double valueDouble = 0d;
        if(StringUtils.isNotBlank(value))
        {
            try
            {
                // Only the text before the first space is parsed, so "12.5 km" gives 12.5. A
                // leading space leaves an empty first part, which gives 0.
                valueDouble = Double.parseDouble(value.split(" ")[0] );
            }
            catch (NumberFormatException e)
            {
                LOGGER.error(DEFAULT_LOG_TEXT_NUMBER_FORMAT_EXCEPTION + e);
            }
        }
        return valueDouble;
    }

    /**
     * Convert the given Object with the value to a checked String
     *
     * @param valueToConvert Object with value to convert
     * @param action Action task to do
     * @return String with converted and checked value
     */
    public static String convertDistance(Object valueToConvert, ConverterUtilAction action)
    {
        // A null value or action gives "" before any parsing.
        if ( (valueToConvert == null ) || (action == null) )
        {
            return "";
        }

        double convertedValue = safeConvert(valueToConvert);

        // CONVERT_TO_STANDARD reads the value as miles, CONVERT_TO_NON_STANDARD as kilometres. The
        // ONLY_FORMAT actions format the parsed number unchanged.
        switch ( action )
        {
            case CONVERT_TO_STANDARD:
                return UnitFormatUtil.formatToKilometer(mileToKilometer(convertedValue));
            case CONVERT_TO_NON_STANDARD:
                return UnitFormatUtil.formatToMiles(kilometerToMile(convertedValue));
            case ONLY_FORMAT_TO_STANDARD:
                return UnitFormatUtil.formatToKilometer(convertedValue);
            case ONLY_FORMAT_TO_NON_STANDARD:
                return UnitFormatUtil.formatToMiles(convertedValue);
            // Reached only if ConverterUtilAction gains a constant. Returns the raw input text.
            default:
                return valueToConvert.toString();
        }
    }

    /**
     * Convert the given Object with the value to a checked String
     *
     * @param valueToConvert Object with value to convert
     * @param action Action task to do
     * @return String with converted and checked value
     */
    public static String convertTemperature(Object valueToConvert, ConverterUtilAction action)
    {
        if ((valueToConvert == null) || (action == null))
        {
            return "";
        }

        double convertedValue = safeConvert(valueToConvert);

        switch (action)
        {
            // CONVERT_TO_STANDARD reads the value as Fahrenheit, CONVERT_TO_NON_STANDARD as
            // Celsius.
            case CONVERT_TO_STANDARD:
                return UnitFormatUtil.formatToCelsius(fahrenheitToCelcius(convertedValue));
            case CONVERT_TO_NON_STANDARD:
                return UnitFormatUtil.formatToFahrenheit(celciusToFahrenheit(convertedValue));
            case ONLY_FORMAT_TO_STANDARD:
                return UnitFormatUtil.formatToCelsius(convertedValue);
            case ONLY_FORMAT_TO_NON_STANDARD:
                return UnitFormatUtil.formatToFahrenheit(convertedValue);
            default:
                return valueToConvert.toString();
        }
    }

    /**
     * Convert the given Object with the value to a checked String
     *
     * @param valueToConvert Object with value to convert
     * @param action Action task to do
     * @return String with converted and checked value
     */
    public static String convertCircumference(Object valueToConvert, ConverterUtilAction action)
    {
        if ((valueToConvert == null) || (action == null))
        {
            return "";
        }

        double convertedValue = safeConvert(valueToConvert);

        switch (action)
        {
            case CONVERT_TO_STANDARD:
                // Millimetres are rounded to whole numbers, inches to two decimals.
                return UnitFormatUtil.formatToMillimeter(inchToMillimeter(convertedValue));
            case CONVERT_TO_NON_STANDARD:
                return UnitFormatUtil.formatToInch(millimeterToInch(convertedValue));
            case ONLY_FORMAT_TO_STANDARD:
                return UnitFormatUtil.formatToMillimeter(convertedValue);
            case ONLY_FORMAT_TO_NON_STANDARD:
                return UnitFormatUtil.formatToInch(convertedValue);
            default:
                return valueToConvert.toString();
        }
    }

    /**
     * Convert the given Object with the value to a checked String
     *
     * @param valueToConvert Object with value to convert
     * @param action Action task to do
     * @return String with converted and checked value
     */
    public static String convertSpeed(Object valueToConvert, ConverterUtilAction action)
    {
        if ((valueToConvert == null) || (action == null))
        {
            return "";
        }

        double convertedValue = safeConvert(valueToConvert);

        switch (action)
        {
            case CONVERT_TO_STANDARD:
                // Speeds reuse the mile/kilometre factor, so mph and km/h convert like distances.
                return UnitFormatUtil.formatToKMH(mileToKilometer(convertedValue));
            case CONVERT_TO_NON_STANDARD:
                return UnitFormatUtil.formatToMPH(kilometerToMile(convertedValue));
            case ONLY_FORMAT_TO_STANDARD:
                return UnitFormatUtil.formatToKMH(convertedValue);
            case ONLY_FORMAT_TO_NON_STANDARD:
                return UnitFormatUtil.formatToMPH(convertedValue);
            default:
                return valueToConvert.toString();
        }
    }
}
