package com.cydevia.alm.shared.tracker.query.impl.common;

import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class help to convert Lucene range interval bound value to and from normalized form.
 *
 */
public class IntervalValueConverter {
    private int numberOfDigitsAfterDot;
    private int numberOfDigitsBeforeDot;

    public IntervalValueConverter(int numberOfDigitsBeforeDot, int numberOfDigitsAfterDot) {
        this.numberOfDigitsAfterDot = numberOfDigitsAfterDot;
        this.numberOfDigitsBeforeDot = numberOfDigitsBeforeDot;
    }

    /**
     *  Padds number with zeros to fix its representation,
     *   so its string form could be used for range search.
     *   Optional sign is moved to the beggining after
     *   normalization is done.
     *
     * @param sourceString
     *     source number
     * @return normalized number
     */
    public String normalize(@Nullable String sourceString) {
        try {
            // A null source is returned as is, like any other value that cannot be parsed.
            if (sourceString == null) {
                return null;
            }
            boolean minus = sourceString.startsWith("-");
            if(minus){
                sourceString = sourceString.substring(1);
            }
            // Either '.' or ',' is accepted as the decimal separator, so "3,5" and "3.5" normalize
            // alike.
            String[] array = sourceString.split("\\.|,");

            // Parsing drops leading zeros and rejects non-numeric text, which falls through to the
            // catch and returns the input unpadded.
            int beforeDotValue = Integer.parseInt(array[0]);
            String beforeDotString = String.valueOf(beforeDotValue);
            // Left-pads to the fixed width so string order matches numeric order, e.g. width 5
            // turns "42" into "00042".
            while (beforeDotString.length() < numberOfDigitsBeforeDot) {
                beforeDotString = "0" + beforeDotString;
            }
            String afterDotString="";
            if(numberOfDigitsAfterDot>0){
                //works only for integer+point case
                afterDotString=".";
                if(array.length>1){
                    // The fraction is parsed only to reject non-numeric text; its digits are kept
                    // as written, so "1.05" keeps fraction "05".
                    int afterDotValue = Integer.parseInt(array[1]);
                    afterDotString+=array[1];
                }
                // The width counts the dot, so two fraction digits give ".50" from "5" and ".00"
                // when there is no fraction.
                while (afterDotString.length() < numberOfDigitsAfterDot+1) {
                    afterDotString+="0";
                }
            }
            String minusString = minus ? "-" : "";
            return minusString+beforeDotString + afterDotString;
        } catch (NumberFormatException e) { // expected sometimes
            // When a minus sign was present, the returned string has already lost it.
            return sourceString;
        }
    }


    /**
     * Strips padding zeros before and after integer and decimale part of the value.
     * Optional sign is moved to the beggining after
     * extraction is done.
     *
     * @param normalizedValue
     *      normalized padded value
     * @return initial value
     */
    public @Nullable static String extractValue(@Nullable String normalizedValue) {
        // Null, empty and whitespace-only input all give null rather than an empty string.
        if (normalizedValue == null || StringUtils.isEmptyTrimmed(normalizedValue)) {
            return null;
        }
        normalizedValue = normalizedValue.trim();
        boolean minus = normalizedValue.startsWith("-");
        if(minus){
            normalizedValue = normalizedValue.substring(1);
        }
        // Padding is stripped from the unsigned digits, and the sign is put back in front
        // afterwards.
        int start = IntervalValueConverter.findValueStartPosition(normalizedValue);
        int end = IntervalValueConverter.findValueEndPosition(normalizedValue);
        String minusString = minus ? "-" : "";
        return minusString+normalizedValue.substring(start, end);
    }

    /**
     * Counts leading zeros but keeps one zero before a dot, so "000.5" starts at the "0" of "0.5".
     */
    private static int findValueStartPosition(@NotNull String fullNumberString) {
        int start = 0;
        for (int i = 0; i < fullNumberString.length(); i++) {
            char letter = fullNumberString.charAt(i);
            if (letter == '0') {
                ++start;
            } else {
                if (letter == '.') {
                    // An all-zero string such as "000" gives start 3 and an empty result.
                    --start; // if we ever encounter '.', stop adding, must go 1 step back
                }
                break;
            }
        }
        return start;
    }

    /**
     * Trailing zeros are trimmed only when a dot is present, so "1200" keeps its zeros; a dot left
     * bare is trimmed too, as in "12.00" to "12".
     */
    private static int findValueEndPosition(@NotNull String fullNumberString) {
        int end = fullNumberString.length();
        if (fullNumberString.contains(".")) {
            char letter;
            for (int i = fullNumberString.length() - 1; i >= 0; i--) {
                letter = fullNumberString.charAt(i);
                if (letter == '0') {
                    --end;
                } else {
                    if (letter == '.') {
                        --end;
                    }
                    break;
                }
            }
        }
        return end;
    }

    /**
     * Gives ceil(log10(maxValue)) + 1, e.g. 1000 gives 4 and 999 gives 4; maxValue 1 gives 1, and
     * 0 or less yields a meaningless value from an infinite or NaN logarithm.
     */
    public static int calculateNumberOfDigits(long maxValue) {
        int digits = (int) Math.ceil(Math.log(maxValue) / Math.log(10)) + 1;
        return digits;
    }
}
