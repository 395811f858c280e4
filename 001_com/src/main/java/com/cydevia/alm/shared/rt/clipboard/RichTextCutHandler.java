/*
 * Handles cut in the rich text editor. Like copy, it fills a clipboard container from the
 * selection, but it also records an undo state first and deletes the selected content afterwards.
 * A read-only model gets its event's default prevented before the helper is reached. On Chrome,
 * the helper writes the container into the event data and then calls processAfter and dispose at
 * once. Elsewhere the native cut runs, and deletion and cleanup happen in the deferred step.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.rte.events.RteEvent;
import com.cydevia.alm.shared.rte.events.RteEventHandler;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.reina.web.js.util.ClipboardEventType;

import org.jetbrains.annotations.NotNull;

public class RichTextCutHandler extends RteEventHandler
{
    @NotNull
    private final RichTextClipboardHandlerHelper helper;
    
    @NotNull
    private final SharedRichTextArea area;
    
    @SuppressWarnings("null")
    public RichTextCutHandler(@NotNull final RichTextEditor editor, @NotNull final RichTextClipboardHandlerHelper helper, @NotNull final SharedRichTextArea area)
    {
        super(editor);
        this.helper = helper;
        this.area = area;
    }
    
    @Override
    protected void handleImpl(@NotNull final RteEvent event)
    {
        
        // Preventing the default stops the browser's own cut from removing text in a read-only
        // document.
        if (editor.getModel().isReadOnly())
        {
            event.getBasicEvent().preventDefault();
            return;
        }
        
        helper.handle(event.getBasicEvent(), event.getEventContext(), new Processor(editor, event.getEventContext()));
    }
    
    private final class Processor extends RichTextCutCopyEventProcessor
    {
        
        /**
         * Set only in processAfter from the range that deleteContents returns; dispose places the
         * selection there.
         */
        private HtmlRange rangeForCursor;
        
        public Processor(@NotNull final RichTextEditor editor, @NotNull final RteEventContext eventContext)
        {
            super(editor, eventContext);
        }
        
        @Override
        @NotNull
        public ClipboardEventType getType()
        {
            return ClipboardEventType.CUT;
        }
        
        @Override
        public boolean process(@NotNull final RichTextClipboardHandlerHelper.Helper helper)
        {
            
            final HtmlRange selection = eventContext.getSelection();
            // Declining makes the helper cancel the event, so nothing is cut or copied.
            if (editor.getModel().isReadOnly() || selection.isCollapsed())
            {
                // nothing to do
                return false;
            }
            if (isChrome())
            {
                helper.processWithSetClipboardData();
            }
            else
            {
                helper.processWithTimer();
            }
            return true;
        }
        
        @Override
        public boolean processBefore()
        {
            
            // The undo state is taken before the container is built and before anything is
            // deleted, so undo restores the content as it was before the cut.
            editor.getUndoStack().rememberState();
            return super.processBefore();
        }
        
        @Override
        public void processAfter()
        {
            // Deletes the contents of the current selection and keeps the returned range, so
            // dispose can position the cursor.
            final HtmlRange range = eventContext.getSelection();
            rangeForCursor = range.execute().deleteContents();
        }
        
        @Override
        public void dispose()
        {
            // The container is removed before the selection is restored, and the value is then
            // copied to the model so the deletion is saved.
            eventContext.disposeClipboardContainer();
            
            eventContext.setSelection(rangeForCursor);
            editor.copyValueToModel();
        }
        
        @Override
        public boolean execCommand()
        {
            
            return area.executeCommand().cut();
            
        }
        
        @Override
        public void setFocusToArea()
        {
            area.setFocus(true);
        }
    }
    
}
