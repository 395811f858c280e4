/*
 * Inserts a wiki block part next to the part holding the selection, using source text the user
 * enters in a dialog. execute captures a reference to the selected part's element while the editor
 * has focus, then opens the dialog. Confirming the dialog passes its text to handleOk. handleOk
 * runs one command that resolves that reference again inside the command's own event context. It
 * creates the wiki block before or after that part depending on the cursor, sets the block's
 * source and moves the cursor.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.CommonInContextExecutor;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.WikiBlockDialog;
import com.cydevia.alm.shared.rt.parts.impl.readonly.WikiBlockPart;
import com.cydevia.alm.shared.rt.selection.RichTextSelectionInsidePart;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleInsertWikiBlockAction implements FormattingAction {

    @NotNull
    private final DleModel model;
    /**
     * Written by execute and read by the command's prepare, so it must outlive the time the dialog
     * is open.
     */
    private HtmlNodeReference<HtmlElement, CommonEventContextWithParts> partElementReference;
    @NotNull
    private UiContext context;

    public DleInsertWikiBlockAction(@NotNull DleModel model, @NotNull UiContext context) {
        this.model = model;
        this.context = context;
    }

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
        executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>() {
            @Override
            public void run(@NotNull CommonEventContextWithParts context) {
                // Assumes the selection lies inside a single part; any other selection type fails
                // this cast.
                CommonRichTextPart part = ((RichTextSelectionInsidePart) (context.getSelection())).getPart();
                // Keeps a node reference rather than the part object, so the part is looked up
                // again in the context the command later runs in.
                partElementReference = context.getNodeReference(part.getElement());
                openDialog();
            }
        });
    }

    private CommonInContextExecutor executeInContext() {
        return model.executeInContext();
    }

    protected void openDialog() {
        final WikiBlockDialog dialog = new WikiBlockDialog(context);
        // The runnable runs when the dialog is confirmed and hands the dialog's text to handleOk.
        dialog.show(model.getContentModel().getArea(), new Runnable() {
            @Override
            public void run() {
                handleOk(dialog.getAreaValue());
            }
        });
    }

    protected void handleOk(@NotNull final String value) {
        model.getContentModel().setFocusToArea();
        model.getCommandStack().executeCommand(new CommonCommand() {

            private CommonRichTextPart selectedPart;

            @Override
            public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                // Resolves the saved element in this transaction's context. If no part matches it
                // any more, prepare returns false rather than leaving selectedPart null for
                // execute.
                HtmlElement partElement = partElementReference.get(transaction.getEventContext());
                selectedPart = transaction.getEventContext().getParts().getPartFor(partElement);

                if (selectedPart == null) {
                    return false;
                }
                return true;
            }

            @Override
            public void execute(@NotNull CommonCommandTransaction transaction) {
                CommonEventContextWithParts context = transaction.getEventContext();
                WikiBlockPart createdPart;
                // In an editable part with the cursor at its start, the block goes before the
                // part; otherwise it goes after. A part that is not editable always gets the block
                // after it.
                if (selectedPart instanceof EditablePart) {
                    EditablePart editablePart = ((EditablePart) selectedPart);
                    if (editablePart.getSelectionHelper().isCursor(context).atStart()) {
                        createdPart = context.getParts().createBefore(editablePart).wikiBlock(context.getUiContext());
                    } else {
                        createdPart = context.getParts().createAfter(editablePart).wikiBlock(context.getUiContext());
                    }
                } else {
                    createdPart = context.getParts().createAfter(selectedPart).wikiBlock(context.getUiContext());
                }

                // The part is registered with the transaction before its source is set from the
                // dialog text and before the cursor is moved.
                transaction.partCreated(createdPart);
                createdPart.setSource(value, DleInsertWikiBlockAction.this.context);
                context.setCursorOnNextAppropriatePlace(transaction, null, createdPart);
            }

        });
    }

    /**
     * No selection range and no parts to change are reported.
     */
    @Override
    @Nullable
    public HtmlRange getRangeForSelection() {
        return null;
    }

    @NotNull
    @Override
    public ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForChange() {
        return ImmutableStrictList.EMPTY;
    }

}
