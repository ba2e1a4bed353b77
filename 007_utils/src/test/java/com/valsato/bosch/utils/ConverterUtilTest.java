/*
 * Checks ConverterUtil's unit conversion and formatting, its fallbacks on bad input, its hex,
 * ASCII, date and version conversions, and PathLimitFormatter's wrapping of long paths. Output
 * depends on the default locale, which is set once for the class.
 */
package com.valsato.bosch.utils;

import static com.valsato.bosch.utils.ConverterUtilAction.CONVERT_TO_NON_STANDARD;
import static com.valsato.bosch.utils.ConverterUtilAction.CONVERT_TO_STANDARD;
import static com.valsato.bosch.utils.ConverterUtilAction.ONLY_FORMAT_TO_NON_STANDARD;
import static com.valsato.bosch.utils.ConverterUtilAction.ONLY_FORMAT_TO_STANDARD;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConverterUtilTest {

    @BeforeAll
    static void englishNumbers() {
        // Sets the JVM-wide default locale so numbers print with a dot as the decimal separator.
        Locale.setDefault(Locale.US);
    }

    @Test
    void convertsAndFormatsUnitsThroughTheBundle() {
        // Worked: 5 mi × 1.609 gives 8.05 km, and 10 km gives 6.21 mi; the ONLY_FORMAT actions
        // keep the value, print two decimals and add the unit, and "12.5 km" parses despite its
        // unit text.
        assertEquals("8.05 km", ConverterUtil.convertDistance("5", CONVERT_TO_STANDARD));
        assertEquals("6.21 mi", ConverterUtil.convertDistance(10, CONVERT_TO_NON_STANDARD));
        assertEquals("12.50 km", ConverterUtil.convertDistance("12.5 km", ONLY_FORMAT_TO_STANDARD));
        assertEquals("3.00 mi", ConverterUtil.convertDistance(3, ONLY_FORMAT_TO_NON_STANDARD));

        // Worked: (100 − 32) × 5 / 9 = 37.78 °C, and 37 × 9 / 5 + 32 = 98.60 °F.
        assertEquals("37.78 °C", ConverterUtil.convertTemperature("100", CONVERT_TO_STANDARD));
        assertEquals("98.60 °F", ConverterUtil.convertTemperature("37", CONVERT_TO_NON_STANDARD));
        assertEquals("20.00 °C", ConverterUtil.convertTemperature(20, ONLY_FORMAT_TO_STANDARD));
        assertEquals("68.00 °F", ConverterUtil.convertTemperature(68, ONLY_FORMAT_TO_NON_STANDARD));

        // Millimetres print without decimals, so 1 in becomes 25 mm rather than 25.4, while inches
        // keep two decimals.
        assertEquals("25 mm", ConverterUtil.convertCircumference("1", CONVERT_TO_STANDARD));
        assertEquals("1.00 in", ConverterUtil.convertCircumference("25.4", CONVERT_TO_NON_STANDARD));
        assertEquals("2100 mm", ConverterUtil.convertCircumference(2100, ONLY_FORMAT_TO_STANDARD));
        assertEquals("82.68 in", ConverterUtil.convertCircumference(82.68, ONLY_FORMAT_TO_NON_STANDARD));

        // Worked: 15 mph gives 24.14 km/h, and 25 km/h gives 15.53 mph.
        assertEquals("24.14 km/h", ConverterUtil.convertSpeed("15", CONVERT_TO_STANDARD));
        assertEquals("15.53 mph", ConverterUtil.convertSpeed("25", CONVERT_TO_NON_STANDARD));
        assertEquals("25.00 km/h", ConverterUtil.convertSpeed(25, ONLY_FORMAT_TO_STANDARD));
        assertEquals("15.50 mph", ConverterUtil.convertSpeed(15.5, ONLY_FORMAT_TO_NON_STANDARD));

        assertEquals("1.50 m", UnitFormatUtil.formatToMeter(1.5));
        assertEquals("4.92 ft", UnitFormatUtil.formatToFeet(4.921));
    }

    @Test
    void unparsableOrMissingValuesAreZeroOrEmpty() {
        // Unparsable text, including a leading space, formats as zero, but a null value or a null
        // action gives an empty string.
        assertEquals("0.00 km", ConverterUtil.convertDistance("abc", ONLY_FORMAT_TO_STANDARD));
        assertEquals("0.00 mi", ConverterUtil.convertDistance(" 5", ONLY_FORMAT_TO_NON_STANDARD));
        assertEquals("", ConverterUtil.convertSpeed(null, CONVERT_TO_STANDARD));
        assertEquals("", ConverterUtil.convertTemperature("5", null));
    }

    @Test
    void hexAndAsciiConversions() {
        // A lowercase "0x" prefix is skipped and a 00 byte ends the text, so the 41 after it is
        // dropped.
        assertEquals("TFEXE", ConverterUtil.hexToASCII("0x5446455845"));
        assertEquals("TF", ConverterUtil.hexToASCII("54460041"));
        // An uppercase "0X" is not skipped and fails to parse, and an odd digit count runs past
        // the string's end.
        assertThrows(NumberFormatException.class, () -> ConverterUtil.hexToASCII("0X54"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> ConverterUtil.hexToASCII("0x544"));

        assertEquals("5446455845", ConverterUtil.asciiToHex("TFEXE"));
        // The length pads with zero bytes up to 6, but a smaller length does not cut the text.
        assertEquals("544645584500", ConverterUtil.asciiToHex("TFEXE", 6));
        assertEquals("5446455845", ConverterUtil.asciiToHex("TFEXE", 3));

        assertEquals(6, ConverterUtil.hexToInt("0x06"));
        // "ffffffff" is beyond int range, yet intToHex("-1") gives it as the two's-complement
        // form, and blank input gives an empty string.
        assertThrows(NumberFormatException.class, () -> ConverterUtil.hexToInt("ffffffff"));
        assertEquals("ff", ConverterUtil.intToHex("255"));
        assertEquals("ffffffff", ConverterUtil.intToHex("-1"));
        assertEquals("", ConverterUtil.intToHex(" "));
        assertThrows(NumberFormatException.class, () -> ConverterUtil.intToHex("x"));

        // The text is cut at the first NUL character, and null gives an empty string.
        assertEquals("AB", ConverterUtil.asciiToNullTerminatedString("AB\0C"));
        assertEquals("", ConverterUtil.asciiToNullTerminatedString(null));
    }

    @Test
    void dateAndVersionConversions() {
        // 2016 is shortened to "16" with leading zeros dropped from month and day, while 1999
        // stays as it is; a missing part, a non-digit or null gives null.
        assertArrayEquals(new String[] {"16", "2", "3"}, ConverterUtil.dateStringToDateArray("2016-02-03"));
        assertArrayEquals(new String[] {"1999", "12", "31"}, ConverterUtil.dateStringToDateArray("1999-12-31"));
        assertNull(ConverterUtil.dateStringToDateArray("2016-02"));
        assertNull(ConverterUtil.dateStringToDateArray("20x6-02-03"));
        assertNull(ConverterUtil.dateStringToDateArray(null));

        // Two- and four-digit years both give "2016-02-03", with month and day zero-padded;
        // non-numeric or too few parts give null.
        assertEquals("2016-02-03", ConverterUtil.dateArrayToDateString(new String[] {"2016", "02", "03"}));
        assertEquals("2016-02-03", ConverterUtil.dateArrayToDateString(new String[] {"16", "2", "3"}));
        assertNull(ConverterUtil.dateArrayToDateString(new String[] {"a", "b", "c"}));
        assertNull(ConverterUtil.dateArrayToDateString(new String[] {"16"}));
        assertEquals("2016-02-03", ConverterUtil.dateListToDateString(List.of("16", "2", "3")));
        assertNull(ConverterUtil.dateListToDateString(List.of("16", "x", "3")));
        assertNull(ConverterUtil.dateListToDateString(null));

        // Exactly four parts are required, so three give null.
        assertEquals("1.2.3.4", ConverterUtil.versionArrayToVersionString(new String[] {"1", "2", "3", "4"}));
        assertNull(ConverterUtil.versionArrayToVersionString(new String[] {"1", "2", "3"}));
        assertEquals("1.2.3.4", ConverterUtil.versionListToVersionString(List.of("1", "2", "3", "4")));
        assertNull(ConverterUtil.versionListToVersionString(null));
        assertEquals("1.2.3.255", ConverterUtil.versionHexToVersionString("0x010203FF"));
        assertNull(ConverterUtil.versionHexToVersionString("0xZZ020304"));
        assertNull(ConverterUtil.versionHexToVersionString(null));
        assertThrows(StringIndexOutOfBoundsException.class, () -> ConverterUtil.versionHexToVersionString("0x0102"));
    }

    @Test
    void longPathsAreWrapped() {
        String path = "C:\\Users\\rider\\Documents\\eBike Diagnostics\\Exports\\2016\\February\\"
                + "Very long folder name for the workshop\\another level\\report_0001.xml";
        // Every wrapped line stays within 101 characters, and removing the breaks gives back the
        // plain message, so wrapping only adds newlines.
        String wrapped = PathLimitFormatter.formatPathMessages("The file %s could not be saved.", path);
        String[] lines = wrapped.split("\n");
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(line.length() <= 101, line);
        }
        assertEquals("The file " + path + " could not be saved.", wrapped.replace("\n", ""));

        // A newline already in the pattern is kept in front of the path.
        String withBreak = PathLimitFormatter.formatPathMessages("Saving failed:\nThe file %s is locked.", path);
        assertTrue(withBreak.startsWith("Saving failed:\nThe file C:\\"));
        assertEquals("Saving failed:The file " + path + " is locked.", withBreak.replace("\n", ""));

        // Inside parentheses each broken line ends with "..." and the next begins with it; a short
        // path is left unwrapped.
        String inParenthesis = PathLimitFormatter.formatPathMessages("Not saved (%s).", path);
        String[] parts = inParenthesis.split("\n");
        assertTrue(parts[0].startsWith("Not saved (") && parts[0].endsWith("..."));
        assertTrue(parts[parts.length - 1].startsWith("...") && parts[parts.length - 1].endsWith(")."));
        assertEquals("Not saved (C:\\report.xml).", PathLimitFormatter.formatPathMessages("Not saved (%s).", "C:\\report.xml"));

    }
}
