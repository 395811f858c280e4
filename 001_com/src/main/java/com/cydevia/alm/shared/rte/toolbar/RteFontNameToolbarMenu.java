/*
 * Font name menu for the rich text editor toolbar. update rebuilds a font name formatting action
 * from the current context's ranges so the base menu can reflect it; execute does the same inside
 * an editor context and applies the chosen name through RteToolbarUtil. handleShortcut maps the
 * nine font shortcuts to font positions 0 to 8 and applies one through setFont.
 */
package com.cydevia.alm.shared.rte.toolbar;

import com.cydevia.alm.shared.rt.actions.FontNameDelegate;
import com.cydevia.alm.shared.rt.actions.GenericFormattingAction;
import com.cydevia.alm.shared.rt.actions.GenericFormattingActionImpl;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.toolbar.AbstractFontNameToolbarMenu;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarItem;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RteFontNameToolbarMenu extends AbstractFontNameToolbarMenu implements RichTextToolbarItem<RteEventContext> {

    private RichTextEditor editor;

    public RteFontNameToolbarMenu(@NotNull RichTextEditor editor) {
        this.editor = editor;
    }

    /**
     * Shared by update and execute, so both work with the same kind of action built on the given
     * context's formatting ranges.
     */
    private GenericFormattingAction<String> createAction(@NotNull RteEventContext eventContext) {
        return new GenericFormattingActionImpl<>(eventContext.getFormattingRanges(),
                new FontNameDelegate());
    }
    
    @Override
    public void update(@NotNull RteEventContext eventContext) {
        update(createAction(eventContext));
    }
    
    @Override
    protected void execute(@Nullable final String value) {
        editor.executeInContext(new RunnableInContext<RteEventContext>() {
            @Override
            public void run(@NotNull RteEventContext eventContext) {
                RteToolbarUtil.execute(editor, createAction(eventContext), value);
            }
        });
    }

    @Override
    public boolean handleShortcut(@NotNull SharedEvent event) {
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

    private void setFont(@NotNull SharedEvent event, int index) {
        // The default is prevented before the bounds check. For example, with 5 fonts, font7 gives
        // index 6: the browser default is still blocked, but 6 < 5 fails, so no font is set.
        event.preventDefault();
        if (index < getNumberOfFonts()) {
            executeSetFont(index);
        }
    }
}
