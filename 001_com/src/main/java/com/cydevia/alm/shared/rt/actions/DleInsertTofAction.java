/*
 * Lets the user pick a caption sequence in a dialog, then inserts a table-of-figures part for that
 * sequence in front of the part holding the selection. execute builds a fresh dialog each time,
 * with a combo filled from the content model's caption manager, sorted by label and preselected
 * with the last used sequence. The Insert button calls handleOk, which runs one command on the
 * model's command stack. The dialog and combo fields carry the user's choice from the dialog into
 * that command.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.CaptionManager;
import com.cydevia.alm.shared.dle.DleContentModel;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.tof.DleTofPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;

import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleInsertTofAction implements FormattingAction {

    public static final String TABLE_OF_FIGURES_DIALOG = "TableOfFiguresDialog";

    public static final String TABLE_OF_FIGURES_DIALOG_INSERT_BUTTON = "TableOfFiguresDialogInsertButton";

    public static final String TABLE_OF_FIGURES_DIALOG_SEQUENCE_COMBO_ID = "cydevia-dle-insert-tof-combo-id";

    @NotNull
    private final CommonModel model;

    /**
     * Replaced on every execute call; it must be assigned before createButtons adds buttons to it.
     */
    private SharedDialog dialog;

    /**
     * Set by createCombo and read later by the insert command, which takes the label of its
     * selected item.
     */
    private SharedCombo<SharedItem> combo;

    @NotNull
    private UiContext context;

    public DleInsertTofAction(@NotNull CommonModel model, @NotNull UiContext context) {
        super();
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
        // A new dialog is built on each call, so the combo lists the caption sequences as they are
        // now; the toggled flag is not used.
        createDialog();
        dialog.show(model.getUiProxy(model.getUiContext()));
    }

    /**
     * The combo is built while the panel is filled, before the panel becomes the dialog's content.
     * Buttons are added last, once the dialog field is set.
     */
    private void createDialog() {

        SharedLocalization localization = context.localization();
        final SharedPanel numberPanel = context.create().composite().horizontalPanel();
        numberPanel.add(
                context.create().simple().label(localization.getString("dialog.insertTableOfFigures.label.captionLabel") + localization.getString("definition.colon")));
        numberPanel.add(createCombo());
        // @formatter:off
        dialog = context.create().composite().dialog()
            .setResizeable(false)
            .title(localization.getString("dialog.insertTableOfFigures.title"))
            .setWidth(300)
            .setContent(numberPanel)
            .ensureDebugId(TABLE_OF_FIGURES_DIALOG);
        // @formatter:on

        createButtons();
    }

    @NotNull
    private SharedCombo<SharedItem> createCombo() {

        // Assumes the model's content model is a DleContentModel; any other type fails this cast
        // with a ClassCastException.
        CaptionManager manager = ((DleContentModel) model.getContentModel()).getCaptionManager();

        combo = (SharedCombo) context.create().input().combo().setStyleProperty("margin", "2px").setWidth(104);

        combo.ensureDebugId(TABLE_OF_FIGURES_DIALOG_SEQUENCE_COMBO_ID);
        combo.emptySelectionIsProhibited();
        StrictListImpl<SharedItem> sequences = new StrictListImpl<SharedItem>(manager.getSequences());
        // Orders sequences by label, ignoring case: labels "b", "A", "c" come out as "A", "b",
        // "c". Collections.sort is stable, so equal labels keep their relative order.
        Collections.sort(sequences.asList(), new Comparator<SharedItem>() {
            @Override
            public int compare(SharedItem o1, SharedItem o2) {
                return o1.getLabel().compareToIgnoreCase(o2.getLabel());
            }
        });
        combo.setItems(sequences.toImmutable());
        // Runs after setItems, because it searches the combo's own items for a match.
        selectLastUsedSequence(manager);

        return combo;
    }

    /**
     * Selects the first item whose label equals the caption manager's last used name, as compared
     * by StringUtils.areEqual. With no last used name or no match, the selection is left as
     * setItems made it.
     */
    private void selectLastUsedSequence(@NotNull CaptionManager captionManager) {
        String lastUsed = captionManager.getLastUsed();
        if (lastUsed != null) {
            for (SharedItem sequence : combo.getItems()) {
                if (StringUtils.areEqual(sequence.getLabel(), lastUsed)) {
                    combo.select(sequence);
                    break;
                }
            }
        }
    }

    private void createButtons() {
        // Only the Insert button gets a click handler, and that handler calls handleOk.
        SharedButton button = dialog.addButton(context.localization().getString("dialog.insertTableOfFigures.button.insert"), true)
                .ensureDebugId(TABLE_OF_FIGURES_DIALOG_INSERT_BUTTON);
        button.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                handleOk();
            }

        });
        // Cancel gets no handler here, so it inserts nothing.
        dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    /**
     * Returns focus to the editing area before running the command. The combo's selected label is
     * read when the command executes, not when the button is clicked.
     */
    protected void handleOk() {
        model.getContentModel().setFocusToArea();
        model.getCommandStack().executeCommand(new CommonCommand<CommonEventContextWithParts>() {

            DleTofPart tableOfFiguresPart;

            @Override
            public boolean prepare(@NotNull CommonPrepareCommandTransaction<CommonEventContextWithParts> transaction) {
                // No precondition is checked, so preparation always succeeds.
                return true;
            }

            @Override
            public void execute(@NotNull CommonCommandTransaction<CommonEventContextWithParts> transaction) {
                CommonEventContextWithParts context = transaction.getEventContext();
                CommonSelectionWithParts selection = context.getSelection();
                // Requires the selection to be a SelectionInsideEditablePart; the new part goes
                // before the part that holds it. The local context shadows the field, so the
                // UiContext comes from DleInsertTofAction.this.
                tableOfFiguresPart = context.getParts().createBefore(((SelectionInsideEditablePart) selection).getPart())
                        .tofPart(ObjectUtils.notNull(combo.getSelectedItem()).getLabel(), DleInsertTofAction.this.context);
                transaction.partCreated(tableOfFiguresPart);
                // The part is registered with the transaction first; then the cursor moves to the
                // next suitable place relative to it.
                context.setCursorOnNextAppropriatePlace(transaction, null, tableOfFiguresPart);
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
