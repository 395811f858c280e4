/*
 * Renders a wiki macro that lists notification layout files as a three-column table (work item
 * type, layout name, actions) below a button for creating a new layout. render stores the macro
 * data and builds the button and a holder; initTable fills the holder after sorting data.filenames
 * in place. Each row's edit button navigates to the layout detail page. Its remove button calls
 * the wiki data service and, on success, drops the name from data.filenames and reruns initTable.
 * The create button opens a dialog whose OK step checks the typed name and navigates to the same
 * detail page; filenames carry a work item type id plus a hyphen as prefix, or no prefix.
 */
package com.cydevia.alm.ui.shared.wiki.notifications;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.JSInputValidationUtil;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WMRNotificationLayoutsForm extends DefaultWikiMacroRenderer {

	/**
	 * Built-in layout names: the comparator puts them first in this order, and their remove
	 * buttons are always disabled.
	 */
	private static final String CREATED = "created"; //$NON-NLS-1$
	private static final String UPDATED = "updated"; //$NON-NLS-1$
	private static final String DELETED = "deleted"; //$NON-NLS-1$
	/**
	 * Grid reused for every table rebuild; initTable empties it before adding the header and rows,
	 * so a rebuild after a deletion does not duplicate rows.
	 */
	private HTMLComposite composite;
	private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
	/**
	 * Macro data from the latest render; the comparator, the row buttons and the dialog all read
	 * it, and deletions edit its filenames list.
	 */
	private NotificationLayoutsMacroData data;
	/**
	 * Created in render, and initTable hands it the rebuilt grid, so initTable must not run before
	 * render assigns it.
	 */
	private HTMLContainer tableHolder;

	public WMRNotificationLayoutsForm() {
		composite = new HTMLComposite();
		// Three columns, one per header cell added in initTable, so the three widgets added for
		// each file make up one row.
		composite.setLayout(new GridLayout(3, "0", DefaultWikiMacroRenderer.css().Table(), "width:60%;margin:auto;", false)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@SuppressWarnings("boxing")
	@Override
	public void render(final IHTMLBuilder builder, final WikiMacro macro) {
		data = (NotificationLayoutsMacroData) macro.data;
		HTMLComposite wrapper = new HTMLComposite();
		wrapper.setLayout(new RowLayout("10", null, "line-height:1.5em;", false)); //$NON-NLS-1$ //$NON-NLS-2$
		// Disabled when the user lacks modify permission; otherwise a click opens the
		// type-and-name dialog.
		JButton addNewItem = new JButton(Localization.getString("administration.notifications.createNewNotificationLayout"), "/cydevia/ria/images/actions/edit.gif", null, new IJSEventHandler() { //$NON-NLS-1$ //$NON-NLS-2$

			@Override
			public void handleEvent(final Event event, final Node target) {
				createSelectWorkItemTypeDialog(builder);
			}
		}, !data.hasModifyPermission, null);
		wrapper.addChild(addNewItem, null);
		// Registered with the parent widget before being rendered, the same order used for
		// tableHolder and for the dialog.
		builder.getParentWidget().registerChild(wrapper);
		wrapper.render(builder);
		tableHolder = new HTMLContainer();
		// initTable runs after tableHolder exists and before it is registered and rendered, so the
		// holder already has its content when rendered.
		initTable();
		builder.getParentWidget().registerChild(tableHolder);
		tableHolder.render(builder);
	}

	private void initTable() {
		composite.removeAllChildren();
		GridLayout.Data headerLayout = new GridLayout.Data(css().TableHeaderCell());
		composite.addChild(new HTMLTextWidget(Localization.getString("definition.workItemType")), headerLayout); //$NON-NLS-1$
		composite.addChild(new HTMLTextWidget(Localization.getString("definition.name")), headerLayout); //$NON-NLS-1$
		composite.addChild(new HTMLTextWidget(Localization.getString("definition.actions")), headerLayout); //$NON-NLS-1$
		GridLayout.Data cellLayout = new GridLayout.Data(css().TableCell());
		// Orders created, updated and deleted first, then by the work item type name resolved from
		// each prefix, then by the name with its type prefix removed. With types task named Task
		// and defect named Defect, [task-b, deleted, defect-z, task-a] sorts to [deleted,
		// defect-z, task-a, task-b].
		Comparator<String> comparator = new Comparator<String>() {

			@Override
			public int compare(final String o1, final String o2) {
				JSEnumOption wi1 = getWorkItemFrom(o1, data.wiTypes);
				JSEnumOption wi2 = getWorkItemFrom(o2, data.wiTypes);

				if (CREATED.equals(o1)) {
					return Integer.MIN_VALUE;
				}

				if (CREATED.equals(o2)) {
					return Integer.MAX_VALUE;
				}

				if (UPDATED.equals(o1)) {
					return Integer.MIN_VALUE + 1;
				}

				if (UPDATED.equals(o2)) {
					return Integer.MAX_VALUE - 1;
				}

				if (DELETED.equals(o1)) {
					return Integer.MIN_VALUE + 2;
				}

				if (DELETED.equals(o2)) {
					return Integer.MAX_VALUE - 2;
				}

				// Names without a known prefix all resolve to the same localized unspecific label,
				// so they end up next to each other.
				int compareWI = wi1.name.compareTo(wi2.name);
				if (compareWI != 0) {
					return compareWI;
				} else {
					// Both are unspecific, so there is no prefix to strip and the raw filenames
					// decide.
					if (wi1.id == null && wi2.id == null) {
						return o1.compareTo(o2);
					}
					String name1 = o1.replaceFirst(wi1.id + "-", ""); //$NON-NLS-1$ //$NON-NLS-2$
					String name2 = o2.replaceFirst(wi2.id + "-", ""); //$NON-NLS-1$ //$NON-NLS-2$
					return name1.compareTo(name2);
				}
			}
		};
		// Sorts the macro's own list in place, so the row order and later removals work on one
		// list.
		Collections.sort(data.filenames, comparator);
		for (final String filename : data.filenames) {
			// Each row shows the type's name (the unspecific label when no prefix matches), the
			// localized layout label and the action buttons.
			String workItemName = getWorkItemFrom(filename, data.wiTypes).name;
			composite.addChild(new HTMLTextWidget(workItemName), cellLayout);
			composite.addChild(new HTMLTextWidget(getLayoutTypeLabel(filename, data.wiTypes)), cellLayout);
			composite.addChild(createActionsWidget(filename), cellLayout);
		}
		tableHolder.setContent(composite);
	}

	@NotNull
	private String getLayoutTypeLabel(@NotNull String filename, @NotNull List<JSEnumOption> wiTypes) {
		String fileName = parseSimpleFilename(filename, wiTypes);
		String key = "administration.notifications.layout.type." + fileName; //$NON-NLS-1$
		return Localization.keyExists(key) ? Localization.getString(key) : fileName;
	}

	/**
	 * Returns filename without the prefix of the first type in wiTypes whose id plus hyphen starts
	 * it, or filename unchanged when none does.
	 */
	private String parseSimpleFilename(final String filename, final List<JSEnumOption> wiTypes) {
		for (JSEnumOption option : wiTypes) {
			if (filename.startsWith(option.id + "-")) {//$NON-NLS-1$
				return filename.replaceFirst(option.id + "-", "");//$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return filename;
	}

	/**
	 * Returns the first type whose id plus hyphen starts filename; otherwise a new option with a
	 * null id and the localized unspecific name, so callers always get an option but must allow a
	 * null id.
	 */
	private JSEnumOption getWorkItemFrom(final String filename, final List<JSEnumOption> wiTypes) {
		for (JSEnumOption option : wiTypes) {
			if (filename.startsWith(option.id + "-")) {//$NON-NLS-1$
				return option;
			}
		}
		return new JSEnumOption(null, Localization.getString("definition.unspecific"), null); //$NON-NLS-1$
	}

	/**
	 * Builds a two-column cell with an edit or view button and a remove button for one filename.
	 */
	private HTMLComposite createActionsWidget(final String filename) {
		final HTMLComposite composite = new HTMLComposite();
		composite.setLayout(new GridLayout(2, "5", null, null, false)); //$NON-NLS-1$
		final JSEnumOption workItemType = getWorkItemFrom(filename, data.wiTypes);
		final String name = filename.replaceAll(workItemType.id + "-", "");
		// Labeled Edit with modify permission and View otherwise, and never disabled. Both put the
		// prefix-free filename, type id, type label, project and name into the URL hash of the
		// detail page.
		JButton editButton = new JButton(data.hasModifyPermission ? Localization.getString("definition.edit")
				: Localization.getString("definition.view"), "/cydevia/ria/images/actions/edit.gif", null, new IJSEventHandler() { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			public void handleEvent(final Event event, final Node target) {
				String urlHash = "#page:notifications/notification_layouts_detail?filename=" + getFileName(filename, workItemType.id) //$NON-NLS-1$
						+ "&wiType=" + workItemType.id + "&wiLabel=" + workItemType.name + "&project=" + getProjectId() + "&name=" + name; //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
				NavigationControler.getInstance().navigate(urlHash);
			}
		}, false, null);
		composite.addChild(editButton, null);

		// Built-in layouts cannot be removed, and nothing can be removed without modify
		// permission.
		boolean disabled = UPDATED.equals(filename) || CREATED.equals(filename) || DELETED.equals(filename) || !data.hasModifyPermission;
		JButton removeButton = new JButton(Localization.getString("definition.remove"),  //$NON-NLS-1$
				"/cydevia/ria/images/actions/delete.gif", null, new IJSEventHandler() { //$NON-NLS-1$

					@Override
					public void handleEvent(final Event event, final Node target) {
						// The confirmation names the file as id-name for typed layouts and as the
						// bare filename for unspecific ones.
						boolean confirm = JSSharedUtil
								.confirm(
										Localization
												.getString(
														"administration.notifications.message.deleteXmlFile", workItemType.id == null ? filename : workItemType.id + "-" + getFileName(filename, workItemType.id)), //$NON-NLS-1$ //$NON-NLS-2$
										true);
						if (confirm) {
							// The server file is notification_layout_<name>.xml; for task-alert
							// that is notification_layout_alert.xml, sent with type id task and
							// the project id.
							service.removeConfigLocation("notification_layout_" + getFileName(filename, workItemType.id) + ".xml", workItemType.id,
									getProjectId(), new RPCRegisteredCallback<String>() {

										@Override
										public void callback(final String result) {
											// Only this result counts as success: the row is
											// dropped by removing filename from the shared list
											// and rebuilding the whole table, while any other
											// result is shown in an alert.
											if (WikiDataService.CONFIGURATION_REMOVED.equals(result)) {
												data.filenames.remove(filename);
												initTable();
											} else {
												JSSharedUtil.alert(Localization.getString(
														"administration.workItems.message.removeConfigurationFailed", result)); //$NON-NLS-1$
											}
										}
									});
						}
					}
				}, disabled, null);
		composite.addChild(removeButton, null);

		return composite;
	}

	/**
	 * Removes the id-plus-hyphen prefix when id is non-null and the prefix is present, else
	 * returns filename as it is. With id task, task-alert yields substring from index 5, alert;
	 * with a null id, filename comes back unchanged.
	 */
	protected String getFileName(final String filename, final String id) {
		if (id != null && filename != null && filename.startsWith((id + "-"))) {
			return filename.substring(id.length() + 1);
		}
		return filename;
	}

	/**
	 * Opens a 470 by 250 dialog offering data.wiTypes; the dialog is registered with the builder's
	 * parent widget before show is called.
	 */
	private void createSelectWorkItemTypeDialog(final IHTMLBuilder builder) {
		Dialog<NewNotificationLayoutDialogPage> dialog = new Dialog<NewNotificationLayoutDialogPage>(new NewNotificationLayoutDialogPage(data.wiTypes),
				Localization.getString("administration.notifications.createNewNotificationLayout"), true);
		dialog.setWidth(470);
		dialog.setHeight(250);
		builder.getParentWidget().registerChild(dialog);
		dialog.show();
	}

	/**
	 * Dialog content: a type combo and a name box on a two-column label/field grid; OK navigates
	 * to the detail page for a new layout.
	 */
	private class NewNotificationLayoutDialogPage extends AbstractDialogPage {

		HTMLComposite pageHolder;

		private JTextBox nameBox;
		private JComboBox<String> typesCombo;

		@SuppressWarnings("boxing")
		public NewNotificationLayoutDialogPage(final ArrayList<JSEnumOption> wiTypes) {
			pageHolder = new HTMLComposite();
			pageHolder.setLayout(new GridLayout(2, "5", null, "margin: 4px;")); //$NON-NLS-1$ //$NON-NLS-2$
			GridLayout.Data layoutData = new GridLayout.Data(DefaultWikiMacroRenderer.css().LabelStyleClass());

			pageHolder.addChild(new HTMLTextWidget(Localization.getString("definition.workItemType") + ":"), layoutData); //$NON-NLS-1$ //$NON-NLS-2$
			List<JComboBox.ComboBoxItem<String>> wiItems = new ArrayList<JComboBox.ComboBoxItem<String>>();
			// The first entry is the unspecific choice with a null value, and each work item type
			// follows with its id as value.
			wiItems.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.unspecific"), null, null,
					Localization.getString("administration.notifications.tooltip.notMergedWithUnspecific"), null, null, null)); //$NON-NLS-1$
			for (JSEnumOption option : wiTypes) {
				wiItems.add(new JComboBox.ComboBoxItem<String>(option.name, option.id, option.getIconUrl(), option.description, null, null));
			}
			typesCombo = new JComboBox<String>("", wiItems, 150, false, false); //$NON-NLS-1$
			pageHolder.addChild(typesCombo, null);

			pageHolder.addChild(new HTMLTextWidget(Localization.getString("definition.name") + ":"), layoutData); //$NON-NLS-1$ //$NON-NLS-2$
			nameBox = new JTextBox("name", "", false, true, null); //$NON-NLS-1$ //$NON-NLS-2$
			nameBox.setFullSize();
			pageHolder.addChild(nameBox, null);
		}

		@Override
		protected IHTMLJsWidget getContent() {
			return pageHolder;
		}

		@Override
		protected IJSCallback getOkCallBack() {
			return new IJSCallback() {

				@Override
				public void callBack() {
					// Names refused by validateTextForInvalidChars trigger an alert listing the
					// invalid characters. A valid name goes into the hash as filename, together
					// with the chosen item's value and text and the project id.
					if (JSInputValidationUtil.validateTextForInvalidChars(nameBox.getValue())) {
						String urlHash = "#page:notifications/notification_layouts_detail?filename=" + nameBox.getValue() + "&wiType=" //$NON-NLS-1$ //$NON-NLS-2$
								+ typesCombo.getSelectedItem().getValue() + "&wiLabel=" + typesCombo.getSelectedItem().getText() + "&project=" //$NON-NLS-1$//$NON-NLS-2$
								+ getProjectId();
						NavigationControler.getInstance().navigate(urlHash);
					} else {
						JSSharedUtil.alert(Localization.getString("administration.notifications.message.nameInputValidation") + JSInputValidationUtil.ID_INVALID_CHARS_UI);
					}

				}
			};
		}

		@Override
		protected String getOKButtonIconURL() {
			return "/cydevia/ria/images/wizards/next.gif"; //$NON-NLS-1$
		}

		@Override
		protected IJSCallback getSaveCallBack() {
			return null;
		}

		@Override
		protected String getTitle() {
			return Localization.getString("administration.notifications.createNewNotificationLayout"); //$NON-NLS-1$
		}

		@Override
		protected String getTitleImage() {
			return "/cydevia/ria/images/wizards/feedback.gif"; //$NON-NLS-1$
		}

		/**
		 * Cancel is shown beside the OK button, which carries the definition.next label.
		 */
		@Override
		protected boolean showCancelButton() {
			return true;
		}

		@Override
		protected String getOkLabel() {
			return Localization.getString("definition.next"); //$NON-NLS-1$
		}
	}
}
