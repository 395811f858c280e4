/*
 * Base toolbar button that removes formatting from the selected parts. update enables it according
 * to the selection type. execute runs a step with focus that collects the allowed parts of the
 * selection and pushes the command from createCommand onto the model's command stack. A part is
 * allowed when it is editable and is a WorkItemPart or NormalPart. Selections of 200 or more
 * parts, by approximate count, are left alone both when enabling and when collecting.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.NormalPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarButton;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RemoveFormattingToolbarButton extends RichTextToolbarButton<CommonEventContextWithParts> {

    /**
     * Supplies both the execution context and the command stack.
     */
    @NotNull
    private final CommonModel model;

    public RemoveFormattingToolbarButton(
            @NotNull CommonModel model,
            @Nullable String iconUrl,
            @Nullable String tooltip,
            @Nullable String debugId) {
        super(iconUrl, tooltip, debugId);
        this.model = model;
    }

    @Override
    public void update(@NotNull CommonEventContextWithParts eventContext) {
        CommonSelectionWithParts selection = eventContext.getSelection();
        if (selection instanceof SelectionOfParts) {
            SelectionOfParts selectionOfParts = (SelectionOfParts) selection;
            if (selectionOfParts.isOnlyOne()) {
                // With a single selected part, the button is enabled only if that part is allowed.
                setEnabled(isAllowedPart(selectionOfParts.getStartPart()));
            } else {
                // With several parts only the approximate count is checked, e.g. 199 enables and
                // 200 disables; the parts themselves are not checked, so executing may find no
                // allowed part and do nothing.
                setEnabled(selectionOfParts.getAproximatePartCount() < 200);
            }
        } else if (selection instanceof SelectionInsideEditablePart) {
            setEnabled(isAllowedPart(((SelectionInsideEditablePart) selection).getPart()));
        } else {
            // Any other selection type disables the button.
            setEnabled(false);
        }
    }

    private static boolean isAllowedPart(@NotNull CommonRichTextPart part) {
        return part.isEditable() && (part instanceof WorkItemPart || part instanceof NormalPart);
    }

    @Override
    protected void execute() {
        // Runs through the model with focus and reads the selection from the context passed to
        // run, not from the one seen by the last update.
        model.executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>() {
            @Override
            public void run(@NotNull CommonEventContextWithParts eventContext) {
                executeImpl(eventContext);
            }
        });
    }

    private void executeImpl(@NotNull CommonEventContextWithParts eventContext) {
        final ImmutableStrictList<EditablePart> parts = getParts(eventContext.getSelection());
        // An empty list means no command is created and nothing is pushed onto the command stack.
        if (!parts.isEmpty()) {
            model.getCommandStack().executeCommand(createCommand(parts, eventContext));
        }
    }

    @NotNull
    protected abstract CommonCommand createCommand(@NotNull ImmutableStrictList<EditablePart> parts, CommonEventContextWithParts eventContext);

    @NotNull
    private static ImmutableStrictList<EditablePart> getParts(@NotNull CommonSelectionWithParts selection) {
        // The list stays empty for other selection types, for selections at or above the 200-part
        // cap, and when no part is allowed.
        final StrictListImpl<EditablePart> parts = new StrictListImpl<EditablePart>();
        if (selection instanceof SelectionOfParts) {
            final SelectionOfParts selectionOfParts = (SelectionOfParts) selection;
            if (selectionOfParts.getAproximatePartCount() < 200) {
                selectionOfParts.visitSelectedParts(new PartVisitor<CommonRichTextPart>() {
                    @Override
                    public boolean visit(@NotNull CommonRichTextPart part) {
                        if (isAllowedPart(part)) {
                            // The cast relies on every allowed part being an EditablePart.
                            parts.add((EditablePart) part);
                        }
                        // Returns true for every part, whether or not it was added.
                        return true;
                    }
                });
            }
        } else if (selection instanceof SelectionInsideEditablePart) {
            EditablePart part = ((SelectionInsideEditablePart) selection).getPart();
            if (isAllowedPart(part)) {
                parts.add(part);
            }
        }
        return parts.toImmutable();
    }

}
