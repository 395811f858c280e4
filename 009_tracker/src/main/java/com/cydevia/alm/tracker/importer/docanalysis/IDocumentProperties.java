/*
 * Describes a parsed document to the analyzer through two lists: the styles it uses and its
 * heading outline. Style and Heading are small value holders that are only read after
 * construction, and Style alone checks its arguments.
 */
package com.cydevia.alm.tracker.importer.docanalysis;

import com.cydevia.ooxml.wml.ListItemNumber;

import java.util.List;

public interface IDocumentProperties {

    /**
     * One style from the document. It is identified by id and kind, and may also name a linked
     * character style id.
     */
    class Style {
        public enum StyleType {
            /**
             * Each kind carries a fixed short symbol, which Style.toString prints between
             * brackets.
             */
            PARAGRAPH(" "), CHARACTER("a"), LINKED(" a");

            private final String symbol;

            private StyleType(String symbol) {
                this.symbol = symbol;
            }

            public String getSymbol() {
                return symbol;
            }

            @Override
            public String toString() {
                return "StyleType [" + symbol + "]";
            }
        }

        private String id;
        private String name;
        private StyleType type;
        private boolean defaultStyle;
        private String linkedCharacterStyleId;

        /**
         * Fails fast with IllegalArgumentException on a null id or type. A null name falls back to
         * the id, so getName never returns null. The linked character style id is stored as given
         * and may be null.
         */
        public Style(String id, String name, StyleType type, boolean defaultStyle, String linkedCharacterStyleId) {
            if (id == null) {
                throw new IllegalArgumentException("id is null");
            }
            if (type == null) {
                throw new IllegalArgumentException("type is null");
            }
            this.id = id;
            this.name = name != null ? name : id;
            this.type = type;
            this.defaultStyle = defaultStyle;
            this.linkedCharacterStyleId = linkedCharacterStyleId;
        }

        public String getId() {
            return id;
        }

        public String getLinkedCharacterStyleId() {
            return linkedCharacterStyleId;
        }

        public String getName() {
            return name;
        }

        public StyleType getType() {
            return type;
        }

        public boolean isDefault() {
            return defaultStyle;
        }

        @Override
        public String toString() {
            // For example, Style("H1", null, PARAGRAPH, false, null) prints as: Style "H1" [ ]
            // (H1).
            return String.format("Style \"%s\" [%s] (%s)", name, type.getSymbol(), id);
        }
    }

    /**
     * One outline entry: its list item number plus the heading text.
     */
    class Heading {

        private ListItemNumber outlineNumber;
        private String name;

        public Heading(ListItemNumber outlineNumber, String name) {
            this.outlineNumber = outlineNumber;
            this.name = name;
        }

        public ListItemNumber getOutlineNumber() {
            return outlineNumber;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {            
            // Joins the outline number's text and the name with a single space, so an outline
            // number that is not set cannot be printed.
            return new StringBuilder(String.valueOf(outlineNumber.toString())).append(" ").append(name).toString();            
        }
    }

    /**
     * List of styles used in the document.
     * 
     * @return Immutable list of styles, order is not predefined
     */
    List<Style> getUsedStyles();

    /**
     * Heading entries of the document's outline.
     */
    List<Heading> getOutline();
}
