/*
 * Font size combo for the rich text editor toolbar. update builds a font size formatting action
 * from the context's ranges for the base combo to show; select applies the chosen size through
 * executeImpl, which enters an editor context, rebuilds the action there and passes it with the
 * value to RteToolbarUtil.execute.
 */
package com.cydevia.alm.shared.rte.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.actions.FontSizeAction;
import com.cydevia.alm.shared.rt.actions.GenericFormattingAction;
import com.cydevia.alm.shared.rt.actions.GenericFormattingActionImpl;
import com.cydevia.alm.shared.rt.toolbar.AbstractFontSizeToolbarCombo;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarItem;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RteFontSizeToolbarCombo extends AbstractFontSizeToolbarCombo implements RichTextToolbarItem<RteEventContext> {
    
    @NotNull
    private final RichTextEditor editor;

    public RteFontSizeToolbarCombo(@NotNull RichTextEditor editor) {
        this.editor = editor;
    }

    @NotNull
    private GenericFormattingAction<Integer> createAction(@NotNull RteEventContext eventContext) {
        return new GenericFormattingActionImpl<>(eventContext.getFormattingRanges(), 
                new FontSizeAction.FontSizeDelegate());
    }

    @Override
    public void update(@NotNull RteEventContext eventContext) {
        update(createAction(eventContext));
    }
    
    @Override
    protected void select(@Nullable final Integer value) {
        // The UI context supplies both the browser type check and the timeout scheduler used
        // below.
        final UiContext uiContext = editor.getUiContext();
        if (uiContext.browserType().isChrome()) {
            editor.focus();
            // In Chrome the value is applied after a 1 ms timeout, once the editor has been focused
            uiContext.browserProxy().scheduleTimeout(1, new Runnable() {
                @Override
                public void run() {
                    executeImpl(value);
                }
            });
        } else {
            // Other browsers apply the size at once, without focusing the editor first.
            executeImpl(value);
        }
    }

    private void executeImpl(@Nullable final Integer value) {
        // The action is built inside the context rather than at select time, so on the Chrome path
        // it uses the ranges as they are when the timeout fires, after focus.
        editor.executeInContext(new RunnableInContext<RteEventContext>() {
            @Override
            public void run(@NotNull RteEventContext eventContext) {
                RteToolbarUtil.execute(editor, createAction(eventContext), value);
            }
        });
    }
}
