/*
 * Builds a sortable index key from a work item number field. It reads the field value, drops the
 * leading non-digit characters, hands the rest to a SingleSlashSplitter on '-', and lets the
 * subclass choose the text through getValue. process then keeps only the digit runs of that text,
 * each left-padded with zeros to six digits, so keys of runs up to six digits compare as text in
 * the same order as the numbers.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.core.util.SingleSlashSplitter;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractWoriItemNumberSortingFunction implements IIndexingFunction {

    private static final String ZEROS = "000000";

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject dao, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        final String value = getValueFromDataObject(dao, fieldName, attribs);
        // For example "WI-42" becomes "42"; a value with no digits at all becomes the empty
        // string.
        final String stripped = stripPrefix(value);
        SingleSlashSplitter splitter = new SingleSlashSplitter(stripped, '-', null, stripped);
        return new String[] { process(getValue(splitter)) };
    }

    protected abstract String getValue(SingleSlashSplitter splitter);

    protected String getValueFromDataObject(IDataObject dao, String fieldName, IFieldAttributes attribs) {
        // The feature name from the field attributes takes precedence over the field name when it
        // is set.
        final String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        Object value = dao.getValue(feature);
        if (value == null) {
            // A missing value is treated as "0", which yields the key "000000".
            value = "0";
        }
        return value.toString();
    }

    private String stripPrefix(final String s) {
        int index = 0;
        while (index < s.length() && !Character.isDigit(s.charAt(index))) {
            index++;
        }
        return s.substring(index);
    }

    /**
     * Non-digit characters are dropped, so "12.3" gives "000012000003".
     */
    private String process(String str) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (Character.isDigit(ch)) {
                // processNumber returns the run length minus one, so together with the loop's own
                // i++ the index lands just past the digit run.
                i += processNumber(str, i, result);
            }
        }
        return result.toString();
    }

    private int processNumber(String str, int i, StringBuilder result) {
        StringBuilder num = new StringBuilder();
        char ch;
        while (i < str.length() && Character.isDigit((ch = str.charAt(i++)))) {
            num.append(ch);
        }
        String number = num.toString();
        // Taken before padding, so the shift counts the digits actually read from str and not the
        // padded length.
        final int shift = number.length() - 1;
        // Runs longer than six digits are kept unpadded.
        if (number.length() < ZEROS.length()) {
            // For "42", ZEROS.substring(2) is "0000", giving "000042"; a six-digit run is left
            // unchanged.
            number = ZEROS.substring(number.length()) + number;
        }
        result.append(number);
        return shift;
    }

}
