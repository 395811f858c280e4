/*
 * Provides a toolbar toggle button that applies a formatting action as a command on the model's
 * command stack. Each update builds an action from the current event context only to read its
 * enabled and toggled state. A click runs a command inside the model's focused context. The
 * command's prepare step builds a fresh action and registers the parts it will change or remove.
 * Its execute step applies the inverted toggle state, reports created parts, moves the selection
 * and flips the button.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.AdvancedFormattingAction;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.events.Shortcut;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarToggleButton;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FormattingToolbarButton extends RichTextToolbarToggleButton<CommonEventContextWithParts> {
    
    /**
     * Stores the action in prepare and reads it in execute, so prepare has to run first on the
     * same instance.
     */
    private final class DleCommandImpl implements CommonCommand {
        
        private FormattingAction action;
        
        @Override
        public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
            // Builds the action from the transaction's context rather than reusing one from
            // update, so it matches the state when the command runs.
            action = FormattingToolbarButton.this.createAction(transaction.getEventContext());
            for (CommonRichTextPart richTextPart : action.getPartsForChange()) {
                transaction.partForChange(richTextPart);
            }
            // Only advanced actions declare parts for removal, and both branches return true, so
            // prepare never declines the command.
            if (action instanceof AdvancedFormattingAction) {
                for (CommonRichTextPart richTextPart : ((AdvancedFormattingAction)action).getPartsForRemove(transaction.getEventContext())) {
                    transaction.partForRemove(richTextPart);
                }
                return true;
            }
            return true;
        }
        
        @Override
        public void execute(@NotNull CommonCommandTransaction transaction) {
            // Inverts the button's current state: for example, a button that is off calls
            // action.execute(true), and setToggled(true) follows at the end.
            boolean newValue = !isToggled();
            action.execute(newValue);
            if (action instanceof AdvancedFormattingAction) {
                for (CommonRichTextPart richTextPart : ((AdvancedFormattingAction)action).getCreatedParts(transaction.getEventContext())) {
                    transaction.partCreated(richTextPart);
                }
            }
            HtmlRange rangeForSelection = action.getRangeForSelection();
            // Moves the selection only when the action supplies a range; otherwise the current
            // selection stays.
            if (rangeForSelection != null) {
                transaction.getEventContext().setHtmlRange(rangeForSelection);
            }
            // Set after the action has run, so the button shows the state the action just applied.
            setToggled(newValue);
        }
    }
    
    private final CommonModel model;

    public FormattingToolbarButton(@NotNull CommonModel model, @NotNull String imageUrl, @Nullable String tooltip) {
        this(model, imageUrl, tooltip, null);
    }

    public FormattingToolbarButton(@NotNull CommonModel model, @NotNull String imageUrl, @Nullable String tooltip, @Nullable String debugId) {
        this(model, null, imageUrl, tooltip, debugId);
    }

    public FormattingToolbarButton(@NotNull CommonModel model, @Nullable Shortcut shortcut, @NotNull String imageUrl, @Nullable String tooltip) {
        this(model, shortcut, imageUrl, tooltip, null);
    }

    /**
     * The shortcut may be null; the other constructors pass null for whichever of shortcut or
     * debugId they omit.
     */
    public FormattingToolbarButton(@NotNull CommonModel model, @Nullable Shortcut shortcut, @NotNull String imageUrl, @Nullable String tooltip, @Nullable String debugId) {
        super(imageUrl, tooltip, debugId);
        this.model = model;
        setShortcut(shortcut);
    }
    
    @Override
    public void update(@NotNull CommonEventContextWithParts eventContext) {
        // Builds a new action on every update just to read its enabled and toggled flags.
        FormattingAction action = createAction(eventContext);
        setEnabled(action.isEnabled());
        setToggled(action.isToggled());
    }
    
    @Override
    protected void execute() {
        model.executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>() {
            
            @Override
            public void run(@NotNull CommonEventContextWithParts context) {
                // Runs inside withFocus, so the command stack executes the command with the
                // focused context.
                model.getCommandStack().executeCommand(new DleCommandImpl());
            }
        });
    }
    
    /**
     * Called by both update and the command's prepare; must return a non-null action for the given
     * context.
     */
    @NotNull
    protected abstract FormattingAction createAction(@NotNull CommonEventContextWithParts eventContext);
}
