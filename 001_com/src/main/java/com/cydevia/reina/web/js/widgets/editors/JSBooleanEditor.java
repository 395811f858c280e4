/*
 * Edits a nullable Boolean with one check box. The box is created the first time either initialize
 * method runs, and is registered as a child. Ticking or clearing the box writes to the model, and
 * model changes are pushed back into the box. A null value is shown unchecked.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.JSCheckBox;

public class JSBooleanEditor extends JSSingleEditor<Boolean> {
	private JSCheckBox checkBox;
	
	private void createCheckBox() {
		if (checkBox==null) {
			checkBox = new JSCheckBox("", isChecked(), true);
			registerChild(checkBox);
			// Example: with old data null, clearing the box keeps the model null; with old data
			// false, clearing gives false; a ticked box always gives true.
			checkBox.setValueChangedCallback(new IJSCallback() {
				@Override
				public void callBack() {
					boolean checked=checkBox.isChecked();

					//if the original value was null and the check box is unchecked, in fact leave the value null
					if (checked || model.getOldData()!=null) {
						model.setData(checked);
					}
					else {
						model.setData(null);
					}
				}
			});
		}
	}

	/**
	 * Treats a null model value as unchecked.
	 */
	private boolean isChecked()
	{
		boolean checked = model.getData()==null? false : model.getData();
		
		return checked;
	}

	@Override
	protected void activate() {
		super.activate();
		if (checkBox!=null)
			checkBox.setReadOnly(model.isReadOnly());
	}

	@Override
	protected void deactivate() {
		super.deactivate();
		if (checkBox!=null)
			checkBox.setReadOnly(model.isReadOnly());
	}

	/**
	 * render and this method use checkBox without a null check, so one of the initialize methods
	 * must have run first.
	 */
	@Override
	protected void dataChanged2() {
		checkBox.setChecked(isChecked());
	}

	@Override
	public JSEditorModel<Boolean> createModel(Boolean data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean required) {
		this.model = new JSEditorModel<Boolean>(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
		addModelListener();
		// Does nothing until the check box exists; createCheckBox then reads the current value
		// itself.
		updateState();
		return this.model;
	}

	private void updateState() {
		if (checkBox!=null)
			checkBox.setChecked(isChecked());
	}

	@Override
	protected void initializeEditOnDemand() {
		createCheckBox();
		super.initializeEditOnDemand();
	}

	@Override
	protected void initializeFullEdit() {
		createCheckBox();
		super.initializeFullEdit();
	}

	@Override
	protected void allowedValuesChanged2() {
	}

	@Override
	public void render(IHTMLJsBuilder b) {
		renderContainerStart(b);
		checkBox.render(b);
		renderContainerEnd(b);
	}

	@Override
	public String validate() {
		//none
		return null;
	}
}
