/*
 * Adapts one converted paragraph for the document analyzer. It pairs the docx4j node with the HTML
 * element produced for it through the paragraph map. Style and numbering queries go to the
 * StyleInspector on the WML P node, and text comes from serializing the HTML.
 */
package com.cydevia.alm.tracker.internal.importers.word;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.StyleHelper;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.ooxml.wml.ListItemNumber;
import com.cydevia.ooxml.wml.ParagraphStyle;
import com.cydevia.ooxml.wml.StyleInspector;
import com.cydevia.ooxml.wml.html.Wml2HtmlVisitor;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public class WmlParagraph implements IDocumentAnalyzer.IParagraph {
    private Wml2HtmlVisitor.IParagraphMap parMap;
    private List<IDocumentAnalyzer.IRun> runs;
    private StyleInspector styleInspector;
    private ListItemNumber headingNumber;
    private int headingLevel;
    private boolean isTable;
    @Nullable
    private List<IDocumentAnalyzer.IParagraph> subParagraphs;

    public WmlParagraph(Wml2HtmlVisitor.IParagraphMap parMap, ListItemNumber headingNumber, int headingLevel, boolean isTable, StyleInspector styleInspector) {
        // Every accessor goes through parMap, so a null map is rejected here rather than failing
        // later.
        if (parMap == null) throw new IllegalArgumentException("parMap is null");
        this.parMap = parMap;
        this.headingNumber = headingNumber;
        this.headingLevel = headingLevel;
        this.isTable = isTable;
        this.styleInspector = styleInspector;
    }

    @Override
    public ListItemNumber getHeadingNumber() {
        return headingNumber;
    }

    @Override
    public int getHeadingLevel() {
        return headingLevel;
    }

    @Override
    public int getNumberingLevel() {
        // Returns -1 when the node is not a P, or when its paragraph style or numbering is
        // missing.
        if (parMap.getWmlNode().getNode() instanceof P) {
            ParagraphStyle paragraphStyle = styleInspector.getParagraphStyle((P) parMap.getWmlNode().getNode());
            if (paragraphStyle != null) {
                ParagraphStyle.ParagraphNumbering numbering = paragraphStyle.getNumbering();
                if (numbering != null) {
                    return numbering.getLevel();
                }
            }
        }

        return -1;
    }

    @Override
    public List<IDocumentAnalyzer.IRun> getRuns() {
        // The list is built on first call and then reused, so callers get the same WmlRun
        // instances each time. getTextWithoutRuns depends on this, because WmlRun has no equals of
        // its own and contains compares by identity.
        if (runs == null) {
            runs = new ArrayList<IDocumentAnalyzer.IRun>();
            for (R run : parMap.getRuns()) {
                runs.add(new WmlRun(run, parMap.getRunElement(run), styleInspector));
            }
        }

        return runs;
    }

    @Override
    public String getStyleId() {
        // Nodes that are not paragraphs, such as tables, report no style id.
        if (parMap.getWmlNode().getNode() instanceof P) {
            return styleInspector.getStyleId((P) parMap.getWmlNode().getNode());
        }

        return null;
    }

    @Override
    public Text getText() {
        return HTMLHelper.writeNodeToText(parMap.getParagraphElement());
    }

    @Override
    public Text getTextWithoutRuns(List<IDocumentAnalyzer.IRun> excludedRuns) {
        // The shallow clone keeps only the paragraph element's tag and attributes. Deep copies of
        // the kept runs' elements are then appended, so content outside run elements is dropped.
        // excludedRuns must hold instances taken from getRuns.
        Element pClone = (Element) parMap.getParagraphElement().cloneNode(false);

        for (IDocumentAnalyzer.IRun iRun : getRuns()) {
            WmlRun run = (WmlRun) iRun;
            if (!excludedRuns.contains(run)) {
                Element runEl = parMap.getRunElement(run.getR());
                pClone.appendChild(runEl.cloneNode(true));
            }
        }

        return HTMLHelper.writeNodeToText(pClone);
    }

    @Override
    public boolean isTable() {
        return isTable;
    }

    @Override
    public Element getHtmlElement() {
        return parMap.getParagraphElement();
    }

    @Override
    public boolean containsStyle(@NotNull IDocumentProperties.Style style) {
        // Checks only the sub-paragraphs, not this paragraph's own style. The result is false when
        // none were set.
        if (subParagraphs != null) {
            return subParagraphs.stream().anyMatch(x -> StyleHelper.hasStyle(x, style));
        }

        return false;
    }

    public void setSubParagraphs(@Nullable List<IDocumentAnalyzer.IParagraph> subParagraphs) {
        this.subParagraphs = subParagraphs;
    }
}
