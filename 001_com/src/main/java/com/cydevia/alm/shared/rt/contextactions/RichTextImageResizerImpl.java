/*
 * Resizes an image element inside a rich text editor for the image size dialog, routing each
 * change through the editor's context and undo stack. apply uses the first flag to tell a run of
 * silent previews from a committed change. The first silent call records an undoable resize
 * command, later silent calls set the size directly, and a non-silent call applies the size with
 * focus and starts a new run. rollback restores the sizes saved by the base class and reset clears
 * the inline sizes; each is an undo command that also starts a new run, and on IE each returns a
 * range just after the image.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.reina.web.js.widgets.editors.JSImageSizeDialogPage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextImageResizerImpl extends AbstractImageResizer implements JSImageSizeDialogPage.ImageResizer {

    @NotNull
    private RichTextEditor editor;

    /**
     * True when the next silent apply starts a new run; only that call goes through the undo
     * stack, so a run of silent previews creates a single undo-stack command rather than one per
     * call.
     */
    private boolean first = true;

    public RichTextImageResizerImpl(@NotNull Element image, @NotNull RichTextEditor editor) {
        super(image);
        this.editor = editor;
    }

    @Override
    public void apply(final int height, final int width, final boolean silent) {
        // Example: silent, silent, then non-silent. The first call takes this branch and clears
        // first, the second falls to the plain setSize branch, and the third takes the focus
        // branch and sets first back to true. apply and setSize take height first while the two
        // resizeInternal methods take width first; the swapped arguments at each call keep the
        // values matched.
        if (first && silent) {
            resizeInternal(width, height);
            first = false;
        } else if (!silent) {
            resizeInternalWithFocus(width, height);
            first = true;
        } else {
            setSize(height, width);
        }

    }

    /**
     * Sets the size inside the editor context without an undo command; on IE the selection is then
     * moved to just after the image.
     */
    private void resizeInternalWithFocus(final int width, final int height) {
        editor.executeInContextInternal(true, true, new RunnableInContextWithResult<RteEventContext, Void>() {
            @Nullable
            @Override
            public Void run(@NotNull RteEventContext context) {
                setSize(height, width);
                if (context.getUiContext().browserType().isIE()) {
                    context.setSelection(HtmlRange.createAfterNode(context.getHtmlNode(image)));
                }
                return null;
            }
        });
    }

    /**
     * Records the resize as an undo command and keeps the resulting selection change from being
     * propagated.
     */
    private void resizeInternal(final int width, final int height) {
        editor.executeInContextInternal(false, false, new RunnableInContextWithResult<RteEventContext, Void>() {
            @Nullable
            @Override
            public Void run(@NotNull RteEventContext context) {
                executeResizeCommand(width, height);
                context.doNotPropagateChangedSelection();
                return null;
            }
        });
    }

    /**
     * Wraps setSize in an RteCommand that returns no range, so the undo stack gets the change
     * without a new selection.
     */
    protected void executeResizeCommand(final int width, final int height) {
        editor.getUndoStack().execute(new RteCommand() {
            @Nullable
            @Override
            public HtmlRange execute() {
                setSize(height, width);
                return null;
            }
        });
    }

    /**
     * Restores the base class's oldHeight and oldWidth to both the inline style and the
     * attributes; the attributes lose the unit, so "120px" becomes "120".
     */
    @Override
    public void rollback() {
        first = true;
        editor.getUndoStack().execute(new RteCommand() {
            @Nullable
            @Override
            public HtmlRange execute() {
                image.getStyle().setProperty("height", oldHeight);
                image.getStyle().setProperty("width", oldWidth);
                image.setAttribute("height", oldHeight.replace("px", ""));
                image.setAttribute("width", oldWidth.replace("px", ""));
                return createRangeAfterImageIfIE();
            }
        });
    }

    /**
     * Only the inline style width and height are cleared; the width and height attributes are left
     * as they are.
     */
    @Override
    public void reset() {
        first = true;
        editor.getUndoStack().execute(new RteCommand() {
            @Nullable
            @Override
            public HtmlRange execute() {
                image.getStyle().clearWidth();
                image.getStyle().clearHeight();
                return createRangeAfterImageIfIE();
            }
        });
    }

    /**
     * On other browsers this returns null, so the command yields no range.
     */
    @Nullable
    private HtmlRange createRangeAfterImageIfIE() {
        if (editor.getUiContext().browserType().isIE()) {
            return editor.executeInContextInternal(false, false, new RunnableInContextWithResult<RteEventContext, HtmlRange>() {
                @Override
                public HtmlRange run(@NotNull RteEventContext eventContext) {
                    return HtmlRange.createAfterNode(eventContext.getHtmlNode(image));
                }
            });
        }
        return null;
    }

}
