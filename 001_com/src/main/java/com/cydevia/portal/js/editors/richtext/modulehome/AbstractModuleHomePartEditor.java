/*
 * Base for module home part editors that keeps one modified-change callback; subclasses fire it
 * through fireModifiedChangeCallback, which does nothing while no callback is set, and validate
 * and prepareDataForSave do nothing by default.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.cydevia.reina.web.js.util.IJSCallback;

public abstract class AbstractModuleHomePartEditor implements IModuleHomePartEditor {

	private IJSCallback callback;

	@Override
	public final void setModifiedChangeCallback(IJSCallback callback) {
		this.callback = callback;
	}

	protected void fireModifiedChangeCallback() {
		if (callback != null) {
			callback.callBack();
		}
	}
	
	@Override
	public String validate() {
		return null;
	}

	@Override
	public void prepareDataForSave() {
	}

}
