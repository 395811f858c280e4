/*
 * After a key is released, schedules a lazy copy of the editor content into the model and resizes
 * the editor. For non-changing keys this work runs inside the editor context, and a delayed
 * toolbar update is requested. Changing keys run it directly and request no toolbar update.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.rt.events.parts.CommonPartKeyDownHandler;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.util.LazyExecutor;
import com.cydevia.alm.shared.widget.input.HtmlEvent;
import com.cydevia.alm.shared.widget.input.HtmlEventHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;

import org.jetbrains.annotations.NotNull;

public class RteKeyUpHandler implements HtmlEventHandler {

    private final RichTextEditor editor;
    private final LazyExecutor toolbarUpdater;

    public RteKeyUpHandler(@NotNull final RichTextEditor editor) {
        this.editor = editor;
        // Delayed by 500 through LazyExecutor. Once save was called it does nothing. Otherwise it
        // enters the editor context with an empty callback and the second flag true, so any effect
        // comes from executeInContextInternal itself.
        toolbarUpdater = new LazyExecutor(500, editor.getUiContext(), new Runnable() {
            
            @Override
            public void run() {
                if (editor.saveCalled()) {
                    return;
                }
                editor.executeInContextInternal(false, true, new RunnableInContextWithResult<RteEventContext, Void>
                () {

                    @Override
                    public Void run(@NotNull final RteEventContext context) {
                        return null;
                    }
                });
            }
        });

    }

    @Override
    public final void handle(@NotNull final HtmlEvent event) {
        // Changing keys take the direct path, without entering the editor context.
        if (CommonPartKeyDownHandler.isChangingKey(event)) {
            handleImpl();
            return;
        }

        editor.executeInContextInternal(false, false, new RunnableInContextWithResult<RteEventContext, Void>
        () {

            @Override
            public Void run(@NotNull final RteEventContext context) {
                handleImpl();
                return null;
            }
        });

        // Each call goes through the LazyExecutor rather than updating the toolbar at once.
        toolbarUpdater.lazyExecute();
    }

    protected void handleImpl() {
        editor.lazyCopyValueToModel();
        editor.autoResize();
    }

}
