/*
 * Runs a generic formatting action with a value through the editor's undo stack, wrapping it as an
 * RteCommand whose result is the range the action returns.
 */
package com.cydevia.alm.shared.rte.toolbar;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.GenericFormattingAction;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RteToolbarUtil {

    public static <T> void execute(@NotNull final RichTextEditor editor, @NotNull final GenericFormattingAction<T> action,
            final T value) {
        // A disabled action is skipped silently, and nothing is pushed onto the undo stack.
        if (action.isEnabled()) {
            editor.getUndoStack().execute(new RteCommand() {

                @Override
                @Nullable
                public HtmlRange execute() {
                    return action.execute(value);
                }

            });
        }
    }

}
