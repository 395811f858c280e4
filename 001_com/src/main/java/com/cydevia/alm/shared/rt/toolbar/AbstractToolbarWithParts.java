/*
 * Supplies the building blocks of a rich-text toolbar backed by a CommonModel: save, undo and redo
 * buttons, indent and outdent, ordered and unordered lists, and popup sub-toolbars for more
 * formatting, alignment and plain-text conversion. Subclasses call the add and create methods to
 * lay out their groups and must supply the save button. Save, undo and redo are registered as
 * self-updatable items and are also refreshed together, but only once all three have been added.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.dle.toolbar.FormattingToolbarButton;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.actions.list.PartListActionAdapter;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.formatting.ButtonFactory;
import com.cydevia.alm.shared.rt.toolbar.formatting.HasCallback;
import com.cydevia.alm.shared.rt.toolbar.formatting.ToolbarArrowButton;
import com.cydevia.alm.shared.rt.toolbar.impl.ListToolbarButton;
import com.cydevia.alm.shared.rt.toolbar.impl.RedoButton;
import com.cydevia.alm.shared.rt.toolbar.impl.UndoButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractToolbarWithParts<T> extends RichTextToolbarBase<T> {

    public static final String ID_INDENT = "cydevia-DLE-toolbar-indent-debug-id";
    public static final String ID_OUTDENT = "cydevia-DLE-toolbar-outdent-debug-id";
    public static final String ID_REMOVE_FORMATTING = "cydevia-DLE-toolbar-remove-formatting-debug-id";
    public static final String ID_CONVERT_TO_PLAIN_TEXT = "cydevia-DLE-toolbar-convert-to-plain-text-debug-id";
    public static final String ID_MORE_FORMATTING_ARROW = "cydevia-DLE-toolbar-more-formatting-arrow-debug-id";
    public static final String ID_MORE_REMOVE_FORMATTING_ARROW = "cydevia-DLE-toolbar-more-remove-formatting-arrow-debug-id";
    public static final String ID_ALIGNMENT = "cydevia-DLE-toolbar-alignment-debug-id";

    @NotNull
    private final CommonModel model;
    /**
     * Each is set only by addSave or addUndoRedo and stays null if the subclass never calls that
     * method.
     */
    private SelfUpdatableToolbarItem save;
    private SelfUpdatableToolbarItem undo;
    private SelfUpdatableToolbarItem redo;

    public AbstractToolbarWithParts(@NotNull CommonModel model) {
        super(model.getUiContext());
        this.model = model;
    }

    protected void addUndoRedo() {
        // Assigning and registering in one step puts each button in the self-updatable list and
        // also keeps it for updateSaveUndoRedoButtons.
        selfUpdatableItems.add(undo = new UndoButton(model, context));
        selfUpdatableItems.add(redo = new RedoButton(model, context));
        addGroupOfItems(undo, redo);
    }

    @Override
    public void updateSaveUndoRedoButtons() {
        // All three must exist. A toolbar built without save, or without undo and redo, skips this
        // refresh entirely instead of updating only some of them.
        if (save != null && undo != null && redo != null) {
            save.update();
            undo.update();
            redo.update();
        }
    }

    protected final void addSave() {
        selfUpdatableItems.add(save = createSaveButton());
        addGroupOfItems(save);
    }

    @NotNull
    protected abstract SelfUpdatableToolbarItem createSaveButton();

    @NotNull
    protected ToolbarArrowButton createFormattingArrowButton() {
        // Each arrow button gets its own factory instance, and every popup it builds uses this
        // toolbar's context and item list.
        return ButtonFactory.moreFormatting(model, new RichTextSubtoolbarFactoryImpl());
    }

    /**
     * Inner class, so each popup can reach the enclosing toolbar's context, items and addBorders.
     */
    public class RichTextSubtoolbarFactoryImpl implements RichTextSubtoolbarFactory {

        @NotNull
        @Override
        public SharedPopupPanel popup(@NotNull RichTextToolbarButton... buttons) {
            final SharedPopupPanel buttonPanel = context.create().composite().popupPanel();
            SharedPanel inner = context.create().composite().horizontalPanel().verticalAlignment().middle();
            inner
                    .setStylePrimaryName("cydevia-dle-ToolbarPanel")
                    .addStyleName("cydevia-dle-ToolbarPanel-popup");
            for (RichTextToolbarButton button : buttons) {
                inner.add(button.getUiProxy(context));
                // Each button is added to the toolbar's items as well as placed in the popup, so
                // the toolbar tracks it alongside its top-level buttons.
                items.add(button);
                addBorders(button);
                // Buttons that accept a callback are given one that hides this popup.
                if (button instanceof HasCallback) {
                    ((HasCallback) button).setCallback(new Runnable() {

                        @Override
                        public void run() {
                            buttonPanel.hide();
                        }
                    });
                }
            }
            buttonPanel.setContent(inner);
            return buttonPanel;
        }

    }

    @NotNull
    protected ToolbarArrowButton createAlignment() {
        return ButtonFactory.alignment(model, new RichTextSubtoolbarFactoryImpl());
    }

    @NotNull
    protected ToolbarArrowButton createConvertToPlainTextArrowButton() {
        return ButtonFactory.moreRemoveFormatting(model, new RichTextSubtoolbarFactoryImpl());
    }

    protected void addIndentOutdent() {
        addGroupOfItems(
                new FormattingToolbarButton(model, Shortcuts.outdent, "/cydevia/ria/images/dle/outdent.png", localization().getString("richtext.toolbar.outdent.tooltip"), ID_OUTDENT) {

                    @NotNull
                    @Override
                    protected FormattingAction createAction(@NotNull CommonEventContextWithParts c) {
                        // The action comes from the current selection's formatter factory. A
                        // multi-part selection therefore yields its composite factory's outdent,
                        // and a single-part selection yields what that part provides.
                        return c.getSelection().getFormatterFactory().outdent(c);
                    }
                }, new FormattingToolbarButton(model, Shortcuts.indent, "/cydevia/ria/images/dle/indent.png", localization().getString("richtext.toolbar.indent.tooltip"), ID_INDENT) {

                    @NotNull
                    @Override
                    protected FormattingAction createAction(@NotNull CommonEventContextWithParts c) {
                        return c.getSelection().getFormatterFactory().indent(c);
                    }
                }
        );
    }

    protected void addLists() {
        // Both list buttons share one adapter; the boolean picks ordered (true) or unordered
        // (false), matching the tooltip keys.
        PartListActionAdapter adapter = new PartListActionAdapter();
        ListToolbarButton insertOrderedList = new ListToolbarButton(model, adapter, localization().getString("richtext.toolbar.insertOrderedList.tooltip"), true);
        ListToolbarButton insertUnorderedList = new ListToolbarButton(model, adapter, localization().getString("richtext.toolbar.insertUnorderedList.tooltip"), false);
        addGroupOfItems(insertOrderedList, insertUnorderedList);
    }

}
