/*
 * Base class for rich-text toolbar actions. The full constructor creates a button, adds it to the
 * given container and registers an optional shortcut; both the button and the shortcut lead to
 * execute. execute restores the selection and checks canBeExecuted. It then calls executeInternal,
 * which takes an undo snapshot, runs the browser editing command, copies the editor value to the
 * model and refreshes the toolbar.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

public class RichTextAction {

    /**
     * Created lazily on first css() call and shared by all instances.
     */
    private static CssBundle CSSB;

    protected JSRichTextEditor editor;

    protected String command;

    protected ToolbarButton button;

    /**
     * The first call creates the bundle and injects the stylesheet; later calls reuse it.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Leaves editor, command and button null.
     */
    protected RichTextAction() {
    }

    protected RichTextAction(JSRichTextEditor editor, String command) {
        this.editor = editor;
        this.command = command;
    }

    public RichTextAction(JSRichTextEditor editor, IControlContainer controlContainer, String command, String icon,
            final String actionId) {
        this.editor = editor;
        this.command = command;

        // Called so the stylesheet is injected before the button is built.
        css().ButtonCss();

        // A JSToolbar container gets a plain ToolbarButton; any other container gets a
        // ToolbarMergedButton.
        if (controlContainer instanceof JSToolbar) {
            button = new ToolbarButton(null, icon, getTooltip(actionId), new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    execute();
                }
            }, false);
        } else {
            button = new ToolbarMergedButton(null, icon, getTooltip(actionId), new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    execute();
                }
            }, false);
        }
        addToToolbar(controlContainer);

        // getShortcutKey is overridable and called from this constructor, so a subclass override
        // runs before that subclass's own fields are initialised and must not depend on them.
        final JSRichTextEditor.ShortcutKey shortcutKey = getShortcutKey();
        if (shortcutKey != null) {
            editor.registerShortcutKeyHandler(new JSRichTextEditor.ShortcutKeyHandler() {
                @Override
                public JSRichTextEditor.ShortcutKey getShortcutKey() {
                    return shortcutKey;
                }

                @Override
                public boolean execute() {
                    RichTextAction.this.execute();
                    // Returning true reports the key press as handled.
                    return true;
                }
            });
        }
    }

    /**
     * Builds the localization key from the action id. For example, "underline" gives
     * "richtext.toolbar.underline.tooltip".
     */
    public static String getTooltip(String actionId) {
        return Localization.getString(new StringBuilder("richtext.toolbar.") //$NON-NLS-1$
                .append(actionId).append(".tooltip").toString()); //$NON-NLS-1$
    }

    protected void addToToolbar(IControlContainer controlContainer) {
        controlContainer.addControl(button);
    }

    protected JSRichTextEditor.ShortcutKey getShortcutKey() {
        return null;
    }

    protected boolean canBeExecuted() {
        return true;
    }

    protected final void execute() {
        // The selection is restored before the check and the command, so the command acts where
        // the user left the selection.
        editor.restoreIESelection();

        if (!canBeExecuted()) {
            JSRichTextToolbar.alertActionDenied();
            return;
        }
        executeInternal();
    }

    protected void executeInternal() {
        try {
            editor.focus();
            if (editor.undoRedoHandler != null) {
                // The snapshot is taken before execCommand, so undo returns to the state before
                // the command.
                editor.undoRedoHandler.snapshot(shouldForceUndoSnapshotContinuation());
            }
            editor.execCommand(command, null);
            editor.copyValueToModel();

            editor.getToolbar().handleSelectionChange();
        } catch (Exception ex) {
            // The hook is empty here; subclasses may react to a failed command before it is
            // logged.
            handleDisabledClipboardAction();
            Logger.error("Error executing command: " + command, ex);//$NON-NLS-1$
        }
        editor.focus();

        editor.focus();
    }

    protected boolean shouldForceUndoSnapshotContinuation() {
        return false;
    }

    protected native static boolean queryCommandState(Document document, String commandName)
    /*-{
        return document.queryCommandState(commandName);
    }-*/;

    protected native static boolean queryCommandEnabled(Document document, String commandName)
    /*-{
        return document.queryCommandEnabled(commandName);
    }-*/;

    /**
     * Enables the button according to the browser's queryCommandEnabled. If the query throws, the
     * button keeps its current state.
     */
    public void update() {
        try {
            if (command != null) {
                button.setEnabled(queryCommandEnabled(editor.getDocument(), command));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Always returns true here, so canBeExecuted overrides that delegate to it never block
     * execution.
     */
    public static boolean isSimpleFormattingEnabled(JSRichTextEditor editor) {
        return true;
    }

    protected void handleDisabledClipboardAction() {
    }

    protected interface CssBundle extends ClientBundle {
        @Source("RichTextAction.css")
        CSS css();
    }

    public interface CSS extends CssResource {
        public String ButtonCss();

        public String ButtonDLECss();

        public String ColorButtonCss();
    }
}
