/*
 * Event context for the rich text editor. It layers a lazily fixed selection, a temporary
 * clipboard container and cached formatting ranges over a wrapped HtmlEventContext. The selection
 * is computed once in the constructor. setSelection marks it changed and drops the cached
 * formatting ranges so they are recomputed from the new range. The clipboard container is used in
 * the order create, select, dispose. The two overrides check the stored selection against the body
 * and write it into the page selection as a single range.
 */
package com.cydevia.alm.shared.rte;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouterWithTestStepsDelegate;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.AbstractCommonEventContextBase;
import com.cydevia.alm.shared.rt.RichTextRangesFixer;
import com.cydevia.alm.shared.rt.parts.impl.FormattingRangesFinder;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RteEventContext extends AbstractCommonEventContextBase<RteEventContext> {

    /**
     * Null until the first getSelection call fills it.
     */
    private HtmlRange selection;
    private HtmlElement clipboardContainer;
    /**
     * Cached result of getFormattingRanges; null means it must be recomputed.
     */
    private ReadOnlyStrictList<HtmlRange> lastFormattingRanges;

    public RteEventContext(@NotNull HtmlEventContext htmlEventContext) {
        super(htmlEventContext);
        // Called for its side effect, so the selection is fixed up once at construction rather
        // than on first use.
        getSelection();
    }

    @NotNull
    public HtmlRange getSelection() {
        if (selection == null) {
            // A null result from the fixer means the event offers no usable range.
            selection = new RichTextRangesFixer(this, htmlEventContext.getEvent()).getFixed();
            if (selection == null) {
                // if we are in senseless state, erase selection
                selection = HtmlRange.createForNodeContents(htmlEventContext.getBody());
                // Fallback: the body's whole contents, shrunk to content and then collapsed to a
                // single point. selectionFixed records that the selection was replaced.
                selection = selection.shrinkBoundariesToContent(true, true).collapse(true);
                selectionFixed = true;
            }
        }
        return selection;
    }

    public void setSelection(@NotNull HtmlRange selection) {
        // An invalid range is rejected before any field changes, so the old selection and cache
        // stay intact.
        if (!selection.isValid(htmlEventContext.getBody())) {
            throw new IllegalArgumentException("A new selection is not valid");
        }
        selectionChanged = true;
        this.selection = selection;
        // Formatting ranges are derived from the selection, so the cache is cleared here.
        this.lastFormattingRanges = null;
    }

    @Override
    protected boolean isValidSelection() {
        return selection.isValid(htmlEventContext.getBody());
    }

    @Override
    protected void propagateSelection() {
        htmlEventContext.getSelection().setSingleRange(selection);
    }

    @Override
    @NotNull
    public <T extends HtmlNode> HtmlNodeReference<T, RteEventContext> getNodeReference(@NotNull T node) {
        // The returned reference resolves through whichever context it is handed, unwrapping that
        // context's HtmlEventContext, rather than capturing this instance.
        final HtmlNodeReference<T, HtmlEventContext> reference = htmlEventContext.getNodeReference(node);
        return new HtmlNodeReference<T, RteEventContext>() {
            @Override
            @Nullable
            public T get(@NotNull RteEventContext context) {
                return reference.get(context.htmlEventContext);
            }
        };
    }

    @Nullable
    public HtmlElement createClipboardContainer() {
        // A second container is refused only on the client, where it logs and returns null.
        // Elsewhere the old container is simply replaced by a new one.
        if (clipboardContainer != null && GWT.isClient()) {
            GWT.log("clipboardTemporaryContainer != null");
            return null;
        }
        clipboardContainer = AbstractCommonEventContextBase.createClipboardContainer(getBody());
        // Chrome additionally gets a full-width style on the container.
        if (getUiContext().browserType().isChrome()) {
            clipboardContainer.setStyle("width:100%;");
        }
        return clipboardContainer;
    }

    /**
     * Requires createClipboardContainer first. The selection is initialized before the page
     * selection is redirected, so the original range stays stored in the field while the page
     * selection covers the container.
     */
    public void setSelectionToClipboardContainer() {
        if (clipboardContainer == null) {
            throw new IllegalStateException("clipboardTemporaryContainer == null");
        }
        getSelection(); // initialize selection
        htmlEventContext.getSelection().setSingleRange(HtmlRange.createForNodeContents(clipboardContainer));
        selectionChanged = true;
    }

    public void disposeClipboardContainer() {
        // Expects a container from createClipboardContainer; clearing the field lets a later call
        // create a fresh one.
        clipboardContainer.removeFromParent();
        clipboardContainer = null;
    }

    @NotNull
    public ReadOnlyStrictList<HtmlRange> getFormattingRanges() {
        // Computed lazily from the body's full range and the selection shrunk to content, then
        // reused until setSelection clears it.
        if (lastFormattingRanges == null) {
            HtmlRange boundaryRange = HtmlRange.createForNodeContents(getBody());
            HtmlRange realSelection = getSelection().shrinkBoundariesToContent(false, false);
            lastFormattingRanges = new ImmutableStrictList<HtmlRange>(FormattingRangesFinder.find(boundaryRange, realSelection));
        }
        return lastFormattingRanges;
    }

    @Nullable
    public HtmlElement findTestStepsTable() {
        // matches answers true for a test steps table among the first 20 nodes checked, and true
        // for every node from the 21st on. For example, with a table as the 5th node it matches
        // there; with none among the first 20, the 21st node is accepted as the candidate whatever
        // it is.
        HtmlNode candidateTable = getBody().findDescendant(new ModelNodeSelector<HtmlNode>() {

            private int checkedNodes;

            @Override
            public boolean matches(@NotNull HtmlNode node) {
                checkedNodes++;
                if (checkedNodes <= 20 && !isTestStepsTable(node)) {
                    return false;
                }
                // don't process all nodes, 20 nodes should be enough for test steps table
                return true;
            }
        });
        // This re-check is needed because the selector also accepts non-table nodes past the 20th
        // check.
        if (candidateTable != null && isTestStepsTable(candidateTable)) {
            return candidateTable.asElement();
        } else {
            return null;
        }
    }

    /**
     * Delegates to the table selector defined by the work item layouter.
     */
    private boolean isTestStepsTable(@NotNull HtmlNode node) {
        return WorkItemLayouterWithTestStepsDelegate.TESTSTEPS_TABLE_SELECTOR.matches(node);
    }
}
