package com.cydevia.alm.tracker.internal.roundtrip.excel;

import com.cydevia.ooxml.sml.SmlCellStyle;
import com.cydevia.ooxml.sml.SmlDocument;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The cell styles of exported rows. A style is the template cell's style changed by what the
 * StyleKey says (number format of the value type, indentation of nested rows, secondary rows in
 * grey); each distinct key and base style is created once in the workbook and then reused.
 */
public class StyleMap {

    /** The value types that need their own number format. */
    public static enum StyleType {
        /**
         * These are spreadsheet number format codes: date and time to the minute, date only, time
         * only, whole numbers and hours with two decimals.
         */
        DATE("yyyy-mm-dd hh:mm"),
        DATE_ONLY("yyyy-mm-dd"),
        TIME_ONLY("hh:mm"),
        INTEGER("0"),
        DURATION_HOURS("0.00"),
        /**
         * "@" is the text format, so durations stay the text that was written and are not read as
         * numbers.
         */
        DURATION("@");

        private final String numberFormat;

        private StyleType(String numberFormat) {
            this.numberFormat = numberFormat;
        }

        public String getNumberFormat() {
            return numberFormat;
        }
    }

    /** What a cell's style depends on: its column, value type, indentation and primary/secondary row. */
    public static class StyleKey {

        /**
         * Only header is final. A key must not be changed after it is passed to getStyle, because
         * it is a HashMap key and a changed hash strands its entry.
         */
        private final String header;
        private StyleType type;
        private int indentation;
        private boolean secondary;
        private boolean hyperlink;

        public StyleKey(@Nullable String header) {
            this.header = header;
        }

        public StyleKey type(@Nullable StyleType type) {
            this.type = type;
            return this;
        }

        public StyleKey indentation(int indentation) {
            this.indentation = indentation;
            return this;
        }

        public StyleKey secondary(boolean secondary) {
            this.secondary = secondary;
            return this;
        }

        public StyleKey hyperlink(boolean hyperlink) {
            this.hyperlink = hyperlink;
            return this;
        }

        /** True when the key asks for nothing beyond the base style. */
        boolean isPlain() {
            return type == null && indentation == 0 && !secondary && !hyperlink;
        }

        /** Links in link blue, secondary rows in grey, else the base style's colour (null). */
        String fontColor() {
            // Hyperlink is checked first, so a link in a secondary row is shown in link blue, not
            // grey.
            return hyperlink ? HYPERLINK_FONT_COLOR : secondary ? SECONDARY_FONT_COLOR : null;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof StyleKey)) {
                return false;
            }
            StyleKey other = (StyleKey) obj;
            return (header == null ? other.header == null : header.equals(other.header)) && type == other.type
                    && indentation == other.indentation && secondary == other.secondary && hyperlink == other.hyperlink;
        }

        @Override
        public int hashCode() {
            // The flags add 1 and 2 and indentation steps by 4. For example, indentation 1 alone
            // adds 4, while secondary and hyperlink together add 3.
            return ((header != null ? header.hashCode() : 0) * 31 + (type != null ? type.hashCode() : 0)) * 31 + indentation * 4 + (secondary ? 1 : 0) + (hyperlink ? 2 : 0);
        }
    }

    /** Font colour of secondary rows (e.g. revisions under their work item). */
    private static final String SECONDARY_FONT_COLOR = "FF808080";

    /** Font colour of cells that are links. */
    private static final String HYPERLINK_FONT_COLOR = "FF0563C1";

    private final SmlDocument smlDocument;
    /**
     * This is a two-level cache from key, then base style, to the derived style. The maps are not
     * synchronized, so an instance must not be shared between threads.
     */
    private final Map<StyleKey, Map<SmlCellStyle, SmlCellStyle>> styles = new HashMap<StyleKey, Map<SmlCellStyle, SmlCellStyle>>();

    public StyleMap(@NotNull SmlDocument smlDocument) {
        this.smlDocument = smlDocument;
    }

    /** The style for the key, derived from the base style; null when the base style already fits. */
    @Nullable
    public SmlCellStyle getStyle(@NotNull StyleKey key, @NotNull SmlCellStyle baseStyle) {
        // A plain key creates no style; the caller keeps the base style it already has.
        if (key.isPlain()) {
            return null;
        }
        Map<SmlCellStyle, SmlCellStyle> byBase = styles.get(key);
        if (byBase == null) {
            byBase = new HashMap<SmlCellStyle, SmlCellStyle>();
            styles.put(key, byBase);
        }
        SmlCellStyle style = byBase.get(baseStyle);
        if (style == null) {
            // The style is created only on the first request for this key and base pair; later
            // calls return the same object. A null format or colour is passed when the key doesn't
            // set one.
            style = smlDocument.createCellStyle(baseStyle, key.type != null ? key.type.getNumberFormat() : null, key.indentation, key.fontColor());
            byBase.put(baseStyle, style);
        }
        return style;
    }
}
