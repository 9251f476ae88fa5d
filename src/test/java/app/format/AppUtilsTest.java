/*
 * Unit tests that fix the output of the AppUtils formatters for money, plain numbers, sold counts,
 * month boundaries and title case, using Indonesian grouping ("." for thousands, "," for
 * decimals).
 */
package app.format;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppUtilsTest {

    @Test
    public void rupiahAndNumbersUseIndonesianGrouping() {
        assertEquals("Rp 15.000", AppUtils.formatRupiah("15000"));
        assertEquals("Rp 1.500,5", AppUtils.formatRupiah("1500.5"));
        // Empty input gives a bare "0", with no "Rp" prefix.
        assertEquals("0", AppUtils.formatRupiah(""));
        assertEquals("1.250.000", AppUtils.formatNumber("1250000"));
        assertEquals("0", AppUtils.formatNumber(""));
    }

    @Test(expected = NumberFormatException.class)
    public void rupiahRejectsText() {
        AppUtils.formatRupiah("abc");
    }

    @Test
    public void soldCountIsShortenedByMagnitude() {
        assertEquals("999 Terjual", AppUtils.formatSoldCount("999"));
        // Half values round up: 1500 is 1.5 thousand and becomes "2rb+", and 2500000 is 2.5
        // million and becomes "3jt+". Up to 999 the count is shown in full.
        assertEquals("2rb+ Terjual", AppUtils.formatSoldCount("1500"));
        assertEquals("120rb+ Terjual", AppUtils.formatSoldCount("120000"));
        assertEquals("3jt+ Terjual", AppUtils.formatSoldCount("2500000"));
        // At one billion the "M" suffix takes over from "jt".
        assertEquals("1M+ Terjual", AppUtils.formatSoldCount("1000000000"));
        // An empty count gives "0", with no "Terjual".
        assertEquals("0", AppUtils.formatSoldCount(""));
    }

    @Test
    public void monthStartAndLastDay() {
        assertEquals("2022-12-01", AppUtils.formatMonthStart("2022-12-15 00:00:00"));
        // Leap years are honoured: February 2024 ends on the 29th and February 2023 on the 28th.
        assertEquals("2024-02-29", AppUtils.formatLastDayOfMonth("2024-02-10 08:30:00"));
        assertEquals("2023-02-28", AppUtils.formatLastDayOfMonth("2023-02-10 08:30:00"));
        // A date that is already the last day of the month maps to itself, even at 23:59:59.
        assertEquals("2022-12-31", AppUtils.formatLastDayOfMonth("2022-12-31 23:59:59"));
    }

    @Test
    public void monthStartAndLastDayOfADateWithoutTime() {
        assertEquals("2022-12-01", AppUtils.formatMonthStart("2022-12-15"));
        assertEquals("2024-02-29", AppUtils.formatLastDayOfMonth("2024-02-10"));
    }

    @Test
    public void titleCaseStartsWordsAfterSpacesOnly() {
        assertEquals("Hello World", AppUtils.toTitleCase("hELLO wORLD"));
        // Only a space starts a new word, so the letter after "-" is lowercased. Every other
        // letter is lowercased as well.
        assertEquals("A-b", AppUtils.toTitleCase("a-B"));
    }
}
