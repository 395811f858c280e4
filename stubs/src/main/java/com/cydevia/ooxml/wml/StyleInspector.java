// Stand-in for the host OOXML library's reader of a Word document's styles (ids, default and well-known styles, outline levels).
package com.cydevia.ooxml.wml;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;

public class StyleInspector {

    /** The kinds of styles, by their value in the styles part. */
    public enum StyleType {
        PARAGRAPH("paragraph"), CHARACTER("character"), TABLE("table"), NUMBERING("numbering");

        private final String value;

        StyleType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final WmlDocument document;
    private final Map<String, Style> styles = new HashMap<String, Style>();
    private String defaultParagraphStyleId;

    StyleInspector(WmlDocument document) {
        this.document = document;
        if (document.getMainDocumentPart().getStyleDefinitionsPart() != null) {
            Styles all = document.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement();
            for (Style style : all.getStyle()) {
                styles.put(style.getStyleId(), style);
                if (style.isDefault() && StyleType.PARAGRAPH.getValue().equals(style.getType())) {
                    defaultParagraphStyleId = style.getStyleId();
                }
            }
        }
    }

    WmlDocument getDocument() {
        return document;
    }

    Style getStyle(String styleId) {
        return styleId != null ? styles.get(styleId) : null;
    }

    /** The paragraph's style id, or the default paragraph style's. */
    public String getStyleId(P paragraph) {
        PPr pPr = paragraph.getPPr();
        if (pPr != null && pPr.getPStyle() != null) {
            return pPr.getPStyle().getVal();
        }
        return defaultParagraphStyleId;
    }

    /** The run's character style id, null when it has none. */
    public String getStyleId(R run) {
        return run.getRPr() != null && run.getRPr().getRStyle() != null ? run.getRPr().getRStyle().getVal() : null;
    }

    public ParagraphStyle getParagraphStyle(P paragraph) {
        return new ParagraphStyle(paragraph, document);
    }

    /**
     * The zero-based outline level of the paragraph (its own or its style's, following basedOn);
     * null for body text.
     */
    Integer getOutlineLevel(P paragraph) {
        PPr pPr = paragraph.getPPr();
        if (pPr != null && pPr.getOutlineLvl() != null && pPr.getOutlineLvl().getVal() != null) {
            return level(pPr.getOutlineLvl().getVal());
        }
        String styleId = getStyleId(paragraph);
        for (int depth = 0; styleId != null && depth < 20; depth++) {
            Style style = getStyle(styleId);
            if (style == null) {
                break;
            }
            if (style.getPPr() != null && style.getPPr().getOutlineLvl() != null && style.getPPr().getOutlineLvl().getVal() != null) {
                return level(style.getPPr().getOutlineLvl().getVal());
            }
            String name = style.getName() != null ? style.getName().getVal() : null;
            if (name != null && name.toLowerCase().matches("heading [1-9]")) {
                return Integer.parseInt(name.substring(8)) - 1;
            }
            styleId = style.getBasedOn() != null ? style.getBasedOn().getVal() : null;
        }
        return null;
    }

    private static Integer level(BigInteger value) {
        int level = value.intValue();
        return level >= 0 && level <= 8 ? level : null;
    }

    private String findByName(String name) {
        for (Style style : styles.values()) {
            if (style.getName() != null && name.equalsIgnoreCase(style.getName().getVal())) {
                return style.getStyleId();
            }
        }
        return null;
    }

    /** Style id of heading level (1 for the top level). */
    public String getHeadingStyleId(int level) {
        String id = findByName("heading " + level);
        return id != null ? id : "Heading" + level;
    }

    public String getTitleParagraphStyleId() {
        String id = findByName("Title");
        return id != null ? id : "Title";
    }

    public String getCaptionParagraphStyleId() {
        String id = findByName("caption");
        return id != null ? id : "Caption";
    }

    public String getListParagraphStyleId() {
        String id = findByName("List Paragraph");
        return id != null ? id : "ListParagraph";
    }

    public String getNormalParagraphStyleId() {
        if (defaultParagraphStyleId != null) {
            return defaultParagraphStyleId;
        }
        String id = findByName("Normal");
        return id != null ? id : "Normal";
    }
}
