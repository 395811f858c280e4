/*
 * Preview form for one category object, with edit, save, history, iterator and refresh toolbar
 * buttons. The constructor creates the toolbar first and then installs a CategoryFormLayouter as
 * the form's layouter. Saving builds a JSCategory from the model URI and the changed values and
 * sends it to the object data service with the role of the current navigation context.
 * isRightInstance rejects any object that is not a JSCategory and shows an escaped error message
 * instead.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.internal.shared.JSCategory;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.model.PObjectDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CategoryForm extends PreviewForm<JSCategory, FormModel, CategoryFormLayouter> {

	private final PObjectDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<PObjectDataService>create(PObjectDataService.class));

	public CategoryForm(boolean createUnderTable) {
		super(createUnderTable, false);

		// Asks for both edit and save buttons; the override below adds history, iterator and
		// refresh buttons after the inherited ones.
		createToolbarButtons(true, true);

		layouter = new CategoryFormLayouter(this);
		registerChild(layouter);
	}

	@Override
	protected FormModel createFormModel() {
		return new FormModel();
	}

	@Override
	protected void executeSave(@NotNull SaveChanges changes, RPCCallback saveCallback) {
		// The saved object carries only changes.getChangedValues(), keyed to the URI of the model
		// being edited.
		JSCategory object = new JSCategory(model.getUri(), changes.getChangedValues());
		service.saveInstance(object, null, NavigationControler.getInstance().getCurrentContext().getRole(), saveCallback);
	}

	@Override
	protected boolean isRightInstance(IJSUIObject instance) {
		if (!(instance instanceof JSCategory)) {
			// The message is escaped as a whole, so localized text with markup characters is shown
			// literally.
			displayAuxContent(
		    HTMLBuilder.escape2(Localization.getString("definition.error") + Localization.getString("definition.colon") + " " + Localization.getString("form.workitem.message.objectIsNotCategory")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		    true
			);
			return false;
		}

		return true;
	}

	@Override
	public String getPrototypeName() {
		return "Category"; //$NON-NLS-1$
	}
	
	@Override
	protected Map<String, Object> getValuesForSave() {
		Map<String,Object> values = super.getValuesForSave();
		// In create mode the project value from data is copied into the save map, so a new
		// category keeps its project even though the layouter shows no project field.
		if(isCreateMode()) {
			values.put("project",data.getValue("project")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return values;
	}
	
	@Override
	protected void createToolbarButtons(boolean createEdit, boolean createSave) {
		// The inherited buttons come first; history, iterator and refresh buttons are then added
		// in that order.
		super.createToolbarButtons(createEdit, createSave);

		createHistoryButton();
		createIteratorButtons();
		
		createSimpleRefreshButton();
	}
	
}
