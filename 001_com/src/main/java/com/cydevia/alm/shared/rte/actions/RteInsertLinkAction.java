/*
 * Link insertion for the rich-text editor: execute opens a LinkDialog for the editor's current
 * project and, when the dialog yields a hyperlink, inserts it at the current selection. The
 * insertion runs inside the editor's event context as an RteCommand on the undo stack, and the
 * hyperlink itself decides how it is written into the selection and which range the command
 * returns.
 */
package com.cydevia.alm.shared.rte.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.actions.links.LinkDialog;
import com.cydevia.alm.shared.rt.actions.links.parser.SmartHyperlink;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RteInsertLinkAction implements FormattingAction {
    @NotNull
    private final RichTextEditor editor;

    public RteInsertLinkAction(@NotNull RichTextEditor editor) {
        this.editor = editor;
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
        UiContext context = editor.getUiContext();
        // The dialog is subclassed in place so that its insert callback routes back to
        // insertSmartHyperlink; a null hyperlink inserts nothing.
        LinkDialog dialog = new LinkDialog(context, editor.getCurrentProjectId(), false, editor) {
            @Override
            public void insert(@Nullable SmartHyperlink hyperlink) {
                if (hyperlink != null) {
                    insertSmartHyperlink(hyperlink);
                }
            }
        };
        dialog.show(editor.getUiProxy(context));
    }

    /**
     * Needs only a ready hyperlink, so it also works without the dialog.
     */
    public void insertSmartHyperlink(@NotNull final SmartHyperlink hyperlink) {
        editor.executeInContext(new RunnableInContext<RteEventContext>() {
            @Override
            public void run(@NotNull final RteEventContext context) {
                editor.getUndoStack().execute(new RteCommand() {
                    @Nullable
                    @Override
                    public HtmlRange execute() {
                        // Unlike the image insert, the editor is not focused first, and the range
                        // returned by the hyperlink becomes the command's result.
                        return hyperlink.insert(context.getSelection(), context.getUiContext());
                    }
                });
            }
        });
    }

    @Override
    @Nullable
    public HtmlRange getRangeForSelection() {
        // No range and no parts are reported; the change happens later in the dialog callback.
        return null;
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForChange() {
        return ImmutableStrictList.EMPTY;
    }

}
