/*
 * Validation bar for an import preview that steps through invalid tables shown in an iframe.
 * setInvalidTableIds resets the cursor and shows or hides the bar; the previous and next buttons
 * call navigate, which wraps the cursor around the list and passes the id to scrollToElement. That
 * method finds the table in the iframe document, scrolls to it and moves the highlight from the
 * last visited table to the new one.
 */
package com.cydevia.alm.shared.dle;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.ui.shared.CollectionUtils;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JIFrame;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractImportPreviewWorkItemTablesValidationPanel extends AbstractWorkItemValidationPanel {

    /**
     * Ids of tables to visit in order; the panel is visible only while this list is non-empty.
     */
    @NotNull
    private List<String> invalidTableIds = new ArrayList<String>();private static final String CLASS_HIGHLIGHT_TABLE_END = "cydevia-dle-preview-highlightTable-end";
    private static final String CLASS_HIGHLIGHT_TABLE_START = "cydevia-dle-preview-highlightTable-start";

    protected @NotNull
    JIFrame iframe;
    /**
     * Cursor into invalidTableIds; -1 means nothing visited yet, so the first next lands on index
     * 0.
     */
    private int index = -1;
    /**
     * Last highlighted table, remembered so its classes can be removed before another table is
     * highlighted.
     */
    private Element previousElement;

    public AbstractImportPreviewWorkItemTablesValidationPanel(@NotNull UiContext context, @NotNull JIFrame iframe) {
        super(context);
        this.iframe = iframe;
    }

    @Override
    public void navigate(boolean previous, boolean fromPanel) {
        // Clicks on the bar body are ignored; only the previous and next buttons move the cursor.
        if (fromPanel){
            return;
        }
        index = previous ? index - 1 : index + 1;
        // Wraps both ways: with three ids, next from index 2 gives 3 and returns to 0, and
        // previous from 0 gives -1 and jumps to 2.
        if (index < 0) index = invalidTableIds.size() - 1;
        else if (index > invalidTableIds.size() - 1) index = 0;
        scrollToElement(invalidTableIds.get(index));
    }

    public void setInvalidTableIds(@NotNull List<String> invalidDocumentIds) {
        // An empty list replaces the ids, clears the old index and highlight, and hides the panel.
        this.invalidTableIds = invalidDocumentIds;
        if(!CollectionUtils.isEmpty(invalidDocumentIds)) {
            index = -1;
            previousElement = null;
            setVisible();
        } else {
            if (previousElement != null) {
                previousElement.removeClassName(CLASS_HIGHLIGHT_TABLE_START);
                previousElement.removeClassName(CLASS_HIGHLIGHT_TABLE_END);
            }
            index = -1;
            previousElement = null;
            setVisible();
        }
    }

    public void setIFrame(@NotNull JIFrame iframe) {
        this.iframe = iframe;
    }

    protected @NotNull Element scrollToElement(@NotNull String actualTableId) {
        if (previousElement != null) {
            previousElement.removeClassName(CLASS_HIGHLIGHT_TABLE_START);
            previousElement.removeClassName(CLASS_HIGHLIGHT_TABLE_END);
        }
        // The id is looked up in the iframe's content document, not in the host page.
        final Element element = iframe.getJDOM().getContentDocument().getElementById(actualTableId);
        JSUtil.scrollTo(iframe.getJDOM().getContentDocument(), element);
        previousElement = element;
        element.addClassName(CLASS_HIGHLIGHT_TABLE_START);
        // After 100 ms the start class is swapped for the end class, so the table first carries
        // the start style and then the end style.
        context.browserProxy().scheduleTimeout(100, new Runnable() {
            @Override
            public void run() {
                element.addClassName(CLASS_HIGHLIGHT_TABLE_END);
                element.removeClassName(CLASS_HIGHLIGHT_TABLE_START);
            }
        });
        return element;
    }

    @Override
    public void setVisible() {
        panel.setVisible(!CollectionUtils.isEmpty(invalidTableIds));
    }
}
