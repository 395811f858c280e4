/*
 * Bridges the Rangy selection of a rich text area's frame window to shared HtmlRange objects.
 * getRangeAt converts Rangy ranges lazily through the node factory and caches them by index.
 * removeAllRanges and setSingleRange change both the browser selection and that cache, and then
 * ask the area to remember the selection for IE. The range count always comes from Rangy, not from
 * the cache.
 */
package com.cydevia.alm.client.html.selection;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.client.html.ClientHtmlNode;
import com.cydevia.alm.client.html.ClientHtmlNodeFactory;
import com.cydevia.alm.client.widget.input.ClientRichTextArea;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlSelection;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.alm.ui.client.gwt.RangySelection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientHtmlSelection implements HtmlSelection {
    @NotNull
    private final ClientRichTextArea area;
    @NotNull
    private final ClientHtmlNodeFactory factory;
    @NotNull
    private final RangySelection selection;
    @NotNull
    private Document document;
    /**
     * Converted ranges by index, filled in order. An entry is null when Rangy gave no range or the
     * conversion threw.
     */
    private List<HtmlRange> ranges = new ArrayList<HtmlRange>();

    public ClientHtmlSelection(@NotNull ClientRichTextArea area, @NotNull ClientHtmlNodeFactory factory) {
        this.area = area;
        this.factory = factory;
        selection = RangySelection.get(area.getFrameWindow());
        document = area.getDocument();
    }

    @Override
    public int getRangeCount() {
        return selection.getRangeCount();
    }

    @Override
    @Nullable
    public HtmlRange getRangeAt(int index) {
        // An index outside the Rangy count returns null rather than throwing.
        if (index < 0 || index >= getRangeCount()) {
            return null;
        }
        // Converts only the missing entries; for example, a cache holding 1 entry with index 2
        // converts ranges 1 and 2.
        if (index >= ranges.size()) {
            cacheRanges(index);
        }
        return ranges.get(index);
    }

    private void cacheRanges(int toIndex) {
        for (int i = ranges.size(); i <= toIndex; ++i) {
            HtmlRange htmlRange = null;
            RangyRange range = selection.getRangeAt(i);
            if (range != null) {
                // Any exception during the conversion leaves a null entry for this index.
                try {
                    HtmlNode startContainer = ObjectUtils.notNull(factory.findOrCreateFor(range.getStartContainer()));
                    HtmlNode endContainer = ObjectUtils.notNull(factory.findOrCreateFor(range.getEndContainer()));
                    htmlRange = new HtmlRange(startContainer, range.getStartOffset(), endContainer,
                            range.getEndOffset()).getNormalized();
                } catch (Exception e) {
                    // nop
                }
            }
            ranges.add(htmlRange);
        }
        GWT.log("cacheRanges: " + ranges);
    }

    @Override
    public void removeAllRanges() {
        GWT.log("removeAllRanges");
        selection.removeAllRanges();
        ranges.clear();
        area.rememberIESelection();
    }

    @Override
    @NotNull
    public String toString2() {
        return selection.toString2();
    }

    @Override
    public void setSingleRange(@NotNull HtmlRange htmlRange) {
        GWT.log("setSingleRange: " + htmlRange);
        // The normalized range replaces the whole cache as its only entry.
        htmlRange = htmlRange.getNormalized();
        ranges.clear();
        ranges.add(htmlRange);
        // Both containers must be ClientHtmlNode wrappers, because their DOM nodes are handed to
        // Rangy.
        Node startContainer = ((ClientHtmlNode) htmlRange.getStart().getContainer()).getNode();
        Node endContainer = ((ClientHtmlNode) htmlRange.getEnd().getContainer()).getNode();
        // Containers outside the body leave the browser selection unchanged and are only logged.
        if (!document.getBody().isOrHasChild(startContainer)) {
            GWT.log("Invalid startContainer: " + htmlRange);
            return;
        }
        if (!document.getBody().isOrHasChild(endContainer)) {
            GWT.log("Invalid endContainer: " + htmlRange);
            return;
        }
        try {
            RangyRange range = RangyRange.create(document);
            range.setStart(startContainer, htmlRange.getStart().getOffset());
            range.setEnd(endContainer, htmlRange.getEnd().getOffset());
            selection.setSingleRange(range);
            area.rememberIESelection();
        } catch (Exception e) {
            // Failures while setting the Rangy range are logged, not rethrown.
            GWT.log("Exception in setSingleRange: " + e.getMessage(), e);
        }
    }

    @Override
    public void detach() {
        selection.detach();
    }

}
