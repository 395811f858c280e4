/*
 * Handles copy in the rich text editor by passing the event to the shared helper along with a
 * processor that copies the selection. A collapsed selection makes the processor decline, so the
 * helper cancels the default copy. Otherwise, Chrome writes the prepared container's HTML and text
 * into the event's clipboard data. Other browsers let the native copy run and clean up later. Copy
 * never changes the document: processAfter does nothing, and dispose only removes the container
 * and syncs the editor value to the model.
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

public class RichTextCopyHandler extends RteEventHandler
{
    @NotNull
    private final RichTextClipboardHandlerHelper helper;
    
    @NotNull
    private final SharedRichTextArea area;
    
    @SuppressWarnings("null")
    public RichTextCopyHandler(@NotNull final RichTextEditor editor, @NotNull final RichTextClipboardHandlerHelper helper, @NotNull final SharedRichTextArea area)
    {
        super(editor);
        this.helper = helper;
        this.area = area;
    }
    
    @Override
    protected void handleImpl(@NotNull final RteEvent event)
    {
        // A fresh processor per event, because it holds the clipboard container built for this one
        // action.
        helper.handle(event.getBasicEvent(), event.getEventContext(), new Processor(editor, event.getEventContext()));
    }
    
    private final class Processor extends RichTextCutCopyEventProcessor
    {
        public Processor(
            @NotNull final RichTextEditor editor,
            @NotNull final RteEventContext eventContext)
        {
            super(editor, eventContext);
        }
        
        @Override
        @NotNull
        public ClipboardEventType getType()
        {
            return ClipboardEventType.COPY;
        }
        
        /**
         * Returning false for an empty selection makes the helper prevent the default copy, so
         * nothing is placed on the clipboard.
         */
        @Override
        public boolean process(@NotNull final RichTextClipboardHandlerHelper.Helper helper)
        {
            final HtmlRange selection = eventContext.getSelection();
            if (selection.isCollapsed())
            {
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
        public void processAfter()
        {
            //nothing to do
        }
        
        @Override
        public void dispose()
        {
            // Removes the temporary container from the editor before syncing the value, so the
            // container never reaches the model.
            eventContext.disposeClipboardContainer();
            editor.copyValueToModel();
        }
        
        @Override
        public boolean execCommand()
        {
            // Reached through the helper's execCommand paths, which are used when the action
            // starts without a clipboard event.
            return area.executeCommand().copy();
        }
        
        @Override
        public void setFocusToArea()
        {
            area.setFocus(true);
            
        }
        
    }
}
