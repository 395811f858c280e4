// Stand-in for the junidecode library (net.sf.junidecode), which no registry serves.
package net.sf.junidecode;

import java.text.Normalizer;

/**
 * Turns Unicode text into plain ASCII.
 */
public final class Junidecode {

    private static final String[][] SPECIAL = {
        {"\u00df", "ss"}, {"\u00e6", "ae"}, {"\u00c6", "AE"}, {"\u0153", "oe"}, {"\u0152", "OE"},
        {"\u00f8", "o"}, {"\u00d8", "O"}, {"\u0111", "d"}, {"\u0110", "D"}, {"\u0142", "l"}, {"\u0141", "L"},
        {"\u00fe", "th"}, {"\u00de", "TH"}, {"\u00f0", "d"}, {"\u00d0", "D"}, {"\u0131", "i"},
        {"\u2018", "'"}, {"\u2019", "'"}, {"\u201c", "\""}, {"\u201d", "\""}, {"\u2013", "-"}, {"\u2014", "-"},
        {"\u2026", "..."}, {"\u00a0", " "}
    };

    private Junidecode() {
    }

    /**
     * Letters lose their accents (e.g. "Crème brûlée" becomes "Creme brulee"), a few letters and
     * punctuation marks are spelled out, and what has no ASCII form is dropped.
     */
    public static String unidecode(String text) {
        if (text == null) {
            return "";
        }
        String result = text;
        for (String[] special : SPECIAL) {
            result = result.replace(special[0], special[1]);
        }
        result = Normalizer.normalize(result, Normalizer.Form.NFKD);
        StringBuilder builder = new StringBuilder(result.length());
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            // Whatever is not ASCII by now is dropped here, while junidecode transliterates other
            // scripts such as Cyrillic.
            if (c < 128) {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
