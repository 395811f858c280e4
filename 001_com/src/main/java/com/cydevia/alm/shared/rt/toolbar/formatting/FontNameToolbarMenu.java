/*
 * Font-name drop-down that connects AbstractFontNameToolbarMenu to a parts-based model. A new
 * font-name action is built from the current selection for each update and each execution, so the
 * menu follows the selection. Choosing a value runs that action through
 * GenericFormattingPartCommand while focus is in the editor. Shortcuts font1 to font9 choose the
 * fonts at indexes 0 to 8.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.GenericFormattingAction;
import com.cydevia.alm.shared.rt.actions.GenericFormattingPartCommand;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.AbstractFontNameToolbarMenu;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarItem;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public class FontNameToolbarMenu extends AbstractFontNameToolbarMenu implements RichTextToolbarItem<CommonEventContextWithParts> {
    /**
     * Supplies the event context and is passed to GenericFormattingPartCommand when a value is
     * applied.
     */
    private final CommonModel model;

    public FontNameToolbarMenu(@NotNull final CommonModel model) {
        this.model = model;
    }

    private GenericFormattingAction<String> createAction(@NotNull final CommonEventContextWithParts eventContext) {
        return eventContext.getSelection().getFormatterFactory().fontName(eventContext);
    }

    @Override
    public void update(@NotNull CommonEventContextWithParts eventContext) {
        update(createAction(eventContext));
    }

    /**
     * The action is rebuilt inside the runnable from the context current at that moment, not taken
     * from the last update.
     */
    @Override
    protected void execute(@NotNull final String value) {
        model.executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>() {
            @Override
            public void run(@NotNull final CommonEventContextWithParts context) {
                GenericFormattingPartCommand.execute(model, createAction(context), value);
            }
        });
    }

    /**
     * Shortcuts are tested in order, and the first match is consumed by returning true even when
     * its index has no font. For example, font9 with 5 fonts gives index 8, which is not below 5,
     * so no font changes but the default is still prevented.
     */
    @Override
    public boolean handleShortcut(@NotNull final SharedEvent event) {
        if (Shortcuts.font1.is(event)) {
            setFont(event, 0);
            return true;
        }
        if (Shortcuts.font2.is(event)) {
            setFont(event, 1);
            return true;
        }
        if (Shortcuts.font3.is(event)) {
            setFont(event, 2);
            return true;
        }
        if (Shortcuts.font4.is(event)) {
            setFont(event, 3);
            return true;
        }
        if (Shortcuts.font5.is(event)) {
            setFont(event, 4);
            return true;
        }
        if (Shortcuts.font6.is(event)) {
            setFont(event, 5);
            return true;
        }
        if (Shortcuts.font7.is(event)) {
            setFont(event, 6);
            return true;
        }
        if (Shortcuts.font8.is(event)) {
            setFont(event, 7);
            return true;
        }
        if (Shortcuts.font9.is(event)) {
            setFont(event, 8);
            return true;
        }
        return false;
    }

    /**
     * preventDefault runs before the bounds check, so an out-of-range shortcut is still swallowed.
     * Only an index below getNumberOfFonts reaches executeSetFont.
     */
    private void setFont(@NotNull final SharedEvent event, final int index) {
        event.preventDefault();
        if (index < getNumberOfFonts()) {
            executeSetFont(index);
        }
    }
}
