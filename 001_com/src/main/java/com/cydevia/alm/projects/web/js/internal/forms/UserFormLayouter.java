/*
 * Lays out the user form: a bold header with the user's name and a red disabled marker, then a
 * table row holding the avatar, the main field list, and a second list with the password and
 * license fields, then preview panels for description, global roles, project roles, time-split
 * assignments and votes. The constructor builds and registers these parts. getFieldContainer
 * routes each field id to the panel cell or list that holds its editor, and isPanelEditor reports
 * which fields are edited inside a panel. render asks the form for each panel's visibility at
 * render time, so the panels shown follow the form's mode and data.
 */
package com.cydevia.alm.projects.web.js.internal.forms;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.FormPanel;
import com.cydevia.portal.js.viewers.forms.PreviewFormPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.Nullable;

public class UserFormLayouter extends AbstractFormLayouter<UserForm> {
	private MyValueList fieldsList;
	private MyValueList passFieldsList;
	private FormPanel descriptionPanel;
	private FormPanel globalRolesPanel;
	private FormPanel projectRolesPanel;
	private FormPanel projectAssignemntsPanel;
	private FormPanel votesPanel;
	private AvatarWidget avatarWidget;
	
	public UserFormLayouter(final UserForm form) {
		super(form);

		// After an avatar change the form is refreshed. A change is refused, with an alert, while
		// the form has unsaved changes.
		avatarWidget = new AvatarWidget() {

			@Override
			protected void avatarChanged() {
				super.avatarChanged();
				form.refresh();
			}

			@Override
			protected boolean validate() {
				if (form.areThereUnsavedChanges()) {
					JSSharedUtil.alert(Localization.getString("myAccount.message.saveBeforeAvatarChange"));
					return false;
				} else {
					return true;
				}
			}
		};
		registerChild(avatarWidget);

		fieldsList = new MyValueList(form, css().SimpleContainer());
		fieldsList.addWidget(new ScalarFieldWidget(form, "name"));
		fieldsList.addWidget(new ScalarFieldWidget(form, "initials"));
		fieldsList.addWidget(new ScalarFieldWidget(form, "id"));
		fieldsList.addWidget(new ScalarFieldWidget(form, "email"));
		fieldsList.addWidget(new ScalarFieldWidget(form, "disabledNotifications"));	
		
		// The password fields and licenseType share this second list, which is rendered in a
		// top-aligned cell beside the main list.
		passFieldsList = new MyValueList(form, css().SimpleContainer());
		passFieldsList.addWidget(new ScalarFieldWidget(form, "newPassword"));
		passFieldsList.addWidget(new ScalarFieldWidget(form, "newPassword2"));
		passFieldsList.addWidget(new ScalarFieldWidget(form, "licenseType"));

		descriptionPanel = new PreviewFormPanel(form, Localization.getString("field.User.description.label"), Localization.getString("definition.edit"));
		registerChild(descriptionPanel);
		descriptionPanel.setContent(new ScalarFieldWidget(form, "description"));
		
		globalRolesPanel = new PreviewFormPanel(form, Localization.getString("field.User.globalRoles.label"), Localization.getString("definition.edit"));
		registerChild(globalRolesPanel);
		globalRolesPanel.setContent(new ListFieldWidget(form, "globalRoles"));

		projectRolesPanel = new PreviewFormPanel(form, Localization.getString("field.User.projectRoles.label"), Localization.getString("definition.edit"));
		registerChild(projectRolesPanel);
		projectRolesPanel.setContent(new ListFieldWidget(form, "projectRoles"));
		
		projectAssignemntsPanel = new PreviewFormPanel(form, Localization.getString("field.User.time-splitAssignments.label"), Localization.getString("definition.edit"));
		registerChild(projectAssignemntsPanel);
		projectAssignemntsPanel.setContent(new ListFieldWidget(form, "time-splitAssignments"));		
		
		votesPanel = new PreviewFormPanel(form, Localization.getString("field.User.votes.label"), Localization.getString("definition.edit"));
		registerChild(votesPanel);
		votesPanel.setContent(new ListFieldWidget(form, "votes"));
	}

	@Override
	protected Element getFieldContainer(String fieldId) {
		if ("description".equals(fieldId)) {
			return descriptionPanel.getContentTd();
		}
		
		if ("globalRoles".equals(fieldId)) {
			return globalRolesPanel.getContentTd();
		}
		
		if ("projectRoles".equals(fieldId)) {
			return projectRolesPanel.getContentTd();
		}
		
		// The hyphenated id must match the one given to the panel's list widget, or the editor
		// will not find its cell.
		if ("time-splitAssignments".equals(fieldId)) {
			return projectAssignemntsPanel.getContentTd();
		}
		
		if ("votes".equals(fieldId)) {
			return votesPanel.getContentTd();
		}
		
		// These three ids go to the second list. Any other id falls through to the main list.
		if ("newPassword".equals(fieldId)) {
			return passFieldsList.getFieldContainer(fieldId);
		} else if ("newPassword2".equals(fieldId)) {
			return passFieldsList.getFieldContainer(fieldId);
		} else if ("licenseType".equals(fieldId)) {
			return passFieldsList.getFieldContainer(fieldId);
		}
			
		return fieldsList.getFieldContainer(fieldId);
	}

	@Override
	public boolean isPanelEditor(String fieldId) {
		// These ids are edited inside a panel; fields in the two lists are not.
		if ("description".equals(fieldId) || 
			"globalRoles".equals(fieldId) || 
			"projectRoles".equals(fieldId) || 
			"watches".equals(fieldId) || 
			"time-splitAssignments".equals(fieldId) || 
			"votes".equals(fieldId)) {
			
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void render(IHTMLJsBuilder builder) {
		renderContainerStart(builder);
		
		builder.appendElementStart("div", null, "font-size:15px;font-weight:bold;", null);		
		String name = (String)form.getData().getValue("name");
		builder.appendText(name);
		// The disabled marker is a red span built from the localized bracket strings around the
		// disabled label.
		if(form.getData().isDisabled()) {
			builder.appendHTML("<span style='color:red'> ");
			builder.appendHTML(Localization.getString("definition.openSquareBracket"));
			builder.appendHTML(Localization.getString("administration.userManagement.label.disabled"));
			builder.appendHTML(Localization.getString("definition.closeSquareBracket"));
			builder.appendHTML("</span>");
		}	
		builder.appendHTML("</div>");
		
		builder.appendHTML("<table><tr><td>");
		// The avatar can be changed only while viewing an existing record whose data can be
		// modified. It is read-only in create or edit mode.
		avatarWidget.setReadOnly(form.isCreateMode() || form.isEditMode() || form.getData().cannotModify());
		avatarWidget.setUser(form.getData());
		avatarWidget.render(builder);
		builder.appendHTML("</td><td>");
		
		fieldsList.render(builder);
		
		builder.appendHTML("</td>");
		
		// The cell is aligned to the top, so a short password list stays beside the top of the
		// main list.
		builder.appendCellStart(null, null, null, "top", null, null);
		passFieldsList.render(builder);
		
		builder.appendHTML("</td></tr></table>");
		
		if(form.isFieldVisible("description")) {
			descriptionPanel.render(builder);
		}
		
		if(form.isFieldVisible("globalRoles")) {
			globalRolesPanel.render(builder);
		}
		if(form.isFieldVisible("projectRoles")) {
			projectRolesPanel.render(builder);
		}
		// The assignments panel also needs canUsePercentualAssignment in the workbench init data.
		if(form.isFieldVisible("time-splitAssignments") && Workbench.getInstance().getInitData().canUsePercentualAssignment) {
			projectAssignemntsPanel.render(builder);
		}
		if(form.isFieldVisible("votes")) {
			votesPanel.render(builder);
		}	
		
		renderContainerEnd(builder);
	}
	
	@Override
	@Nullable
	protected MyValueList getHandleOverField() {
		return fieldsList;
	}
}
