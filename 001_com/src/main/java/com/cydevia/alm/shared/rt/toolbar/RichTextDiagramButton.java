/*
 * Toolbar button for inserting diagrams into a rich text editor, built from the configured diagram
 * editors. createButton picks its form from the number of menu items: none throws, one gives a
 * plain button that runs that item's handler directly, and more give a drop-down menu button.
 * Selecting an entry passes the chosen editor to an RteDiagramActionProvider bound to the same
 * editor. The enabled state follows only whether the editor model is read-only.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.rt.actions.DiagramActionProvider;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.rte.actions.RteDiagramActionProvider;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.tracker.web.internal.shared.AttachmentsManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextDiagramButton extends RichTextToolbarButton<RteEventContext> {

	/**
	 * Debug id set on both the plain button and the menu button.
	 */
	public static final String DEBUG_ID = "RichTextDiagramButton";
    @NotNull
    private final DiagramActionProvider provider;
    @NotNull
    private final RichTextEditor editor;

    public RichTextDiagramButton(@NotNull RichTextEditor editor) {
	super(null, null, null);
	this.provider = new RteDiagramActionProvider(editor);
	this.editor = editor;
    }

    @Override
    public void update(@NotNull RteEventContext eventContext) {
	// The event context is ignored: the button is enabled exactly when the model is not read-only.
	setEnabled(!editor.getModel().isReadOnly());
    }

    @Override
    @NotNull
    protected SharedButton createButton(@NotNull UiContext context) {
	StrictList<SharedMenuItem> menuItems = DiagramEditorUtil.getMenu(context, provider);
	// Example: with two configured diagram editors the size is 2, so the default branch builds a
	// menu button listing both.
	switch (menuItems.size()) {
	case 0:
	    throw new IllegalStateException("No menu items for Diagram menu.");
	case 1:
	    return createButton(menuItems.get(0));
	default:
	    return createMenuButton(menuItems);
	}
    }
    
    @NotNull
    private SharedButton createButton(@NotNull SharedMenuItem menuItem) {
        // Reuses the superclass's button construction, then replaces its icon and title with the
        // single item's icon and the tooltip.
        SharedButton button = super.createButton(context);
        button.ensureDebugId(DEBUG_ID);
        button.setStylePrimaryName("cydevia-dle-toolbar-Button");
        button.setIcon(menuItem.getIcon());
        button.setTitle(getTooltip());
        final Runnable selectionHandler = menuItem.getSelectionHandler();
        // An item without a selection handler yields a button with no click handler.
        if (selectionHandler != null) {
            button.addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    selectionHandler.run();
                }
            });
        }
        return button;
    }

    @NotNull
    private String getTooltip() {
    	// Uses the insert tooltip only when an attachments manager exists and can modify
    	// attachments, and the cannot-insert text otherwise. It is evaluated once, when the button
    	// is built.
    	AttachmentsManager attachmentsMgr = editor.getPrimaryAttachmentsManager();
    	return attachmentsMgr != null && attachmentsMgr.canModifyAttachments() 
    			? context.localization().getString("richtext.toolbar.insert.diagram.tooltip")
    			: context.localization().getString("richtext.toolbar.cannotInsertDiagram");
    }
    
    @NotNull
    private SharedButton createMenuButton(@NotNull StrictList<SharedMenuItem> menuItems) {
	SharedMenuButton menuButton = context.create().button().menuButton().withArrow();
	// Starts disabled; the next update enables it unless the model is read-only.
	menuButton.ensureDebugId(DEBUG_ID).setEnabled(false);
	menuButton.setStylePrimaryName("cydevia-dle-toolbar-ButtonWithMenu");
	String icon = "/cydevia/ria/images/dle/insert/diagram.png";
    menuButton.setIcon(icon).setTitle(getTooltip());

    for (SharedMenuItem menuItem : menuItems) {
	    menuButton.addMenuItem(menuItem);
	}
	return menuButton;
    }

    @Override
    @NotNull
    protected SharedButton configureButton(@NotNull SharedButton button) {
	// Returned unchanged, so the button from createButton keeps the style and title set there.
	return button;
    }

    /**
     * Clicks run the item handlers attached in createButton, so nothing is done here.
     */
    @Override
    protected void execute() {
    }



}
