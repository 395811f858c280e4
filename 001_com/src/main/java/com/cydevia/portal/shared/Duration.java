/*
 * Represents a signed duration as two fractions, days and hours, and converts it to and from text
 * in one of two formats chosen by the static useDecimalHoursDurationFormat flag. Default-format
 * text goes through three passes in a fixed order: parse1 splits parts and units, parse2 fills in
 * missing units, and parse3 sums the fractions. These passes share the parts, units and signum
 * fields. Decimal text goes through parseDecimal instead. Arithmetic keeps days and hours apart,
 * and normalize and toString reconcile them using the static hoursPerDay.
 */
package com.cydevia.portal.shared;

import com.cydevia.alm.shared.api.model.fields.DurationValue;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Duration.
 * <p>
 * Duration is based on two fractions, days and hours. Duration has two formats:
 * <ul>
 * <li>decimal, e.g. [-]{integer part}[.[decimal part]][h]</li>
 * <li>default, e.g. [-]{days numerator[/denominator]d} [{hours numerator[/denominator]h}]</li>
 * </ul>
 * <p>
 * Duration can be set by a default format String or by decimal format String
 * independent of selected format. Selected format is used for
 * <ul>
 * <li>display of duration
 * <li>parsing of input
 * </ul>
 * <p>
 * Conversion between days and hours uses the number of hours in a
 * day: {@link #hoursPerDay}.
 */
public class Duration implements IJSUIValue, DurationValue {
    /**
     * isValid2 accepts only these characters, after an optional leading minus, when the decimal
     * format is selected, so spaces and 'd' are rejected there.
     */
    private static String DECIMAL_ALLOWED_CHARS = "0123456789.h"; //$NON-NLS-1$

    /**
     * If true, durations are displayed and parsed in decimal hours format ([-][nnn][.mmm][h]),
     * otherwise the default format ([-]{days d} [{hours h}]) is used.
     */
    public static boolean useDecimalHoursDurationFormat;

    /**
     * Disables recognition of rounded decimals (e.g. .33, .167) as exact thirds, sixths and twelfths of an hour.
     */
    public static boolean dontUseSmartDecimalHoursDurationFormatParsing = false;


    /**
     *  How many hours are in one day. This factor is used in transformation between hours and days. 
     *  Transformation is done only in {@link #normalize()} method and when decimal format is selected.
     */
    public static int hoursPerDay = 8;
    
    /**
     * Starts at zero, so blank input or a decimal string without days leaves no day component.
     */
    protected Fraction days = new Fraction(0,1);
    
    /**
     * Hours may be in decimal format converted to fraction.
     */
    protected Fraction hours = new Fraction(0,1);
    
    /**
     * Scratch state: parse1 fills it with the numbers left after units are stripped, parse2 and
     * parse3 read it, and the constructor resets it to null afterwards.
     */
    protected String[] parts;
    
    /**
     * One unit per part at the same index: "d", "h", or "" until parse2 fills the gaps.
     */
    protected ArrayList<String> units;
    
    /**
     * Set by parse1 from a leading minus and applied by parse3 to every part, so "-1d 4h" means
     * minus one day and minus four hours.
     */
    protected int signum;

    /**
     * Example: 1.5f gives 18/12, reduced to 3/2 hours. 10f gives 10 hours, which normalize turns
     * into 1 day 2 hours when hoursPerDay is 8 and the default format is selected.
     */
    @NotNull
    public static Duration fromHours(float hours) {
        Duration duration = new Duration();
        // round to twelfths of an hour to keep the fraction small
        duration.hours = new Fraction(Math.round(hours*12f),12);

        return duration.normalize();
    }

    public Duration() {
    }
    
    /**
     * @param param_str duration in supported format
     * @throws Exception
     */
    public Duration(String param_str) throws Exception {
        this(param_str, ! useDecimalHoursDurationFormat);
    }
    
    /**
     * @param param_str duration in supported format
     * @param not_use_decimal_hours_format if true, the string is parsed in default format even if decimal format is selected
     */
    public Duration(String param_str, boolean not_use_decimal_hours_format) {

        // Null or blank input yields the zero duration instead of throwing.
        if (param_str == null || param_str.trim().length()==0) {
            return;
        }
        if (not_use_decimal_hours_format || ! useDecimalHoursDurationFormat) {
            // Cleared before and after the three passes so no leftover scratch state is read; the
            // passes must run in this order because each one consumes what the previous one wrote.
            this.parts = null;
            this.units = null;
            parse1(param_str);
            parse2();
            parse3();
            this.parts = null;
            this.units = null;
            // Default text read while the decimal format is selected is folded into hours, so "1d
            // 4h" becomes 12 hours with hoursPerDay 8.
            if (not_use_decimal_hours_format && useDecimalHoursDurationFormat) {
                this.convertDaysToHours();
            }
        } else {
            parseDecimal(param_str);
        }
    }
    
    /**
     * Reads [-]whole[.decimals][h] into hours only and resets days. Digits past the third decimal
     * are dropped, so "1.23456" is read as 1.234. Example: "1.5h" gives 15/10, reduced to 3/2
     * hours.
     */
    private void parseDecimal(String param_str) {
        days=new Fraction(0,1);
        param_str = param_str.trim();
        if (param_str.endsWith("h")) {
            param_str = param_str.substring(0, param_str.length() - 1);
        }
        if (! isValid2(param_str, true)) {
            throw new RuntimeException(new StringBuilder("Not valid decimal duration: ").append(param_str).toString());
        }
        int decimal_sep_before = param_str.indexOf(".");
        if (decimal_sep_before<0) {
            hours = new Fraction(Integer.parseInt(param_str),1);
        } else {
            String before_dot = param_str.substring(0, decimal_sep_before);
            int before_dot_int = 0;
            if (before_dot.length()>0) {
                before_dot_int = Integer.parseInt(before_dot);
            }
            
            decimal_sep_before++;
            if (decimal_sep_before < param_str.length()) {
                String decimals = param_str.substring(decimal_sep_before);
                if (decimals.length() > 3) {
                    decimals = decimals.substring(0, 3);
                }
                int decimals_int = Integer.parseInt(decimals);
                if (decimals_int<0) {
                    throw new RuntimeException("Wrong fomat.");
                }
                // A leading minus is carried into the decimals, also when the whole part is zero,
                // as in "-0.5".
                if (before_dot.startsWith("-")) {
                    decimals_int = decimals_int * -1;
                }
                // Smart matching gets the absolute whole part, and the sign is applied afterwards.
                // Otherwise the digits are scaled by 10, 100 or 1000 according to their count:
                // "-1.5" gives -1*10 + -5 = -15/10, which is -3/2.
                if (! smartParseDecimal(Math.abs(before_dot_int), decimals)) {
                    if (decimals.length()==1) {
                        hours = new Fraction(before_dot_int * 10 + decimals_int, 10);
                    } else if (decimals.length()==2) {
                        hours = new Fraction(before_dot_int * 100 + decimals_int, 100);
                    } else {
                        hours = new Fraction(before_dot_int * 1000 + decimals_int, 1000);
                    }
                } else if (before_dot.startsWith("-")) {
                    // smartParseDecimal built a positive fraction, so "-0.33" becomes -1/3 here.
                    hours = hours.negate();
                }
            }
        }
    }
    
    
    /**
     * @return true if user input string was recognized, false otherwise
     */
    private boolean smartParseDecimal(int before_dot_int, String decimals) {
        // Maps two- and three-digit decimals to exact thirds, sixths and twelfths. It accepts both
        // the truncated digits that toString prints (.16, .41, .66, .91) and rounded ones (.17,
        // .42, .67, .92). A single digit such as .5 falls through to plain decimal parsing.
        // Example: whole part 2 with "33" gives (2*3+1)/3 = 7/3.
        if (dontUseSmartDecimalHoursDurationFormatParsing || decimals.length() < 2) {
            return false;
        }
        char decimals_first = decimals.charAt(0);
        
        switch (decimals_first) {
        case '0':
            if (decimals.equals("08") || decimals.equals("083")) {
                hours = new Fraction(before_dot_int * 12 + 1, 12);
                return true;
            }
            break;
        case '1':
            if (decimals.equals("16") || decimals.equals("166") || decimals.equals("17") || decimals.equals("167")) {
                hours = new Fraction(before_dot_int * 6 + 1, 6);
                return true;
            }
            break;
        case '3':
            if (decimals.equals("33") || decimals.equals("333")) {
                hours = new Fraction(before_dot_int * 3 + 1, 3);
                return true;
            }
            break;
        case '4':
            if (decimals.equals("41") || decimals.equals("416") || decimals.equals("42") || decimals.equals("417")) {
                hours = new Fraction(before_dot_int * 12 + 5, 12);
                return true;
            }
            break;
        case '5':
            if (decimals.equals("58") || decimals.equals("583")) {
                hours = new Fraction(before_dot_int * 12 + 7, 12);
                return true;
            }
            break;
        case '6':
            if (decimals.equals("66") || decimals.equals("666") || decimals.equals("67") || decimals.equals("667")) {
                hours = new Fraction(before_dot_int * 3 + 2, 3);
                return true;
            }
            break;
        case '8':
            if (decimals.equals("83") || decimals.equals("833")) {
                hours = new Fraction(before_dot_int * 6 + 5, 6);
                return true;
            }
            break;
        case '9':
            if (decimals.equals("91") || decimals.equals("916") || decimals.equals("92") || decimals.equals("917")) {
                hours = new Fraction(before_dot_int * 12 + 11, 12);
                return true;
            }
            break;
        default:
            break;
        }
        
        return false;
    }

    
    /**
     * Conversion of days to hours, used for decimal format (in case duration was in default format).
     */
    private void convertDaysToHours() {
        // Example: days 3/2 with hoursPerDay 8 adds 24/2 = 12 hours and sets days to zero.
        if (this.days.numerator != 0) {
            Fraction hours_fractions = new Fraction((this.days.numerator * Duration.hoursPerDay), this.days.denominator);
            this.hours = this.hours.add(hours_fractions);
            this.days = new Fraction(0, 1);
        }
    }
    
    /**
     * Splits the string into space separated parts and their units (d, h or none).
     */
    private void parse1(String param_str) {
        // Only the first character is checked for a minus. Example: "1 1/2d 3h" gives parts 1, 1/2
        // and 3 with units "", d and h, and signum 1.
        String[] pstr_raw;
        //minus sign is OK. If minus sign appears wrongly, it will cause parsing error
        if (param_str ==null || param_str.length() <= 0) {
            return;
        } else if (new StringBuilder().append(param_str.charAt(0)).toString().equals("-")) { //$NON-NLS-1$
            param_str = param_str.substring(1);
            signum = -1;
        } else {
            signum = 1;
        }
        
        pstr_raw = param_str.split(" "); //$NON-NLS-1$
        ArrayList<String> unit_rawies = new ArrayList<String>();
        
        for (int i = 0; i < pstr_raw.length; i++) {
            String part = pstr_raw[i];
            // Only a trailing 'd' or 'h' counts as a unit. It is cut off so the part holds just
            // the number, which is empty for a bare unit as in "5 d".
            String last_char = new StringBuilder().append(part.charAt(part.length() - 1)).toString();
            if (last_char.equals("d") || last_char.equals("h")) { //$NON-NLS-1$ //$NON-NLS-2$
                unit_rawies.add( last_char);
                pstr_raw[i] = part.substring(0, part.length() - 1);
            } else {
                unit_rawies.add( "");
            }
        }
        parts = pstr_raw;
        units = unit_rawies;
    }

    /**
     * Unit completion (or exception).
     */
    private void parse2() {
        // Walks right to left and carries the last unit seen onto unit-less parts to its left. One
        // unit-less part is allowed per written unit, or two when the unit stands alone, so both
        // parts of "1 1/2d" become days and "5 d" is five days. A trailing part with no unit
        // throws, since the counter starts at 2, and so does "1 2 3d".
        String[] parts = this.parts;
        List<String> units = this.units;
        if (parts == null || units == null) {
            return;
        }
        String lastunit = ""; //$NON-NLS-1$
        int dont_use_last_unit = 2;
        for (int i = units.size() - 1; i >= 0; i--) {
            if (units.get(i) != "") { //$NON-NLS-1$
                lastunit = units.get(i);
                if (parts[i] == null || parts[i].equals("")) { //$NON-NLS-1$
                    dont_use_last_unit = -1;
                } else {
                    dont_use_last_unit = 0;
                }
            } else {
                if (dont_use_last_unit < 1) {
                    dont_use_last_unit = dont_use_last_unit + 1;
                    units.set(i, lastunit);
                } else {
                    throw new RuntimeException("Too many fractions without unit."); //$NON-NLS-1$
                }
            }
        }
        // Still -1 means the leftmost part was a bare unit with no number to label, as in "d 4h".
        if (dont_use_last_unit == -1) {
            throw new RuntimeException("Unit without fraction."); //$NON-NLS-1$
        }
    }

    /**
     * Counting fractions to days and hours.
     */
    private void parse3() {
        // Each part is n or n/m. The sign from parse1 goes onto the numerator, and the fraction is
        // summed into hours for "h" and into days otherwise, because after parse2 every unit is
        // "d" or "h". "1 1/2d 3h" sums to days 3/2 and hours 3.
        String[] parts = this.parts;
        List<String> units = this.units;
        if (parts == null || units == null) {
            return;
        }
        String part_getter;
        for (int i = 0; i < parts.length; i++) {
            // Empty parts, such as the one a bare unit leaves after substring, are skipped.
            if (parts[i] == null || parts[i].equals("")) { //$NON-NLS-1$
                continue;
            }
            part_getter = parts[i];

            String[] operands = part_getter.split("/"); //$NON-NLS-1$

            Fraction part_fr = new Fraction(this.signum * Integer.parseInt(operands[0]),
                    operands.length > 1 ? Integer.parseInt(operands[1]) : 1);
            if (units.get(i).equals("h")) { //$NON-NLS-1$
                this.hours = this.hours.add(part_fr);
            } else {
                this.days = this.days.add(part_fr);
            }
        }
    }

    @Override
    @NotNull
    public Duration add(@NotNull DurationValue dur_add) {
        // Components are added separately without normalizing. The argument must be a Duration,
        // because the cast throws ClassCastException for any other DurationValue.
        Duration added_duration = (Duration) dur_add;
        Duration result = new Duration();
        result.days = this.days.add(added_duration.days);
        result.hours = this.hours.add(added_duration.hours);
        return result;
    }

    @Override
    @NotNull
    public Duration sub(@NotNull DurationValue dur_sub) {
        // Example: 1d minus 2h stays at days 1 and hours -2 until normalize.
        Duration sub_duration = (Duration) dur_sub;
        Duration result = new Duration();
        result.days = this.days.sub(sub_duration.days);
        result.hours = this.hours.sub(sub_duration.hours);
        return result;
    }
    
    /**
     * @return String representation based on selected format
     */
    @Override
    public String toString() {
        // A day component is converted by reparsing the default-format text with days folded into
        // hours, and the result is then printed again.
        if (useDecimalHoursDurationFormat) {
            String result = ""; //$NON-NLS-1$
            if (days.numerator != 0) {
                Duration tmp_duration = new Duration(this.toStringDefaultFormat(), true);
                return tmp_duration.toString();
            }
            // When both components are zero the result is an empty string, which the constructor
            // reads back as zero; toStringDefaultFormat does the same.
            if (hours.numerator != 0) {
                Fraction locHours = hours;
                if (locHours.numerator < 0) {
                    result = new StringBuilder().append(result).append("-").toString();
                    locHours = hours.negate();
                }
                int wholePart;
                int decimalPart;
                if (locHours.denominator == 1) {
                    return new StringBuilder().append(result).append(locHours.numerator).toString();
                } else {
                    wholePart = locHours.getWholePart();
                    result = new StringBuilder().append(result).append(wholePart).toString();
                    // Hundredths of the remainder, truncated by integer division: 7/3 leaves 1,
                    // 100/3 = 33, printed "2.33". 3/2 gives 50, and the trailing zero is dropped,
                    // giving "1.5". 1/12 gives 8, padded to "08", giving "0.08".
                    decimalPart = locHours.numerator - wholePart * locHours.denominator;
                    decimalPart = Math.round(decimalPart * 100 / locHours.denominator);
                    if (decimalPart > 0) {
                        result = new StringBuilder().append(result).append(".").toString();
                        String strDecimal = new StringBuilder().append(decimalPart).toString();
                        if (strDecimal.length() < 3) {
                            strDecimal = new StringBuilder().append("00".substring(strDecimal.length())).append(strDecimal).toString(); //$NON-NLS-1$
                        }
                        while (strDecimal.endsWith("0")) {
                            strDecimal = strDecimal.substring(0, strDecimal.length() - 1);
                        }
                        return new StringBuilder().append(result).append(strDecimal).toString();
                    }
                }
            }
            return result;
        } else {
            return toStringDefaultFormat();
        }
    }
    
    /**
     * Writes the two parts as mixed numbers: days 3/2 and hours 3 give "1 1/2d 3h". With negative
     * days the hours are written negated, because the parser applies the single leading minus to
     * every part: days -1 and hours -4 give "-1d 4h".
     */
    public String toStringDefaultFormat() {
        String result = ""; //$NON-NLS-1$
        if (this.days.numerator != 0) {
            result = new StringBuilder().append(this.days.toString()).append("d").toString(); //$NON-NLS-1$
        }
        if (this.hours.numerator != 0) {
            if (!"".equals(result)) { //$NON-NLS-1$
                result = new StringBuilder().append(result).append(" ").toString(); //$NON-NLS-1$
            }
            if (this.days.numerator < 0) {
                result = new StringBuilder().append(result).append(this.hours.negate().toString()).append("h").toString(); //$NON-NLS-1$
            } else {
                result = new StringBuilder().append(result).append(this.hours.toString()).append("h").toString(); //$NON-NLS-1$
            }
        }
        return result;
    }
    
    /**
     * Hours are shown as whole hours plus rounded minutes with a localized minute abbreviation, so
     * 7/3 hours give "2h 20" followed by that abbreviation. Days keep their fraction form.
     */
    public String toPrettyFormat() {
        String result = ""; //$NON-NLS-1$
        if (this.days.numerator != 0) {
            result = new StringBuilder().append(this.days.toString()).append("d").toString(); //$NON-NLS-1$
        }
        if (this.hours.numerator != 0) {
            if (!"".equals(result)) { //$NON-NLS-1$
                result = new StringBuilder().append(result).append(" ").toString(); //$NON-NLS-1$
            }
            int wholePart = this.hours.getWholePart();
            result = new StringBuilder().append(result).append(wholePart).append("h").toString(); //$NON-NLS-1$
            if (this.hours.getNumeratorRemainder() != 0) {
                int minutes = Math.round((float) (this.hours.getNumeratorRemainder() * 60) / (float) (this.hours.denominator));
                result = new StringBuilder().append(result).append(" ").append(minutes).append(Localization.getString("calendar.duration.minute.abbreviation")).toString();
            }
        }
        return result;
    }

    /**
     * Acts only when both components are nonzero and of opposite sign. It folds days into hours,
     * then moves whole days back. With hoursPerDay 8, 1d -2h becomes 6h, and 2d -2h becomes 14h
     * and then 1d 6h. The copy shares this object's Fractions, but every step assigns new ones.
     */
    private Duration fixPlusMinus() {

        Duration fixed_duration = new Duration();
        fixed_duration.days = this.days;
        fixed_duration.hours = this.hours;
        int days_sgn = fixed_duration.days.signum();
        int hours_sgn = fixed_duration.hours.signum();
        if (days_sgn != hours_sgn && fixed_duration.days.numerator != 0 && fixed_duration.hours.numerator != 0) {
            fixed_duration.hours = fixed_duration.hours.add(new Fraction(fixed_duration.days.numerator * hoursPerDay, fixed_duration.days.denominator));
            fixed_duration.days = new Fraction(0, 1);
            int whole_hours_from_hours = fixed_duration.hours.getWholePart();
            if (Math.abs(whole_hours_from_hours) >= hoursPerDay && this.days.numerator != 0) {
                Fraction hours = new Fraction(whole_hours_from_hours, Duration.hoursPerDay);
                int whole_days_to_add = hours.getWholePart();
                fixed_duration.days = fixed_duration.days.add(new Fraction((whole_days_to_add), 1));
                fixed_duration.hours = fixed_duration.hours.sub(new Fraction((whole_days_to_add * hoursPerDay), 1));
            }
            return fixed_duration;
        }
        return fixed_duration;
    }
    
    @Override
    @NotNull
    public Duration normalize() {

        // In the default format, a fractional day whose denominator divides hoursPerDay is split
        // into whole days plus hours, but only when hours are already nonzero. Whole hours of
        // hoursPerDay or more then carry into days.
        Duration normalized = fixPlusMinus();

        if (useDecimalHoursDurationFormat) {
            normalized.convertDaysToHours();
            return normalized;
        }

        if (normalized.days.numerator != 0 && normalized.days.denominator != 1 && hoursPerDay % normalized.days.denominator == 0 && normalized.hours.numerator != 0) {
            // Example: days 3/2 and hours 3 give 3 % 2 * 8 / 2 = 4 overflow hours, so hours become
            // 7 and days 1.
            int overflow_hours = normalized.days.numerator % normalized.days.denominator * Duration.hoursPerDay;
            overflow_hours = overflow_hours / normalized.days.denominator;
            normalized.hours = normalized.hours.add( new Fraction(overflow_hours, 1));
            normalized.days = new Fraction(normalized.days.getWholePart(), 1);
        }

        int whole_hours_from_hours = normalized.hours.getWholePart();
        // Truncates toward zero for both signs: 10h gives 1d 2h, and -10h gives -1d -2h.
        if (Math.abs(whole_hours_from_hours) >= hoursPerDay) {
            Fraction hours = new Fraction(whole_hours_from_hours, Duration.hoursPerDay);
            int whole_days_to_add = hours.getWholePart();
            normalized.days = normalized.days.add( new Fraction(whole_days_to_add, 1));
            normalized.hours = normalized.hours.sub( new Fraction(whole_days_to_add * hoursPerDay, 1));
        }

        return normalized;
    }

    /**
     * Check, if string expression represent valid duration in the selected format
     * ({@link #useDecimalHoursDurationFormat}).
     * @param hours_str string expression
     * @param allow_minus if true, minus is allowed as first character
     * @return true, if string expression represent valid duration 
     */
    public static boolean isValidDuration(String hours_str, boolean allow_minus) {
        // A trial parse in the selected format catches number syntax and unit placement that the
        // character screen cannot. An empty string passes both checks and counts as valid.
        if (!isValid2(hours_str, allow_minus)) {
            return false;
        }
        try {
            new Duration(hours_str);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    
    /**
     * The default format needs at least one 'd' or 'h', and the decimal format allows only digits,
     * '.' and 'h'. Number syntax is left to the parsers.
     */
    private static boolean isValid2(String param_str, boolean allow_minus) {
        if (param_str != null && param_str.length() == 0) {
            return true;
        }
        String str = param_str.trim();

        if (!allow_minus && str.startsWith("-")) //$NON-NLS-1$
        {
            return false;
        }
        if (allow_minus && str != null && str.indexOf("-") == 0) { //$NON-NLS-1$
            str = str.substring(1);
        }

        if (!useDecimalHoursDurationFormat && (str.indexOf("h") < 0) && (str.indexOf("d") < 0)) {
            return false;
        }

        if (useDecimalHoursDurationFormat) {
            for (int i = 0; i < str.length(); i++) {
                if (DECIMAL_ALLOWED_CHARS.indexOf(str.charAt(i))<0) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }
    
    /**
     * Builds new Fractions with the same values, so the clone shares none with this object.
     */
    protected Object myClone() {
        Duration obj = new Duration();
        obj.days = new Fraction(this.days.numerator, this.days.denominator);
        obj.hours = new Fraction(this.hours.numerator, this.hours.denominator);
        return obj;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the printed text, so the result depends on the current format. 1d and 8h differ
        // in the default format but both print "8" in decimal format with hoursPerDay 8.
        if (obj != null && this.toString().equals(obj.toString())) {
            return true;
        }
        return false;
    }
    
    @Override
    @NotNull
    public Duration negate() {
        Duration rev = new Duration();
        rev.days = this.days.negate();
        rev.hours = this.hours.negate();
        return rev;
    }
    
    @Override
    public boolean isZero() {
        if (this.days.numerator == 0 && this.hours.numerator == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isNegative() {
        // Normalizes first so components of opposite sign are reconciled: 1d -2h becomes 6h, which
        // is not negative.
        Duration normalized = this.normalize();
        if (normalized.days.numerator >= 0 && normalized.hours.numerator >= 0) {
            return false;
        }
        return true;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getLabel() {
        return this.toString();
    }
    
    @Override
    public String getTooltip() {
        return null;
    }
    
    @Override
    public void render(IHTMLBuilder html, boolean linked, boolean tooltip) {
        html.appendText(this.getLabel());
    }

    @Override
    public void renderTableDataRow(IHTMLBuilder html, List keys, boolean withLinks, boolean wrap) {}

    @Override
    public void renderTableHeaderRow(IHTMLBuilder html, List keys, boolean wrap) {}

    @Override
    public void renderTableEnd(IHTMLBuilder html) {}
    
    @Override
    public void renderTableStart(IHTMLBuilder html) {}
    

    @Override
    public void ensureTableDebugId(@NotNull String id) {}
    
    /**
     * The three-argument render writes only the label text, so the link, tooltip and length
     * arguments passed along here leave the output unchanged.
     */
    @Override
    public void renderShort(IHTMLBuilder html, boolean linked) {
        this.render(html, linked, true);
    }
    
    @Override
    public void render(IHTMLBuilder builder, boolean renderAsLink, boolean preferHtmlWrap, int maxSignificantHtmlLength) {
        this.render(builder, renderAsLink, true);
    }
}
