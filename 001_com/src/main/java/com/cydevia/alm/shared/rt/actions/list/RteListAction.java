/*
 * Runs list formatting on a plain HTML body and range rather than on parts. It supplies the Rte
 * case objects, and the base class picks the current one. executeOl and executeUl run that case
 * after checking that the action is enabled.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;

import org.jetbrains.annotations.NotNull;

public class RteListAction extends AbstractListAction {

    private HtmlElement body;

    private HtmlRange selectionRange;

    public RteListAction(@NotNull HtmlElement body, @NotNull HtmlRange selectionRange) {
        this.body = body;
        this.selectionRange = selectionRange;
    }

    @Override
    protected HtmlRange getSelectionRange() {
        return this.selectionRange;
    }

    @Override
    protected Boolean isEnabledImpl() {
        // Enablement depends only on ListUtils accepting the selection range.
        return ListUtils.isSupportedSelection(this.selectionRange);
    }

    @Override
    public ListCase getOnlyUlCase() {
        return new RteOnlyUlCase(this.selectionRange);
    }

    @Override
    public ListCase getNotOnlyXlCase() {
        // Only this case also receives the whole body contents as a range, alongside the
        // selection.
        return new RteNotOnlyXlCase(this.selectionRange, HtmlRange.createForNodeContents(this.body));
    }

    @Override
    public ListCase getOnlyOlCase() {
        return new RteOnlyOlCase(this.selectionRange);
    }

    @Override
    public ListCase getMixedXlCase() {
        return new RteMixedXlCase(this.selectionRange);
    }

    public void executeOl() {
        // Executing while disabled throws IllegalStateException instead of changing the document.
        if (!isEnabled()) {
            throw new IllegalStateException("Disabled action should not be executed.");
        }
        ((RteListCase) getCurrentCase()).executeOl();
    }

    public void executeUl() {
        if (!isEnabled()) {
            throw new IllegalStateException("Disabled action should not be executed.");
        }

        // to decide what list case to use
        ((RteListCase) getCurrentCase()).executeUl();
    }
}
