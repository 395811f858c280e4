/*
 * Collects the paragraph and character styles that a Word document's paragraphs and runs actually
 * reference, during a visit of the document. The constructor indexes every style definition in the
 * styles part by id and notes the default paragraph style. startParagraph and startRun pass each
 * referenced id to handleUsedStyle, which records one IDocumentProperties.Style per id, or one per
 * linked paragraph/character pair, in stylesMap. getUsedStyles returns those entries sorted by
 * name, so it reflects only what was visited before the call.
 */
package com.cydevia.alm.tracker.internal.importers.word;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties;
import com.cydevia.ooxml.wml.AbstractWmlVisitor;
import com.cydevia.ooxml.wml.StyleInspector;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.WmlNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;

public class UsedStylesVisitor extends AbstractWmlVisitor {

    private static final String STYLE_TYPE_CHARACTER = "character";
    private static final String STYLE_TYPE_PARAGRAPH = "paragraph";

    /**
     * Results keyed by style id; a linked pair is stored under the paragraph style's id, whichever
     * half was met first.
     */
    private Map<String, IDocumentProperties.Style> stylesMap = new HashMap<String, IDocumentProperties.Style>();
    /**
     * Every style definition from the styles part, keyed by id, used to resolve referenced ids and
     * link targets.
     */
    private Map<String, Style> wmlStylesMap = new HashMap<String, Style>();
    private boolean includeSemiHiddenStyles;

    /**
     * Stays null when no paragraph style is marked default; if several are, the last one in the
     * styles part wins.
     */
    private String defaultParagraphStyleId;

    public UsedStylesVisitor(WmlDocument wmlDocument) {
        MainDocumentPart mainDocumentPart = wmlDocument.getMainDocumentPart();

        StyleDefinitionsPart stylesPart = mainDocumentPart.getStyleDefinitionsPart();
        Styles styles = stylesPart.getJaxbElement();

        String paragraphType = StyleInspector.StyleType.PARAGRAPH.getValue();
        for (Style wmlStyle : styles.getStyle()) {
            String styleId = wmlStyle.getStyleId();

            wmlStylesMap.put(styleId, wmlStyle);

            if (wmlStyle.isDefault() && paragraphType.equals(wmlStyle.getType())) {
                defaultParagraphStyleId = styleId;
            }
        }
    }

    /**
     * Takes effect only for ids met after the call; styles already recorded or skipped are not
     * reconsidered retroactively.
     */
    public void setIncludeSemiHiddenStyles(boolean include) {
        includeSemiHiddenStyles = include;
    }

    @Override
    public boolean startParagraph(WmlNode<P> paragraph) {
        PPr pPr = paragraph.getNode().getPPr();
        // A paragraph without a pStyle, or with no pPr at all, falls back to the document's
        // default paragraph style.
        String styleId = defaultParagraphStyleId;
        if (pPr != null) {
            PPrBase.PStyle pStyle = pPr.getPStyle();
            if (pStyle != null) {
                styleId = pStyle.getVal();
            }
        }
        // Null only when neither a pStyle value nor a default paragraph style is available, in
        // which case nothing is recorded.
        if (styleId != null) {
            handleUsedStyle(styleId);
        }
        return true;
    }

    /**
     * Only runs with an explicit rStyle count; unlike paragraphs, runs have no fallback to a
     * default style.
     */
    public boolean startRun(WmlNode<R> run) {
        RPr rPr = run.getNode().getRPr();
        if (rPr != null) {
            RStyle rStyle = rPr.getRStyle();
            if (rStyle != null) {
                String styleId = rStyle.getVal();
                handleUsedStyle(styleId);
            }
        }
        return false;
    }

    /**
     * The first occurrence of an id decides its entry and later occurrences hit stylesMap. Ids
     * absent from the styles part, table and numbering styles, and semi-hidden styles when
     * excluded are not stored, so they are re-examined on each occurrence.
     */
    private void handleUsedStyle(String styleId) {
        IDocumentProperties.Style style = stylesMap.get(styleId);
        if (style == null) {
            Style wmlStyle = wmlStylesMap.get(styleId);
            if (wmlStyle != null) {
                if (!isSemiHiddenStyle(wmlStyle) || includeSemiHiddenStyles) {
                    String newStyleId = styleId;
                    String newStyleName = getStyleName(wmlStyle);
                    IDocumentProperties.Style.StyleType newStyleType;

                    String linkedCharacterStyleId = null;

                    if (isParagraphStyle(wmlStyle)) {
                        newStyleType = IDocumentProperties.Style.StyleType.PARAGRAPH;
                    } else if (isCharacterStyle(wmlStyle)) {
                        newStyleType = IDocumentProperties.Style.StyleType.CHARACTER;
                    } else {
                        // Table or Numbering style.
                        return;
                    }

                    // May be linked style.
                    Style linkedStyle = getLinkedStyle(wmlStyle);
                    // Example: paragraph style Heading1 links to character style Heading1Char,
                    // which links back. A run using Heading1Char yields id Heading1, Heading1's
                    // name, type LINKED and linked id Heading1Char; a paragraph using Heading1
                    // yields the same values.
                    if (linkedStyle != null) {
                        newStyleType = IDocumentProperties.Style.StyleType.LINKED;
                        if (isCharacterStyle(wmlStyle)) {
                            // Already processed
                            if (stylesMap.get(linkedStyle.getStyleId()) != null) {
                                return;
                            }
                            newStyleId = linkedStyle.getStyleId();
                            newStyleName = getStyleName(linkedStyle);
                            linkedCharacterStyleId = styleId;
                        } else {
                            linkedCharacterStyleId = linkedStyle.getStyleId();
                        }
                    }

                    // Taken from the style that was referenced, so a pair first reached through
                    // its character style gets that style's default flag.
                    boolean defaultStyle = wmlStyle.isDefault();

                    style = new IDocumentProperties.Style(newStyleId, newStyleName, newStyleType, defaultStyle, linkedCharacterStyleId);

                    stylesMap.put(newStyleId, style);
                }
            }
        }
    }

    /**
     * A link counts only when it is mutual and joins one paragraph style with one character style.
     * If A links to B but B links to C, or two paragraph styles link to each other, this returns
     * null and the style keeps its plain type.
     */
    private Style getLinkedStyle(Style style) {
        String outLinkStyleId = getLinkedStyleId(style);
        if (outLinkStyleId != null) {
            Style linkedStyle = wmlStylesMap.get(outLinkStyleId);
            // Resolves to null when the link names an id absent from the styles part; such a link
            // is not counted.
            String inLinkStyleId = linkedStyle != null ? getLinkedStyleId(linkedStyle) : null;
            if (style.getStyleId().equals(inLinkStyleId) &&
                    ((isCharacterStyle(style) && isParagraphStyle(linkedStyle)) ||
                    (isParagraphStyle(style) && isCharacterStyle(linkedStyle)))) {
                return linkedStyle;
            }
        }
        return null;
    }

    private boolean isCharacterStyle(Style style) {
        return STYLE_TYPE_CHARACTER.equals(style.getType());
    }

    private boolean isParagraphStyle(Style style) {
        return STYLE_TYPE_PARAGRAPH.equals(style.getType());
    }

    /**
     * A missing semiHidden element means the style is visible; otherwise its val decides.
     */
    private boolean isSemiHiddenStyle(Style style) {
        BooleanDefaultTrue semiHidden = style.getSemiHidden();
        if (semiHidden != null) {
            return semiHidden.isVal();
        }
        return false;
    }

    private String getLinkedStyleId(Style wmlStyle) {
        Style.Link link = wmlStyle.getLink();
        return link != null ? link.getVal() : null;
    }

    private String getStyleName(Style wmlStyle) {
        Style.Name styleName = wmlStyle.getName();
        return styleName != null ? styleName.getVal() : null;
    }

    private Comparator<IDocumentProperties.Style> styleComparator = new Comparator<IDocumentProperties.Style>() {
        @Override
        public int compare(IDocumentProperties.Style style1, IDocumentProperties.Style style2) {
            // Sorting is case-insensitive by name; a style without a name element has a null name
            // and sorts as an empty name.
            String name1 = style1.getName() != null ? style1.getName().toLowerCase() : "";
            String name2 = style2.getName() != null ? style2.getName().toLowerCase() : "";
            return name1.compareTo(name2);
        }
    };

    /**
     * Builds a new list on each call; entries with equal lowercased names come out in no fixed
     * order, since the map's iteration order is unspecified.
     */
    public List<IDocumentProperties.Style> getUsedStyles() {
        List<IDocumentProperties.Style> stylesList = new ArrayList<IDocumentProperties.Style>(stylesMap.values());
        Collections.sort(stylesList, styleComparator);
        return stylesList;
    }
}
