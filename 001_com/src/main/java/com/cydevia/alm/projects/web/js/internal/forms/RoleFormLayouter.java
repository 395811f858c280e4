/*
 * Lays out a role form as a simple field list holding the id field, plus the defaultView field
 * when the workbench init data has canUsePDI set, followed by a preview panel holding the users
 * list. The constructor builds and registers these parts, getFieldContainer routes each field id
 * to where its editor goes, and render writes the list and then the panel between the container
 * start and end.
 */
package com.cydevia.alm.projects.web.js.internal.forms;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.FormPanel;
import com.cydevia.portal.js.viewers.forms.PreviewFormPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.Nullable;

public class RoleFormLayouter extends AbstractFormLayouter<RoleForm> {

	private MyValueList fieldsList;
	private FormPanel usersPanel;

	public RoleFormLayouter(RoleForm form) {
		super(form);
		
		fieldsList = new MyValueList(form, css().SimpleContainer());
		fieldsList.addWidget(new ScalarFieldWidget(form, "id"));
		if (Workbench.getInstance().getInitData().canUsePDI) {
			fieldsList.addWidget(new ScalarFieldWidget(form, "defaultView"));
		}
		
		usersPanel = new PreviewFormPanel(form, Localization.getString("field.Role.users.label"), Localization.getString("definition.edit"));
		registerChild(usersPanel);
		usersPanel.setContent(new ListFieldWidget(form, "users"));
	}
	
	@Override
	protected Element getFieldContainer(String fieldId) {
		// The users editor goes into the panel's content cell. Every other field id is handed to
		// the field list.
		if ("users".equals(fieldId)) {
			return usersPanel.getContentTd();
		}
		
		return fieldsList.getFieldContainer(fieldId);
	}
	
	@Override
	public boolean isPanelEditor(String fieldId) {
		// Only the users field is edited inside its panel. The id and defaultView fields are
		// edited in the list.
		return "users".equals(fieldId);
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		renderContainerStart(builder);
		fieldsList.render(builder);
		usersPanel.render(builder);
		renderContainerEnd(builder);
	}
	
	@Override
	@Nullable
	protected MyValueList getHandleOverField() {
		return fieldsList;
	}

}
