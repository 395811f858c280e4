/*
 * Background color toolbar button for the rich text editor. When a color is picked, executeAction
 * enters an editor context, builds a formatting action over that context's formatting ranges with
 * a background color delegate, and hands editor, action and value to RteToolbarUtil.execute.
 */
package com.cydevia.alm.shared.rte.toolbar;

import com.cydevia.alm.shared.rt.actions.BackgroundColorDelegate;
import com.cydevia.alm.shared.rt.actions.GenericFormattingAction;
import com.cydevia.alm.shared.rt.actions.GenericFormattingActionImpl;
import com.cydevia.alm.shared.rt.toolbar.BackgroundColorButtonBase;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RteBackgroundColorButton extends BackgroundColorButtonBase<RteEventContext> {

	@NotNull
    private final RichTextEditor editor;
	
	public RteBackgroundColorButton(@NotNull RichTextEditor editor) {
	    super(editor.getUiContext());
        this.editor = editor;
    }

    @Override
    protected GenericFormattingAction<String> createAction(@NotNull RteEventContext context) {
        return new GenericFormattingActionImpl<>(context.getFormattingRanges(), 
                new BackgroundColorDelegate());
    }
    
    @Override
    protected void executeAction(@Nullable final String value) {
        editor.executeInContext(new RunnableInContext<RteEventContext>() {
            @Override
            public void run(@NotNull RteEventContext eventContext) {
                RteToolbarUtil.execute(editor, createAction(eventContext), value);
            }
        });
    }
}
