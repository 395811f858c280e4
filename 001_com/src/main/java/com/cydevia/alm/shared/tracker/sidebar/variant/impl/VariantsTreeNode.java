/*
 * Describes one variant in the sidebar tree: its id, its title, a display name built from both, an
 * icon URL and a VariantTitle for the selection callback. createTreeItem builds a tree item
 * holding a flow panel with a single button. Clicking the button passes the stored VariantTitle to
 * the callback.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.tree.SharedTreeItem;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantsTreeNode implements IsSerializable, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String PANEL_CSS_CLASS = "cydevia-PlanningSidebar-treeNodePanel";
	public static final String BUTTON_CSS_CLASS = "cydevia-PlanningSidebar-treeNodeButton";
	public static final String BUTTON_DEBUG_PREFIX = "VariantsButton";

	/**
	 * The panel is transient and is replaced on every createTreeItem call.
	 */
	private transient SharedCompositePanel panel;
	private String id;
	private String title;
	private String name;
	private String iconUrl;
	private VariantTitle details;

	public VariantsTreeNode(@NotNull WorkItem variant, @NotNull String iconUrl) {
		id = variant.getReference().id();
		title = ((InternalWorkItem) variant).getTitle();
		// Example: id V-1 with title Base gives the name V-1-Base; with no title the name is just
		// V-1.
		name = id + (title != null ? "-" + title : "");
		this.iconUrl = iconUrl;
		// Here the VariantTitle holds only the reference; its title stays null and its flag false
		// until it is initialized.
		details = new VariantTitle(variant.getReference());
	}
	
	private VariantsTreeNode() {
	}

	@NotNull
	public SharedTreeItem createTreeItem(@NotNull UiContext context, @NotNull VariantSidebarCallback callback) {
		panel = context.create().composite().flowPanel().setStylePrimaryName(PANEL_CSS_CLASS);
		panel.add(createButton(context, callback));
		
		SharedTreeItem treeItem = context.create().tree().item();
		treeItem.setWidget(panel);
		// The item is opened, although no child items are added to it in this code.
		treeItem.setOpened(true);
		return treeItem;
	}

	private SharedWidget<?> createButton(@NotNull UiContext context, @NotNull VariantSidebarCallback callback) {
		SharedButton button = context.create().button().tableBased().setStylePrimaryName(BUTTON_CSS_CLASS)
				.addClickHandler(new SharedEventHandler() {

					@Override
					public void handle(@Nullable SharedEvent event) {
						callback.selected(details);
					}
				});
		button.setIcon(iconUrl);
		button.setLabel(name);
		button.setTitle(name);
		// The name also forms the debug id, for example VariantsButtonV-1-Base, so the debug id
		// changes whenever the title does.
		button.ensureDebugId(BUTTON_DEBUG_PREFIX + name);
		return button;
	}
}
