/*
 * Builds a dialog that collects a title and a query for a new custom set of one prototype and
 * sends them to the permissions service through saveCustomSet. The constructor creates the error
 * labels and inputs first, then createContent lays them out and addButtons wires Create and
 * Cancel. setPermsService must be called before Create is clicked; setTable is optional. On an OK
 * result the dialog closes and, when a table is set, a temporary table listener selects the new
 * set after the table refreshes. A duplicate-ID or invalid-query result leaves the dialog open and
 * shows the matching error label in place of the placeholder.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.model.CustomSetSaveData;
import com.cydevia.alm.ui.client.model.IPermsService;
import com.cydevia.alm.ui.client.model.IPermsServiceAsync;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.portal.shared.JSPerm;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("synthetic-access")
public class CreateCustomSetDialog {
	private static final String			QUERY_DEBUG_ID		= "createCustomSetQuery";	//$NON-NLS-1$
	private static final String			TITLE_DEBUG_ID		= "createCustomSetTitle";	//$NON-NLS-1$
	/**
	 * Stays null until setPermsService is called; the Create handler calls it without a null
	 * check.
	 */
	private IPermsServiceAsync			service;
	@NotNull
	private final UiContext				context;
	@NotNull
	private final IScope				scope;
	@NotNull
	private final SharedDialog			dialog;
	@NotNull
	private final SharedRpcAwarePanel	rpcPanel;
	@NotNull
	private SharedInput					titleInput;
	@NotNull
	private SharedInput					queryInput;
	/**
	 * The two error labels start hidden. They and the placeholder are toggled in opposite
	 * directions, so the blank line shows exactly when no error is shown.
	 */
	@NotNull
	private SharedLabel					duplicateId;
	@NotNull
	private SharedLabel					invalidQuery;
	@NotNull
	private SharedLabel					placeholder;
	/**
	 * Created only for the WorkItem, TestRun and Plan prototypes; otherwise it stays null and is
	 * never added.
	 */
	private SharedLabel					linkToTable;
	/**
	 * Optional; when null, a successful save only closes the dialog with no refresh or selection.
	 */
	private PermsTable					table;
	/**
	 * Prototype key such as "WorkItem", sent to the service and used to choose the hint and link
	 * path.
	 */
	@NotNull
	private String						prototype;
	/**
	 * Localized label, also used in selectNode as the URI of the group node that holds the new
	 * set.
	 */
	@NotNull
	private String						prototypeLabel;

	public CreateCustomSetDialog(@NotNull UiContext context, @NotNull IScope scope, @NotNull String protoLabel, @NotNull String prototype) {
		this.context = context;
		this.scope = scope;
		this.prototype = prototype;

		this.dialog = context.create().composite().dialog().title(context.localization().getString("permissions.createCustomSetDialog.title", protoLabel));	//$NON-NLS-1$
		this.dialog.setWidth(600);
		this.dialog.setHeight(300);

		this.rpcPanel = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);
		this.dialog.setContent(this.rpcPanel);
		this.duplicateId = context.create().simple().label(context.localization().getString("permissions.duplicateId")).setVisible(false).setStylePrimaryName("cydevia-CreateCustomSet-error"); //$NON-NLS-1$ //$NON-NLS-2$
		this.invalidQuery = context.create().simple().label(context.localization().getString("permissions.invalidQuery")).setVisible(false).setStylePrimaryName("cydevia-CreateCustomSet-error"); //$NON-NLS-1$ //$NON-NLS-2$
		this.placeholder = context.create().simple().htmlLabel("<br/>"); //$NON-NLS-1$
		// Any key-up in the title clears a duplicate-ID error, since editing the title may resolve
		// it.
		this.titleInput = context.create().input().plain().setStylePrimaryName("cydevia-CreateCustomSet-input").ensureDebugId(TITLE_DEBUG_ID) //$NON-NLS-1$
				.addKeyUpHandler(new SharedEventHandler() {

					@Override
					public void handle(@Nullable SharedEvent event) {
						CreateCustomSetDialog.this.duplicateId.setVisible(false);
						CreateCustomSetDialog.this.placeholder.setVisible(true);
					}
				});
		// Any key-up in the query clears an invalid-query error in the same way.
		this.queryInput = context.create().input().plain().setStylePrimaryName("cydevia-CreateCustomSet-input").ensureDebugId(QUERY_DEBUG_ID) //$NON-NLS-1$
				.addKeyUpHandler(new SharedEventHandler() {

					@Override
					public void handle(@Nullable SharedEvent event) {
						CreateCustomSetDialog.this.invalidQuery.setVisible(false);
						CreateCustomSetDialog.this.placeholder.setVisible(true);
					}
				});
		this.prototypeLabel = protoLabel;
		// Must run after the inputs and labels above exist, because createContent adds them to the
		// panel.
		createContent(protoLabel);
		addButtons();

	}

	public void setPermsService(@NotNull IPermsServiceAsync service) {
		this.service = service;
	}

	public void setTable(@NotNull PermsTable table) {
		this.table = table;
	}

	/**
	 * Stacks the error labels and placeholder, then a 2x2 grid of label and input pairs, then the
	 * optional hint.
	 */
	private void createContent(@NotNull String protoLabel) {
		SharedPanel panel = this.context.create().composite().verticalPanel();
		panel.add(this.duplicateId);
		panel.add(this.invalidQuery);
		panel.add(this.placeholder);

		SharedGrid grid = this.context.create().composite().grid().resize(2, 2);
		grid.getCell(0, 0).setWidget(createTitleLabel());
		grid.getCell(0, 1).setWidget(this.titleInput);
		grid.getCell(1, 0).setWidget(createQueryLabel());
		grid.getCell(1, 1).setWidget(this.queryInput);

		panel.add(grid);

		// In a global scope (no project ID), Plan and TestRun get a hint text without a link.
		// WorkItem always gets a link; for example, WorkItem with no project gives "#/workitems".
		if ("WorkItem".equals(this.prototype) || "TestRun".equals(this.prototype) || "Plan".equals(this.prototype)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if ((this.scope.getProjectId() == null) && (!"WorkItem".equals(this.prototype))) {//$NON-NLS-1$
				this.linkToTable = this.context.create().simple().htmlLabel(this.context.localization().getString("permissions.linkToTableGlobal", protoLabel)).setStylePrimaryName("cydevia-CreateCustomSet-hint");//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
			} else {
				String linkHtml = createLink(protoLabel);
				this.linkToTable = this.context.create().simple().htmlLabel(this.context.localization().getString("permissions.linkToTable", linkHtml)).setStylePrimaryName("cydevia-CreateCustomSet-hint"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			panel.add(this.linkToTable);
		}

		this.rpcPanel.setContent(panel);
	}

	@NotNull
	private String createLink(@NotNull String protoLabel) {
		StringBuffer html = new StringBuffer("<a target=\"blank\" style=\"color:#0000EE;\" href=\""); //$NON-NLS-1$
		html.append(createTableLink());
		html.append("\">"); //$NON-NLS-1$
		html.append(protoLabel);

		html.append("</a>"); //$NON-NLS-1$
		return html.toString();
	}

	@NotNull
	private String createTableLink() {
		// The context's project appears only when the scope has a project. For example, a project
		// scope with project P1 and prototype TestRun gives "#/project/P1/testruns". The switch
		// has no default case, so other prototypes would give just "#" or "#/project/P1", but only
		// the three listed prototypes reach this method.
		String project = this.context.currentProjectId();
		String url = "#"; //$NON-NLS-1$
		if (this.scope.getProjectId() != null) {
			url += "/project/" + project; //$NON-NLS-1$
		}

		switch (this.prototype) {
			case "WorkItem": //$NON-NLS-1$
				url += "/workitems"; //$NON-NLS-1$
				break;
			case "TestRun": //$NON-NLS-1$
				url += "/testruns"; //$NON-NLS-1$
				break;
			case "Plan": //$NON-NLS-1$
				url += "/plans"; //$NON-NLS-1$
				break;
		}

		return url;
	}

	private SharedLabel createTitleLabel() {
		// The red asterisk marks the field as required; the Create handler enforces this.
		String htmlLabel = "<span style='color:red'>*</span>" + this.context.localization().getString("definition.title") + this.context.localization().getString("definition.colon"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return this.context.create().simple().htmlLabel(htmlLabel).setStylePrimaryName("cydevia-CreateCustomSet-label"); //$NON-NLS-1$
	}

	private SharedLabel createQueryLabel() {
		String htmlLabel = "<span style='color:red'>*</span>" + this.context.localization().getString("definition.query") + this.context.localization().getString("definition.colon"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return this.context.create().simple().htmlLabel(htmlLabel).setStylePrimaryName("cydevia-CreateCustomSet-label"); //$NON-NLS-1$
	}

	private void addButtons() {
		this.dialog.addGreenButton(this.context.localization().getString("definition.create"), false) //$NON-NLS-1$
				.addClickHandler(new SharedEventHandler() {

					@Override
					public void handle(@Nullable SharedEvent event) {
						// The title is checked before the query, so each click raises at most one
						// alert and sends nothing while either field is blank or whitespace-only.
						if (CreateCustomSetDialog.this.titleInput.getValue().isEmpty() || (CreateCustomSetDialog.this.titleInput.getValue().trim().length() == 0)) {
							JSSharedUtil.alert(CreateCustomSetDialog.this.context.localization().getString("permissions.createCustomSetDialog.noTitle"));
						} else if (CreateCustomSetDialog.this.queryInput.getValue().isEmpty() || (CreateCustomSetDialog.this.queryInput.getValue().trim().length() == 0)) {
							JSSharedUtil.alert(CreateCustomSetDialog.this.context.localization().getString("permissions.createCustomSetDialog.noQuery"));
						} else {
							// The title is sent as typed, while the query is trimmed first.
							CreateCustomSetDialog.this.service.saveCustomSet(CreateCustomSetDialog.this.scope, CreateCustomSetDialog.this.titleInput.getValue(), CreateCustomSetDialog.this.queryInput.getValue().trim(),
									CreateCustomSetDialog.this.prototype, new RPCWidgetCallback<CustomSetSaveData>(null, CreateCustomSetDialog.this.rpcPanel, false) {

										@Override
										public void callback(CustomSetSaveData data) {
											if (data.result == IPermsService.CustomSetSaveResult.OK) {
												CreateCustomSetDialog.this.dialog.close();
												if (CreateCustomSetDialog.this.table != null) {
													// The listener is installed before refreshTable so
													// that when the table reports new data, selectNode
													// can select the new set by its URI. selectNode then
													// restores the table's listener. The custom-set menu
													// exists only in PermsQueryPanel's no-filter mode,
													// where that panel installs no listener of its own.
													CreateCustomSetDialog.this.table.setQueryChangedListener(new IQueryChangedListener() {

														@Override
														public void tableDataChanged() {
															CreateCustomSetDialog.this.selectNode(data.uri);
														}

														@Override
														public void queryChanged() {
															//do nothing
														}
													});
													CreateCustomSetDialog.this.table.refreshTable();
												}
											} else if (data.result == IPermsService.CustomSetSaveResult.DUPLICATE_ID) {
												// The dialog stays open, so the user can change the
												// title and retry. Any result other than the three
												// handled ones does nothing.
												CreateCustomSetDialog.this.duplicateId.setVisible(true);
												CreateCustomSetDialog.this.placeholder.setVisible(false);
											} else if (data.result == IPermsService.CustomSetSaveResult.INVALID_QUERY) {
												CreateCustomSetDialog.this.invalidQuery.setVisible(true);
												CreateCustomSetDialog.this.placeholder.setVisible(false);
											}
										}
									});
						}
					}

				});
		this.dialog.addButton(this.context.localization().getString("definition.cancel"), false).addClickHandler(new SharedEventHandler() { //$NON-NLS-1$

			@Override
			public void handle(@Nullable SharedEvent event) {
				// Because && binds tighter than ||, the dialog closes at once when both inputs are
				// empty; otherwise it closes only if the user confirms discarding.
				if (CreateCustomSetDialog.this.titleInput.getValue().isEmpty() && CreateCustomSetDialog.this.queryInput.getValue().isEmpty()
						|| JSSharedUtil.confirm(CreateCustomSetDialog.this.context.localization().getString("form.message.discardChanges"), true)) { //$NON-NLS-1$
					CreateCustomSetDialog.this.dialog.close();
				}

			}
		});
	}

	@NotNull
	public SharedDialog show(@Nullable SharedWidget referenceWidget) {
		this.dialog.show(referenceWidget);
		return this.dialog;
	}

	/**
	 * If no group node matches prototypeLabel, nothing is selected, but the listener is still
	 * reset.
	 */
	private void selectNode(String uri) {
		List<JTreeModelNode<JSPerm>> parent = this.table.getNodesForURIs(Collections.singleton(this.prototypeLabel));
		if (parent.size() > 0) {
			// Opening the parent makes the new child node visible when the group was
			// collapsed.
			parent.get(0).setOpen(true);
			// This set is empty when the new URI has no node; the current selection is still
			// cleared.
			Set<JTreeModelNode<JSPerm>> nodes = new HashSet<JTreeModelNode<JSPerm>>();
			nodes.addAll(this.table.getNodesForURIs(Collections.singleton(uri)));
			this.table.getModel().clearSelection();
			this.table.getModel().fireNodesSelected(nodes, false);
		}
		// This runs on every path, so the temporary listener from the Create handler fires only
		// once.
		this.table.resetQueryChangedListener();
	}
}
