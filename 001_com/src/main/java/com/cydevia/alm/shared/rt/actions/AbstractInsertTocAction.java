/*
 * Inserts a table-of-contents part into a rich-text document as one command on the model's command
 * stack. execute runs a focused callback in the model's context, and if the document already has a
 * TOC it only shows a localized alert. Otherwise the command creates the TOC before the selected
 * part, or as the first part when none is selected. It then lets the configurePart hook fill the
 * TOC, reports the new part to the transaction and puts the caret at the TOC's end. The two nested
 * subclasses supply that hook for their editor models.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.AbstractRichTextPageLayout;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitable;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.CommonTocPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.DleTocPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.RpeTocPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.TocContext;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.TocTree;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.RichTextSelectionInsidePart;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractInsertTocAction<T extends CommonEventContextWithParts> implements FormattingAction {

    /**
     * DLE variant: it fills the new TOC from a tree built by visiting every part of the document.
     */
    public static class DleInsertTocAction extends AbstractInsertTocAction<DleEventContext> {
        public DleInsertTocAction(@NotNull CommonModel<DleEventContext> model) {
            super(model);
        }

        /**
         * The cast fails unless the model passed to the constructor is a DleModel.
         */
        @NotNull
        protected DleModel getModel() {
            return (DleModel) model;
        }

        @Override
        protected void configurePart(@NotNull final CommonEventContextWithParts context, @NotNull CommonTocPart tocPart) {
            // The TOC context combines the UI localization with the model's document properties
            // sidebar. TocTree.createTree receives it together with a visitable that walks all
            // parts of the current event context.
            final TocContext tocContext = new DleTocPart.ClientDleTocContext(context.getUiContext().localization(), getModel().getSidebarModel().getDocumentPropertiesSidebar());
            ((DleTocPart) tocPart).update(
                context.getUiContext(),
                getModel().getDocumentReference(),
                TocTree.createTree(new PartVisitable() {

                    @Override
                    public void visit(@NotNull PartVisitor visitor) {
                        context.visitAllParts(visitor);
                    }
                }, tocContext));
        }

    }

    /**
     * RPE variant: it only switches the new TOC part to its edit-mode rendering for the UI
     * context.
     */
    public static class RpeInsertTocAction extends AbstractInsertTocAction<RpeEventContext> {
        public RpeInsertTocAction(@NotNull CommonModel<RpeEventContext> model) {
            super(model);
        }

        @Override
        protected void configurePart(@NotNull CommonEventContextWithParts context, @NotNull CommonTocPart tocPart) {
            ((RpeTocPart) tocPart).updateInEditMode(context.getUiContext());
        }
    }

    @NotNull
    protected final CommonModel<T> model;

    public AbstractInsertTocAction(@NotNull CommonModel<T> model) {
        this.model = model;
    }

    /**
     * Always enabled and never shown as toggled, and execute ignores its toggled argument.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    @Override
    public void execute(boolean toggled) {
        model.executeInContext().withFocus(new RunnableInContext<T>() {

            @Override
            public void run(@NotNull final CommonEventContextWithParts context) {
                // This check runs before any command is created, so an existing TOC produces just
                // an alert and leaves the command stack unchanged.
                boolean isTocExists = CommonTocPart.isTocExists(context);
                if (isTocExists) {
                    context.getUiContext().browserProxy().alert(context.getUiContext().localization().getString("richtext.tocExist"));
                } else {
                    model.getCommandStack().executeCommand(new CommonCommand() {

                        @Override
                        public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                            // There is nothing to validate up front, so the command always goes on
                            // to execute.
                            return true;
                        }

                        @Override
                        public void execute(@NotNull CommonCommandTransaction transaction) {
                            // Uses the transaction's own event context, which shadows the one from
                            // the focused callback.
                            CommonEventContextWithParts context = transaction.getEventContext();
                            CommonRichTextPart referencePart = null;
                            CommonSelectionWithParts selection = context.getSelection();
                            // The reference part is the caret's part when the selection is inside
                            // an editable part, or the start part of a multi-part selection; any
                            // other selection leaves it null.
                            if (selection instanceof SelectionInsideEditablePart) {
                                referencePart = ((RichTextSelectionInsidePart) selection).getPart();
                            } else if (selection instanceof SelectionOfParts) {
                                referencePart = ((SelectionOfParts) selection).getStartPart();
                            }

                            CommonTocPart tocPart;

                            AbstractRichTextPageLayout parts = context.getParts();
                            // With no reference part the TOC becomes the first part of the layout.
                            // Otherwise it goes directly before the reference part, so a caret in
                            // the third part yields a TOC between the second and third parts.
                            if (referencePart == null) {
                                tocPart = parts.createFirst(null).toc();
                            } else {
                                tocPart = parts.createBefore(referencePart).toc();
                            }
                            // The hook runs before partCreated, so the part is already filled in
                            // when the transaction is told about it.
                            configurePart(context, tocPart);
                            transaction.partCreated(tocPart);
                            context.setHtmlRange(HtmlRange.endOf(tocPart.getElement()).collapsed());
                        }
                    });
                }
            }
        });
    }

    /**
     * Hook run inside the command right after the TOC part is created; the base implementation
     * leaves the part as the layout created it.
     */
    protected void configurePart(@NotNull CommonEventContextWithParts context, @NotNull CommonTocPart tocPart) {
        // doing nothing
    }

    /**
     * Returns null because the command places the caret itself through context.setHtmlRange.
     */
    @Override
    @Nullable
    public HtmlRange getRangeForSelection() {
        return null;
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForChange() {
        // Reports no parts for change, since the command registers the created part itself through
        // partCreated.
        return ImmutableStrictList.EMPTY;
    }

}
