package com.cydevia.portal.js.editors.richtext.clipboard;

public interface IClipboardEventHandlerProvider {

    IClipboardEventHandler getCopyEventHandler();

    IClipboardEventHandler getCutEventHandler();

    IClipboardEventHandler getPasteEventHandler();

    /**
     * Call order: handleBefore, then tryExecuteManually only when the browser could not act,
     * handleAfter only on success, and dispose in every case.
     */
    interface IClipboardEventHandler {

        /**
         * Prepare the editor for copy/cut/paste operations.
         * 
         * @return true if the event should be processed further, false - if
         *         your impl should be bypassed
         */
        boolean handleBefore();

        /**
         * Try to perform the operation manually (without browser support).
         * 
         * @param htmlToPaste
         *            - only used for paste, can be null otherwise
         * @return true if the operation succeeded, false otherwise
         */
        boolean tryExecuteManually(String htmlToPaste);

        /**
         * Handle the result of copy/cut/paste operation
         */
        void handleAfter();

        /**
         * Dispose the handler object and clean up.
         */
        void dispose();

    }

}
