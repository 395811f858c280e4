/*
 * Shows the users file in a text area inside a wiki macro and lets users with write permission
 * edit and save it. On render, the wiki data service fills in the write permission, the file
 * content and the current lock state. The normalized text is kept in originalData, and each keyup
 * compares against it to mark the inner toolbar dirty. Before saving, the toolbar asks for the
 * remaining lock duration. While a lock is active, save stays disabled and a timer re-queries the
 * lock when it should end. A successful save replaces originalData and checks the lock again.
 */
package com.cydevia.alm.ui.shared.wiki.license;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JTextArea;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Date;

/**
 * Implementation of renderer for macro configuring Users File Editor.
 *
 */
public class WMRUsersFileEditor extends DefaultWikiMacroRenderer {

    private static final String DEFAULT_MESSAGE = Localization.getString("administration.usersfile.editAndSaveChanges"); //$NON-NLS-1$

    private Toolbar toolbar;
    private JTextArea textarea;
    /**
     * Line endings are held as LF only, the same form the keyup handler and the save callback
     * produce from the text area value, so equal texts compare equal.
     */
    private String originalData; //to store original content for cancel/discard changes and detect content changes
    private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));

    private final class Toolbar extends WikiComponentToolbar {

        /**
         * Starts true so save stays disabled until the first lock check reports no lock.
         */
        private boolean isLocked = true;
        /**
         * Last message set through setInfoMessage, kept without the lock suffix so unlock can
         * restore it.
         */
        private String message;
        /**
         * Fires checkLock when the expected lock end is reached.
         */
        private Timer checkLockTimer;

        private Toolbar(IHTMLJsWidget parent, IHTMLJsWidget content, boolean reverting, boolean loading) {
            super(parent, content, reverting, loading, true);
            repoLinkContainer.setVisible(false);
            checkLockTimer = new CydeviaTimer() {

                @Override
                public void run() {
                    checkLock();
                }

            };
        }

        /**
         * The delay is in milliseconds, added to the current time to show the lock end. For
         * example, 30000 shows a time 30 seconds ahead after the current message.
         * super.setInfoMessage is used so the suffix does not become the stored message and pile
         * up on repeated locks. The timer is cancelled first, so only one check is ever pending.
         */
        private void lock(int delay) {
            isLocked = true;
            saveButton.setDisabled(true);
            Date now = new Date();
            Date endOfLock = new Date(now.getTime() + delay);
            String lockMessage = Localization.getString("administration.usersfile.lockDuration", endOfLock.toString()); //$NON-NLS-1$
            super.setInfoMessage((message == null ? "" : message + " ") + lockMessage); //$NON-NLS-1$ //$NON-NLS-2$
            checkLockTimer.cancel();
            checkLockTimer.schedule(delay);
        }

        /**
         * Restores the message without the lock suffix, and re-enables save only while there are
         * unsaved changes.
         */
        private void unlock() {
            isLocked = false;
            super.setInfoMessage(message);
            if (!isSaved()) {
                saveButton.setDisabled(false);
            }
        }

        @Override
        protected void checkExistingConfiguration(String infoMessage) {
            // With no message from the base toolbar, the default edit-and-save hint is shown.
            if (infoMessage != null) {
                setInfoMessage(infoMessage);
            } else {
                setInfoMessage(DEFAULT_MESSAGE);
            }
        }

        @Override
        protected String validateEditor() {
            return null;
        }

        @Override
        protected boolean isEditorEmpty() {
            return JSSharedUtil.isEmptyString(textarea.getValue());
        }

        @Override
        protected void handleSave(final ToolbarActionCallback createDeleteCallback) {
            service.getUsersFileLockDuration(new RPCRegisteredCallback<Long>() {

                @Override
                public void callback(Long result) {
                    // A positive value is remaining lock time. The locked message goes through the
                    // overriding setInfoMessage, so it becomes the base text that lock then
                    // extends with the end time.
                    if (result > 0) {
                        setInfoMessage(Localization.getString("administration.usersfile.locked")); //$NON-NLS-1$
                        lock(result.intValue());
                    } else {
                        handleSave2(createDeleteCallback);
                    }
                }

            });
        }

        @Override
        public void unregistered() {
            super.unregistered();
            // Stops the timer so no lock query runs after the toolbar is unregistered.
            checkLockTimer.cancel();
        }

        @Override
        public void setInfoMessage(String message) {
            super.setInfoMessage(message);
            this.message = message;
        }

        @Override
        protected void handleRevert(ToolbarActionCallback createDeleteCallback) {
            // Reverting is local only: the text area gets the last loaded or saved text back
            // without a server call.
            textarea.setValue(originalData);
            createDeleteCallback.done(Localization.getString("administration.usersfile.editAndSaveChanges")); //$NON-NLS-1$
            toolbar.dataChanged(false);
        }

        @Override
        public void dataChanged(boolean dirty) {
            super.dataChanged(dirty);
            // The base class may re-enable save when data changes, so the lock state is applied
            // again afterwards.
            if (isLocked) {
                saveButton.setDisabled(true);
            }
        }

        /**
         * Called on render, when the lock timer fires and after a successful save. Each reply
         * either reschedules the timer or clears the lock.
         */
        public void checkLock() {
            service.getUsersFileLockDuration(new RPCRegisteredCallback<Long>() {

                @Override
                public void callback(Long result) {
                    if (result > 0) {
                        lock(result.intValue());
                    } else {
                        unlock();
                    }
                }

            });
        }

        private void handleSave2(final ToolbarActionCallback createDeleteCallback) {
            // Set before the request so that edits made while the save is pending keep the save
            // button disabled.
            isLocked = true;
            service.updateUsersFile(textarea.getValue(), new RPCRegisteredCallback<Boolean>() {

                @SuppressWarnings("synthetic-access")
                @Override
                public void callback(Boolean result) {
                    // False means the server refused the update, reported as the user being unable
                    // to remove themselves, so the editor becomes saveable again.
                    if (result) {
                        // The saved text becomes the new baseline for change detection and revert.
                        originalData = textarea.getValue().replaceAll("\r\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                        Toolbar.this.dataChanged(false);
                        String message = Localization.getString("administration.configSaved"); //$NON-NLS-1$
                        createDeleteCallback.done(message);
                        // Re-queries the lock, which either schedules a new check or clears the
                        // isLocked flag set before the request.
                        checkLock();
                    } else {
                        createDeleteCallback.done(Localization.getString("administration.usersfile.cantRemoveSelf")); //$NON-NLS-1$
                        isLocked = false;
                    }
                }

                @SuppressWarnings("synthetic-access")
                @Override
                public boolean handleError(Throwable ex) {
                    // The error text is shown first; the default error handling then decides the
                    // return value.
                    createDeleteCallback.done(Localization.getString("administration.usersfile.unexpectedError")); //$NON-NLS-1$
                    return super.handleError(ex);
                }

            });
        }

    }

    public WMRUsersFileEditor() {
        // One text area is created per renderer and reused by every render.
        textarea = new JTextArea(null, null, 20, 20, null);
        textarea.setHandler("keyup", new IJSEventHandler() { //$NON-NLS-1$

                    @Override
                    public void handleEvent(Event event, Node target) {
                        // Compares after turning CRLF into LF, so line endings alone never count
                        // as a change.
                        boolean value = !originalData.equals(textarea.getValue().replaceAll("\r\n", "\n")); //$NON-NLS-1$ //$NON-NLS-2$
                        toolbar.dataChanged(value);
                    }
                }, false);
        textarea.setStyles("width:100%;border:0px;margin:0px;height:400px;"); //$NON-NLS-1$
    }

    @Override
    public void render(IHTMLBuilder builder, WikiMacro actualMacro) {
        // A loading text is shown and editing is blocked until the permission reply arrives.
        textarea.setValue(Localization.getString("definition.loadingBig")); //$NON-NLS-1$
        textarea.setEnabled(false);
        toolbar = new Toolbar(builder.getParentWidget(), textarea, true, false);
        builder.getParentWidget().registerChild(toolbar);
        toolbar.setCreateDeleteButtonVisible(false);
        toolbar.render(builder);
        toolbar.registerChild(textarea);

        // Without write permission the area stays read-only and gets the disabled style, but is
        // still enabled so the text is readable.
        service.canWriteConfiguration(null, new RPCRegisteredCallback<Boolean>() {

            @Override
            public void callback(Boolean value) {
                textarea.setReadOnly(!value);
                if (!value) {
                    textarea.setDisabledStyle();
                }
                textarea.setEnabled(true);
            }

        });
        service.getUsersFileContent(new RPCRegisteredCallback<String>() {

            @Override
            public void callback(String result) {
                originalData = result.replaceAll("\r\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                textarea.setValue(originalData);
            }

        });
        // Sets the initial lock state; until this reply arrives, isLocked keeps save disabled.
        toolbar.checkLock();

    }

    @Override
    public boolean checkDiscardChanges() {
        // Leaving without a prompt is allowed only when the toolbar reports no unsaved changes.
        if (toolbar.isSaved()) {
            return true;
        } else {
            return askForConfirmation();
        }
    }

}
