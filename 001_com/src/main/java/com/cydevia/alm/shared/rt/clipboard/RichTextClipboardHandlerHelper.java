/*
 * Routes a rich-text cut, copy or paste through one of several strategies, which the
 * ClipboardEventProcessor picks from inside its process call. handle wraps the event in a Helper
 * and calls process. The processor then calls back into processWithTimer, processWithExecCommand,
 * processWithSetClipboardData or processWithTriggerExecCommand. Each of these drives the
 * processor's processBefore, processAfter and dispose hooks in its own order. The two flags on the
 * outer class are shared by every Helper. While processWithExecCommand runs, a clipboard event
 * raised by execCommand itself reaches handle and is only recorded, so the action is not processed
 * twice.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.NativeEvent;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.reina.web.js.util.ClipboardEventType;
import com.cydevia.reina.web.js.util.ClipboardTool;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextClipboardHandlerHelper
{
    /**
     * True only while processWithExecCommand runs; handle checks it so it can swallow the nested
     * event that execCommand dispatches.
     */
    private boolean insideHandleWithExecCommand;
    
    /**
     * Set by handle when a nested event arrives during execCommand. callExecCommandSafely clears
     * it before each call and, on IE, treats a missing nested event as a failed command.
     */
    private boolean execCommandEventArrived;
    
    protected void handle(@NotNull final SharedEvent event, @NotNull final CommonEventContextBase eventContext, @NotNull final ClipboardEventProcessor processor)
    {
        
        // A re-entrant event from our own execCommand must not start another Helper, or the
        // processor would run twice for one action.
        if (insideHandleWithExecCommand)
        {
            execCommandEventArrived = true;
            return;
        }
        
        // processor.process chooses the strategy; if it declines by returning false, the browser's
        // default action is cancelled.
        new Helper(eventContext, event, processor).process();
    }
    
    /**
     * With no browser event, Chrome without Edge only triggers execCommand. Other browsers run the
     * full before/exec/after sequence, and on failure they show the keyboard hint dialog because
     * event is null.
     */
    protected void handleWithoutEvent(@NotNull final CommonEventContextBase eventContext, @NotNull final ClipboardEventProcessor processor)
    {
        if (isChrome(eventContext))
        {
            new Helper(eventContext, null, processor).processWithTriggerExecCommand();
        }
        else
        {
            new Helper(eventContext, null, processor).processWithExecCommand();
        }
    }
    
    /**
     * On the client, Edge is excluded even when the browser type reports Chrome: chrome plus
     * JSUtil.isEdge gives false. Off the client, the browser type alone decides.
     */
    protected boolean isChrome(@NotNull final CommonEventContextBase eventContext)
    {
        final boolean isChromeOrEdge = eventContext.getUiContext().browserType().isChrome();
        if (GWT.isClient())
        {
            if (isChromeOrEdge && !JSUtil.isEdge)
            {
                return true;
            }
            return false;
        }
        return isChromeOrEdge;
    }
    
    /**
     * Holds one clipboard action. event is null when started from handleWithoutEvent, and
     * cancelEvent then does nothing.
     */
    public final class Helper
    {
        @NotNull
        private final CommonEventContextBase eventContext;
        
        private SharedEvent event;
        
        @NotNull
        private final ClipboardEventProcessor processor;
        
        @SuppressWarnings("null")
        public Helper(
            @NotNull final CommonEventContextBase eventContext,
            @Nullable final SharedEvent event,
            @NotNull final ClipboardEventProcessor processor)
        {
            
            super();
            this.eventContext = eventContext;
            this.event = event;
            this.processor = processor;
        }
        
        /**
         * Entry point from handle; a processor that returns false has the browser default
         * prevented here.
         */
        public void process()
        {
            if (!processor.process(this))
            {
                cancelEvent();
            }
        }
        
        /**
         * The default action is left in place on this path. processBefore runs now, while
         * processAfter and dispose are deferred through executeLater, and the finally makes
         * dispose run even if processAfter throws.
         */
        public void processWithTimer()
        {
            final boolean proceed = callProcessBeforeSafely();
            if (proceed)
            {
                eventContext.executeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            callProcessAfterSafely();
                        }
                        finally
                        {
                            callDisposeSafely();
                        }
                    }
                });
            }
            else
            {
                // processBefore declined, for example because no clipboard container could be
                // created, so the browser's own action is stopped.
                cancelEvent();
            }
        }
        
        /**
         * The event is cancelled first, so the processor's own execCommand does the work. For
         * anything other than paste, a failed exec falls back to tryExecuteManually with no HTML.
         * processAfter and dispose run here only when one of the two routes succeeded.
         */
        public void processWithExecCommand()
        {
            insideHandleWithExecCommand = true;
            boolean proceed = false;
            boolean execSucceeded = false;
            try
            {
                cancelEvent();
                proceed = callProcessBeforeSafely();
                if (proceed)
                {
                    execSucceeded = callExecCommandSafely();
                    if (!execSucceeded && processor.getType() != ClipboardEventType.PASTE)
                    {
                        execSucceeded = callTryExecuteManuallySafely(null);
                    }
                    
                    if (execSucceeded)
                    {
                        callProcessAfterSafely();
                        callDisposeSafely();
                    }
                }
            }
            finally
            {
                // Cleared in finally so an exception from the processor cannot leave handle
                // ignoring every later clipboard event.
                insideHandleWithExecCommand = false;
            }
            // Reached only when processBefore agreed but both exec routes failed; cleanup is then
            // left to handleExecCommandFailed or the paste dialog.
            if (proceed && !execSucceeded)
            {
                handleExecCommandFailed();
            }
        }
        
        /**
         * Without an event, dispose runs at once and a dialog suggests using the keyboard,
         * refocusing the area when it closes. With an event, paste opens a dialog to supply the
         * content, and cut or copy gets an action-not-allowed dialog.
         */
        private void handleExecCommandFailed()
        {
            if (event == null)
            {
                callDisposeSafely();
                ClipboardTool.openDialogCloseWindowAndUseKeyboard(processor.getType(), new IJSCallback()
                {
                    @Override
                    public void callBack()
                    {
                        processor.setFocusToArea();
                    }
                });
            }
            else
            {
                if (processor.getType() == ClipboardEventType.PASTE)
                {
                    openPasteDialog();
                }
                else
                {
                    ClipboardTool.openActionNotAllowedDialog();
                }
            }
        }
        
        /**
         * The transaction hold is taken before the dialog opens and released in the outer finally
         * after the callback, even if the manual paste or dispose throws. processAfter runs only
         * when tryExecuteManually reports success, but dispose always runs.
         */
        private void openPasteDialog()
        {
            final Runnable holder = eventContext.holdTransactionTillLater();
            ClipboardTool.openPasteDialog(new ClipboardTool.IClipboardCallback()
            {
                
                @Override
                public void callback(final String clipboardText)
                {
                    try
                    {
                        processor.setFocusToArea();
                        try
                        {
                            final boolean executed = processor.tryExecuteManually(clipboardText);
                            if (executed)
                            {
                                callProcessAfterSafely();
                            }
                        }
                        finally
                        {
                            callDisposeSafely();
                        }
                    }
                    finally
                    {
                        holder.run();
                    }
                    
                }
            });
        }
        
        /**
         * The flag is cleared first so only an event raised by this call counts. On IE, a true
         * result with no nested event still counts as failure. A JavaScriptException is turned
         * into false instead of propagating.
         */
        private boolean callExecCommandSafely()
        {
            boolean execSucceeded;
            try
            {
                execCommandEventArrived = false;
                execSucceeded = processor.execCommand();
                if (eventContext.getUiContext().browserType().isIE())
                {
                    if (!execCommandEventArrived)
                    {
                        execSucceeded = false;
                    }
                }
            }
            catch (final JavaScriptException e)
            {
                execSucceeded = false;
            }
            return execSucceeded;
        }
        
        /**
         * Errors are logged with the action type and reported as false, so the caller moves on to
         * its failure handling.
         */
        private boolean callTryExecuteManuallySafely(@Nullable final String htmlToPaste)
        {
            try
            {
                return processor.tryExecuteManually(htmlToPaste);
            }
            catch (final JavaScriptException e)
            {
                GWT.log("Error in handling of clipboard action: " + processor.getType(), e);
                return false;
            }
        }
        
        /**
         * Cancels the default action and writes the processor's own HTML and text into the event's
         * clipboard data, then finishes synchronously with processAfter and dispose. The processor
         * must be a ClipboardCutCopyEventProcessor for the casts in setClipboardData.
         */
        public void processWithSetClipboardData()
        {
            boolean proceed = false;
            cancelEvent();
            proceed = callProcessBeforeSafely();
            if (proceed)
            {
                setClipboardData();
                callProcessAfterSafely();
                callDisposeSafely();
            }
        }
        
        private void setClipboardData()
        {
            // Off the client there is no native event to write into, so nothing is set.
            if (GWT.isClient())
            {
                final ClientEvent clientEvent = (ClientEvent) event;
                final String clipboardHtml = ((ClipboardCutCopyEventProcessor) processor).getHtmlForClipboard();
                final String clipboardText = ((ClipboardCutCopyEventProcessor) processor).getTextForClipboard();
                nativeSetClipboardData(clientEvent.getNativeEvent(), clipboardHtml, clipboardText);
            }
            
        }
        
        /**
         * Puts both text/html and text/plain on the event's clipboardData; these values replace
         * the browser's own only because the default action was cancelled first.
         */
        private native void nativeSetClipboardData(@NotNull NativeEvent nativeEvent, @NotNull String clipboardHtml, @NotNull String clipboardText) /*-{
            var clipboardData = nativeEvent.clipboardData;
            clipboardData.setData('text/html',
                    clipboardHtml);
            clipboardData.setData('text/plain',
                    clipboardText);
        }-*/;
        
        /**
         * Used without an event on Chrome: only execCommand runs, with no processBefore,
         * processAfter or dispose, and a failure shows the keyboard hint dialog.
         */
        public void processWithTriggerExecCommand()
        {
            final boolean execSucceeded = callExecCommandSafely();
            if (!execSucceeded)
            {
                ClipboardTool.openDialogCloseWindowAndUseKeyboard(processor.getType(), new IJSCallback()
                {
                    @Override
                    public void callBack()
                    {
                        processor.setFocusToArea();
                    }
                });
            }
        }
        
        private void cancelEvent()
        {
            if (event != null)
            {
                event.preventDefault();
            }
        }
        
        /**
         * These wrappers call straight through, so exceptions from the processor propagate to the
         * caller.
         */
        private boolean callProcessBeforeSafely()
        {
            return processor.processBefore();
        }
        
        private void callProcessAfterSafely()
        {
            processor.processAfter();
        }
        
        private void callDisposeSafely()
        {
            processor.dispose();
        }
    }
}
