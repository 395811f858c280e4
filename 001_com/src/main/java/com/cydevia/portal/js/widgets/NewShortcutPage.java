/*
 * Runs a dialog page that saves the navigator's pending shortcut under a name, a type (favorites,
 * user, project or global) and an icon the user picks. The constructor builds the type choices the
 * permissions allow. getContent builds the form once and, on every call, resets the name, the
 * checkbox and the visibility of the scope option. OK triggers saveShortcut, which validates the
 * name, copies the form values into the shared JSShortcutData and calls the portal service. If the
 * service reports that the shortcut already exists, the user is asked to confirm and the save
 * repeats with overwrite set. On success the dialog closes and the navigator list for the chosen
 * type is refreshed.
 */
package com.cydevia.portal.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.portal.shared.navigation.JSShortcutPermisions;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;

public class NewShortcutPage extends AbstractDialogPage {
	private HTMLContainer infoContent = new HTMLContainer();
	private boolean created;
	private JComboBox<Integer> scopeCombo;
	private JTextBox nameBox;
	private JSCheckBox checkBox;
	private final PortalDataServiceAsync service = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));
	/**
	 * This is the instance held by NavigationControler, and saveShortcut edits it in place. Its
	 * name, type and icon therefore change even when the later save is declined at the overwrite
	 * prompt.
	 */
	private final JSShortcutData shortcutForSave;
	/**
	 * Id of the hidden table that holds the include-scope checkbox; fillInfoContent sets it and
	 * scopeComboSelectionChanged uses it to show or hide that table.
	 */
	private String scopeElementId;
	/**
	 * Type choices carry data values 4 favorites, 3 user, 2 project and 1 global; the
	 * global-context list never contains the project entry.
	 */
	private final ArrayList<JComboBox.ComboBoxItem<Integer>> globalItems;
	private final ArrayList<JComboBox.ComboBoxItem<Integer>> projectItems;
	private Dialog<IconSelectorPage> iconPicker;
	private JButton selectIconButton;
	private JIcon shortcutIcon;

	/**
	 * Example: with both permissions the project list is favorites, user, project, global. With
	 * neither permission, both lists hold only favorites and user.
	 */
	public NewShortcutPage(JSShortcutPermisions permisions) {
		shortcutForSave = NavigationControler.getInstance().getShortcutForSave();
		projectItems = new ArrayList<JComboBox.ComboBoxItem<Integer>>();
		projectItems.add(this.createFavoritesComboBoxItem());
		projectItems.add(this.createUserComboBoxItem());
		if (permisions.canCreateProjectShortcuts) {
			projectItems.add(this.createProjectComboBoxItem());
		}
		if (permisions.canCreateGlobalShortcuts) {
			projectItems.add(this.createGlobalComboBoxItem());
		}
		globalItems = new ArrayList<JComboBox.ComboBoxItem<Integer>>();
		globalItems.add(this.createFavoritesComboBoxItem());
		globalItems.add(this.createUserComboBoxItem());
		if (permisions.canCreateGlobalShortcuts) {
			globalItems.add(this.createGlobalComboBoxItem());
		}
		// The icon starts without a source; getContent sets one before each display.
		shortcutIcon = new JIcon(null, true);
		selectIconButton = new JButton(Localization.getString("definition.select"), null, Localization.getString("definition.select"), new IJSEventHandler() {

			@Override
			public void handleEvent(Event event, Node target) {
				selectIcon();
			}
		}, false, null);
		registerChild(selectIconButton);
	}

	private static JComboBox.ComboBoxItem<Integer> createUserComboBoxItem() {
		return new JComboBox.ComboBoxItem<Integer>(Localization.getString("definition.user"), null, null, null, 3, null);
	}

	private static JComboBox.ComboBoxItem<Integer> createProjectComboBoxItem() {
		return new JComboBox.ComboBoxItem<Integer>(Localization.getString("definition.project"), null, null, null, 2, null);
	}

	private static JComboBox.ComboBoxItem<Integer> createGlobalComboBoxItem() {
		return new JComboBox.ComboBoxItem<Integer>(Localization.getString("definition.global"), null, null, null, 1, null);
	}

	private static JComboBox.ComboBoxItem<Integer> createFavoritesComboBoxItem() {
		return new JComboBox.ComboBoxItem<Integer>(Localization.getString("definition.favorites"), null, null, null, 4, null);
	}

	/**
	 * Each call unregisters the previous picker and creates a fresh Dialog, so only the latest
	 * picker is a registered child. The picker receives shortcutIcon, the same widget whose URL
	 * saveShortcut stores.
	 */
	protected void selectIcon() {
		if (iconPicker != null) {
			unRegisterChild(iconPicker);
		}
		iconPicker = new Dialog<IconSelectorPage>(new IconSelectorPage(shortcutIcon), Localization.getString("administration.testing.selectIcon"), false);
		iconPicker.setHeight(550);
		iconPicker.setWidth(420);
		registerChild(iconPicker);
		iconPicker.show();
	}

	private void create() {
		// The list is chosen once from the current context: a project id selects projectItems,
		// otherwise globalItems. Because create runs only once per page, later context changes do
		// not swap the list.
		scopeCombo = new JComboBox<Integer>("", NavigationControler.getInstance().getCurrentContext().getScope().getProjectId() != null ? projectItems : globalItems, 100, false, false);
		scopeCombo.addListener(new JComboBox.Listener() {
			
			@Override
			public void selectionChanged() {
				scopeComboSelectionChanged();
			}
			
			@Override
			public void openChanged() {
			}
		});
		registerChild(scopeCombo);
		nameBox = new JTextBox("", shortcutForSave.name, false , false, null);
		registerChild(nameBox);

		checkBox = new JSCheckBox("", true, false);
		registerChild(checkBox);

		fillInfoContent();
	}

	private void fillInfoContent() {
		IHTMLJsBuilder builder = new HTMLBuilder();
		builder.appendTable("0", "2", null, null);

		builder.appendHTML("<tr>");
		builder.appendCellStart(null, null, "right", null, null, null);
		builder.appendText(Localization.getString("definition.name") + Localization.getString("definition.colon"));
		builder.appendHTML("</td><td>");
		nameBox.render(builder);
		builder.appendHTML("</td></tr><tr><td>");
		builder.appendHTML("&nbsp;");
		builder.appendHTML("</td><td>");
		builder.appendHTML("&nbsp;");
		builder.appendHTML("</td></tr><tr>");
		
		builder.appendCellStart(null, null, "right", null, null, null);
		builder.appendText(Localization.getString("definition.type")+Localization.getString("definition.colon"));
		builder.appendHTML("</td><td>");
		scopeCombo.render(builder);
		builder.appendHTML("</td></tr><tr>");
		
		builder.appendCellStart(null, null, "right", null, null, null);
		builder.appendText(Localization.getString("definition.icon")+Localization.getString("definition.colon"));
		builder.appendHTML("</td><td>");
		builder.appendTable("0", "0", null, null);
		builder.appendHTML("<tr>");
		builder.appendElementStart("td", null, "padding-right:4px;", null);
		shortcutIcon.render(builder);
		builder.appendHTML("</td><td>");
		selectIconButton.render(builder);
		builder.appendHTML("</td></tr></table>");
		builder.appendHTML("</td></tr><tr><td>");
		builder.appendHTML("</td><td>");
		// The true argument makes appendTable return the generated id. The table starts with
		// display none until scopeComboSelectionChanged shows it.
		scopeElementId = builder.appendTable("0", "2", null, "display: none", true, null);
		builder.appendHTML("<tr><td>");
		checkBox.render(builder);
		builder.appendHTML("</td><td>");
		builder.appendText(Localization.getString("dialog.newShortcut.includeScopeSelection"));
		builder.appendHTML("</td></tr></table>");
		builder.appendHTML("</td></tr></table>");

		infoContent.setHTMLContent(builder.toString());
	}

	/**
	 * overwrite is false on the first attempt from OK and true only after the user confirms
	 * replacing an existing shortcut.
	 */
	protected void saveShortcut(final boolean overwrite) {
		// The scope is read from the current context at call time and sent alongside the shortcut.
		IScope scope = NavigationControler.getInstance().getCurrentContext().getScope();
		String newName = nameBox.getValue();
		// A null or empty name produces the fill-name alert and no service call; an invalid name
		// produces a different alert.
		if (newName != null && newName.length() != 0) {
			if (!InvalidChars.SHORTCUT.isValidName(newName)) {
				JSSharedUtil.alert(Localization.getString("dialog.newShortcut.invalidShortcutName"));
			} else {
				shortcutForSave.name = newName;
				// Stores the selected type's data value, from 1 to 4, which succesfulSave later
				// switches on.
				shortcutForSave.definitionScope = scopeCombo.getSelectedItem().getData();
				shortcutForSave.icon = shortcutIcon.getUrl();
				// The scope selection is kept when the type hides the option (favorites or
				// project) or when the box is checked. Example: type User with the box unchecked
				// sets scope to null, while User with the box checked keeps it.
				if (!canIncludeScopeSelection() || checkBox.isChecked()) {
				} else {
					shortcutForSave.scope = null;
				}
				service.saveShortcut(shortcutForSave, scope, overwrite, new RPCCallback<Boolean>() {

					@Override
					public void callback(Boolean saved) {
						// false means a shortcut with this name already exists. Confirming
						// re-enters saveShortcut with overwrite true; declining leaves the dialog
						// open.
						if (saved) {
							succesfulSave();
						} else {
							if (JSSharedUtil.confirm(Localization.getString("dialog.newShortcut.shortcutExist", shortcutForSave.name), true)) {
								saveShortcut(true);
							}
						}
					}
				});
			}
		} else {
			JSSharedUtil.alert(Localization.getString("dialog.newShortcut.fillShortcutName"));
		}
	}

	private void scopeComboSelectionChanged() {
		// Shows the checkbox table only for types where canIncludeScopeSelection is true.
		JSUtil.showTable(Document.get().getElementById(scopeElementId), canIncludeScopeSelection());
	}

	/**
	 * Favorites (4) and project (2) return false; user (3) and global (1) return true.
	 */
	private boolean canIncludeScopeSelection() {
		if (scopeCombo.getSelectedItemData() == 4 || scopeCombo.getSelectedItemData() == 2) {
			return false;
		}
		return true;
	}

	@Override
	protected IHTMLJsWidget getContent() {
		String icon = shortcutForSave.icon;
		// A null or empty icon URL falls back to the default shortcuts image.
		shortcutIcon.setSrc(icon != null && !icon.isEmpty() ? icon : "/cydevia/ria/images/topicIcons/shortcuts.png");
		// The created flag keeps the form widgets from being rebuilt when the page is shown again.
		if (!created) {
			create();
			created = true;
		}
		nameBox.setValue(shortcutForSave.name);
		// The checkbox is reset to checked on each display, then the scope table visibility is
		// synced with the current combo selection.
		checkBox.setChecked(true);
		scopeComboSelectionChanged();
		return infoContent;
	}

	@Override
	protected IJSCallback getOkCallBack() {
		return new IJSCallback() {

			@Override
			public void callBack() {
				saveShortcut(false);
			}
		};
	}

	@Override
	protected String getOkLabel() {
		return Localization.getString("definition.add");
	}

	@Override
	protected String getTitle() {
		return Localization.getString("dialog.newShortcut");
	}

	@Override
	protected String getTitleImage() {
		return "/cydevia/ria/images/wizards/new_shortcut.gif";
	}

	@Override
	protected boolean showCancelButton() {
		return true;
	}

	@Override
	protected IJSCallback getSaveCallBack() {
		// No save-button action; this page saves only through OK.
		return null;
	}

	private void succesfulSave() {
		// The dialog is closed first, then only the navigator list matching the saved type is
		// refreshed; values outside 1 to 4 refresh nothing.
		closeCallBack.callBack();
		switch (shortcutForSave.definitionScope) {
		case 4:
			Navigator.getInstance().refreshFavoritesShortcuts();
			break;
		case 3:
			Navigator.getInstance().refreshUserShortcuts();
			break;
		case 2:
			Navigator.getInstance().refreshProjectShortcuts();
			break;
		case 1:
			Navigator.getInstance().refreshGlobalShortcuts();
			break;
		}
	}
}
