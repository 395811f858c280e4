/*
 * Lays out a category form: id and name in a simple value list, then a description panel with its
 * own edit label. getFieldContainer sends the description field to the panel's content cell and
 * every other field to the list. isPanelEditor marks description as the only panel-edited field.
 * render wraps both parts between the inherited container start and end.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.FormPanel;
import com.cydevia.portal.js.viewers.forms.PreviewFormPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.Nullable;

public class CategoryFormLayouter extends AbstractFormLayouter<CategoryForm> {

	private MyValueList fieldsList;
	private FormPanel descriptionPanel;

	public CategoryFormLayouter(CategoryForm form) {
		super(form);

		// Fields are added in display order, id then name.
		fieldsList = new MyValueList(form, css().SimpleContainer());
		fieldsList.addWidget(new ScalarFieldWidget(form, "id")); //$NON-NLS-1$
		fieldsList.addWidget(new ScalarFieldWidget(form, "name")); //$NON-NLS-1$

		descriptionPanel = new PreviewFormPanel(form, Localization.getString("field.Category.description.label"), Localization.getString("definition.edit")); //$NON-NLS-1$ //$NON-NLS-2$
		registerChild(descriptionPanel);
		descriptionPanel.setContent(new ScalarFieldWidget(form, "description")); //$NON-NLS-1$
	}

	@Override
	protected Element getFieldContainer(String fieldName) {
		// Must agree with isPanelEditor: both treat "description" as the panel field.
		if ("description".equals(fieldName)) { //$NON-NLS-1$
			return descriptionPanel.getContentTd();
		}

		// Any other name, unknown ones included, is passed on to the value list.
		return fieldsList.getFieldContainer(fieldName);
	}

	@Override
	public boolean isPanelEditor(String field) {
		return "description".equals(field); //$NON-NLS-1$
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		renderContainerStart(builder);
		fieldsList.render(builder);
		// The panel is rendered after the list, so the description appears below id and name.
		descriptionPanel.render(builder);
		renderContainerEnd(builder);
	}

	@Override
	@Nullable
	protected MyValueList getHandleOverField() {
		return fieldsList;
	}

}
