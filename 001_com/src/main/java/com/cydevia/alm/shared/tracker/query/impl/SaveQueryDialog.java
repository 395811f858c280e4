/*
 * Shows a dialog that asks for a name and a type (global, project or user) for a query string,
 * then saves the query on the server. show refuses a blank query with an alert; otherwise it
 * builds a grid holding a name input and a type combo inside an RPC-aware panel and adds save and
 * cancel buttons. Save copies the entered values into a SaveRequest and passes it to
 * universalService().persist; when that succeeds the dialog closes and the caller's callback runs.
 * SaveRequest.persist then adds the query to the saved queries of the user configuration, the
 * global configuration or a project-scoped configuration, depending on the type.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SaveQueryDialog {
	public static final String POPUP_STYLE = "cydevia-BubblePanel-SaveQuery-Popup";
	public static final String INPUT_ID = "cydevia-BubblePanel-SaveQuery-InputID";
	public static final String COMBO_ID = "cydevia-BubblePanel-SaveQuery-ComboID";
	
	/**
	 * project is offered only when a project id is present; global and user use the base method
	 * and are always offered.
	 */
	public static enum Type {
		global, 
		project() {
			@Override
			public boolean shouldBeVisible(boolean projectScope) {
				return projectScope;
			}
		}, 
		user;
		
		public boolean shouldBeVisible(boolean projectScope) {
			return true;
		}
	}
	
	@NotNull private final UiContext context;
	/**
	 * One request per dialog: the constructor sets project id and query, and each save press
	 * overwrites name and type before persisting.
	 */
	@NotNull private final SaveRequest request = new SaveRequest();
	@NotNull private final Runnable saveCallback;
	/**
	 * These widget fields stay null until show builds them; save and its callback rely on show
	 * having run first.
	 */
	private SharedDialog dialog;
	private SharedRpcAwarePanel rpcPanel;
	private SharedCombo<TypeItem> typeCombo;
	private SharedInput nameInput;
	
	public SaveQueryDialog(@NotNull UiContext context, @Nullable String projectId, @Nullable String query, @NotNull Runnable saveCallback) {
		this.context = context;
		this.request.projectId = projectId;
		this.request.query = query;
		this.saveCallback = saveCallback;
	}
	
	@Nullable
	public SharedDialog show(@Nullable SharedWidget referenceWidget) {
		// A query that is blank after trimming builds nothing, and the caller receives null
		// instead of a dialog.
		if (JSSharedUtil.isEmptyStringTrimmed(request.query)) {
			context.browserProxy().alert(context.localization().getString("bubblePanel.saveQueryDialog.queryIsEmpty"));
			return null;
		}
		rpcPanel = context.create().composite().rpcAwarePanel();
		rpcPanel.setContent(createGrid());
		dialog = context.create().composite().dialog().title(context.localization().getString("bubblePanel.saveQueryDialog.title")).setWidth(300).setContent(rpcPanel);
		createSaveButton();
		createCloseButton();
		dialog.show(referenceWidget);
		return dialog;
	}
	
	@NotNull
	private SharedWidget<?> createGrid() {
		// Two rows by two columns: labels in column 0, and the name input and type combo in column
		// 1.
		SharedGrid grid = context.create().composite().grid().resize(2, 2).setStylePrimaryName("cydevia-BubblePanel-SaveQuery-Grid");
		createGridLabel(grid.getCell(0, 0), context.localization().getString("bubblePanel.saveQueryDialog.name") + ':');
		createGridLabel(grid.getCell(1, 0), context.localization().getString("bubblePanel.saveQueryDialog.type") + ':');
		grid.getCell(0, 1).setWidget(createNameInput());
		grid.getCell(1, 1).setWidget(createTypeCombo());
		return grid;
	}
	
	private void createGridLabel(@NotNull SharedGridCell cell, @NotNull String label) {
		cell.setStylePrimaryName("cydevia-BubblePanel-SaveQuery-Label").setWidget(context.create().simple().label(label));
	}
	
	@NotNull
	private SharedWidget<?> createNameInput() {
		nameInput = context.create().input().plain().setStylePrimaryName("cydevia-BubblePanel-GenericBubble-MainInput").ensureDebugId(INPUT_ID);
		SharedPanel inputComposite = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-BubblePanel-GenericBubble-MainInputComposite");
		inputComposite.add(nameInput);
		nameInput.setFocusLater();
		return inputComposite;				
	}
	
	@NotNull
	private SharedCombo<TypeItem> createTypeCombo() {
		// save calls getType on the selected item without a null check, so this combo is
		// configured with emptySelectionIsProhibited.
		typeCombo = context.create().input().combo().emptySelectionIsProhibited().ensureDebugId(COMBO_ID);
		StrictListImpl<TypeItem> items = new StrictListImpl<TypeItem>();
		// Example: a project id of "  " trims to empty, so projectScope is false and the combo
		// lists only global and user.
		boolean projectScope = !StringUtils.isEmptyTrimmed(request.projectId);
		for (Type type :Type.values()) {
			if (type.shouldBeVisible(projectScope)) {
				items.add(new TypeItem(type));
			}
		}
		typeCombo.setItems(items.toImmutable());
		return typeCombo;
	}
	
	private void createSaveButton() {
		// The dialog is not closed by this button directly; it closes only from the success
		// callback of the persist call in save.
		dialog.addButton(context.localization().getString("bubblePanel.saveQueryDialog.saveButton"), false).setTitle(context.localization().getString("bubblePanel.saveQueryDialog.saveButton.tooltip")).addStyleDependentName("Green").addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				SaveQueryDialog.this.save();
			}
		});
	}
	
	private void createCloseButton() {
		// No click handler is attached here, so cancelling sends no request and never runs
		// saveCallback.
		dialog.addButton(context.localization().getString("bubblePanel.saveQueryDialog.cancelButton"), true).setTitle(context.localization().getString("bubblePanel.saveQueryDialog.cancelButton.tooltip"));
	}
	
	private void save() {
		request.name = nameInput.getValue();
		// A blank name shows an alert and returns with the dialog still open, so the user can
		// correct the name and press save again.
		if (StringUtils.isEmptyTrimmed(request.name)) {
			context.browserProxy().alert(context.localization().getString("bubblePanel.saveQueryDialog.enterName"));
			return;
		}
		TypeItem selectedItem = typeCombo.getSelectedItem();
		request.type = selectedItem.getType();
		// rpcPanel is handed to the callback; on success the dialog closes before saveCallback
		// runs, so a refresh done by the caller happens after closing.
		context.service().universalService().persist(request, new RPCExtendedCallback<SaveRequest>(null, rpcPanel, false) {
			@Override
			public void callback(SaveRequest result) {
				SaveQueryDialog.this.dialog.close();
				SaveQueryDialog.this.saveCallback.run();
			}
		});
	}
	
	/**
	 * Filled on the client and persisted on the server; persist is marked GwtIncompatible, so GWT
	 * leaves it out of client-side compilation.
	 */
	protected static class SaveRequest implements CanBePersistedOnServer {
		public String projectId;
		public String query;
		public String name;
		public Type type;
		public boolean isDefault;
		
		@Override
		@GwtIncompatible
		public void persist(@NotNull InternalWriteTransaction transaction) {
			final Scope scope;
			// User queries go to the user configuration; scope is assigned only because it is a
			// final local that every branch must set.
			if (type == Type.user) {
				scope = null;
				transaction.updateUserConfiguration(null).workitems().savedQueries().add(name, query, isDefault);
			} else {
				// Global queries use a null scope, while project queries build a project scope
				// from projectId through the read-only transaction context.
				if (type == Type.global) {
					scope = null;
				} else {
					scope = ((InternalReadOnlyTransaction) transaction).context().createScope().project(projectId);
				}
				transaction.updateConfiguration(scope).workitems().savedQueries().add(name, query, isDefault);
			}
		}
	}
	
	/**
	 * Wraps a Type for the combo; its label comes from the localization key
	 * "bubblePanel.saveQueryDialog.type." plus the enum name, for example
	 * "bubblePanel.saveQueryDialog.type.global", and it has no icon or tooltip.
	 */
	private final class TypeItem implements SharedItem {
		@NotNull private final Type type;
		public TypeItem(@NotNull Type type) {
			this.type = type;
		}
		@NotNull
		public Type getType() {
			return type;
		}
		@Override
		public String getIcon() {
			return null;
		}
		@Override
		@NotNull
		public String getLabel() {
			return context.localization().getString("bubblePanel.saveQueryDialog.type." + type.name());
		}
		@Override
		public String getTooltip() {
			return null;
		}
	}
}
