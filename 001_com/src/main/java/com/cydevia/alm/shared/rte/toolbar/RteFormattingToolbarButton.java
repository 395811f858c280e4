/*
 * Base for on/off formatting buttons in the rich text editor toolbar; subclasses supply
 * createAction. update builds an action from the current context and copies its enabled and
 * toggled state onto the button. execute enters an editor context, flips the toggled value, runs
 * the action with that value as one undo stack command and then stores the new toggle state.
 */
package com.cydevia.alm.shared.rte.toolbar;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.events.Shortcut;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarToggleButton;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RteFormattingToolbarButton extends RichTextToolbarToggleButton<RteEventContext> {
 
    @NotNull
    private final RichTextEditor editor;

    public RteFormattingToolbarButton(@NotNull RichTextEditor editor, @Nullable Shortcut shortcut,
            @NotNull String imageUrl, @Nullable String tooltip) {
        // Without a debug id, the button goes through the fuller constructor with null.
        this(editor, shortcut, imageUrl, tooltip, null);
    }

    public RteFormattingToolbarButton(@NotNull RichTextEditor editor, @Nullable Shortcut shortcut,
            @NotNull String imageUrl, @Nullable String tooltip, @Nullable String debugId) {
        super(imageUrl, tooltip, debugId);
        this.editor = editor;
        setShortcut(shortcut);
    }

    @Override
    public void update(@NotNull RteEventContext eventContext) {
        FormattingAction action = createAction(eventContext);
        setEnabled(action.isEnabled());
        setToggled(action.isToggled());
    }

    @Override
    protected void execute() {
        editor.executeInContext(new RunnableInContext<RteEventContext>() {
            @Override
            public void run(@NotNull RteEventContext eventContext) {
                executeImpl(eventContext);
            }
        });
    }

    private void executeImpl(@NotNull RteEventContext eventContext) {
        final FormattingAction action = createAction(eventContext);

        // The new value is read from the button before the command runs: a button that is off
        // applies true and ends toggled on, one that is on applies false.
        final boolean newValue = !isToggled();
        editor.getUndoStack().execute(new RteCommand() {
            @Override
            @Nullable
            public HtmlRange execute() {
                action.execute(newValue);
                // The range the action reports goes back to the undo stack as the command's
                // result.
                return action.getRangeForSelection();
            }
        });
        setToggled(newValue);
    }
    
    @NotNull
    protected abstract FormattingAction createAction(@NotNull RteEventContext eventContext);
}
