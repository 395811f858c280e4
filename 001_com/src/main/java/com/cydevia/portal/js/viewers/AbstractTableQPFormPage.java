/*
 * A page widget that wraps a TableQPForm built from a table and a preview, and registers it as a
 * child. Navigation parameters, extended parameters, rendering, change checks and the
 * parameters-changed callback are all forwarded to that form.
 */
package com.cydevia.portal.js.viewers;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.viewers.forms.IPreview;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;

import java.util.Map;

public abstract class AbstractTableQPFormPage extends JSPageWidget {
	/**
	 * Null after the one-argument constructor; a subclass using it must assign this field before
	 * any forwarding method runs, or those calls throw NullPointerException.
	 */
	protected  TableQPForm tableQPForm;
	
	public AbstractTableQPFormPage(ITableAndQP table, IPreview preview, JSPageWidgetEnum widget) {
		super(widget);
		tableQPForm = new TableQPForm(table, preview);
		registerChild(tableQPForm);
	}

	/**
	 * Builds no form and registers no child.
	 */
	public AbstractTableQPFormPage(JSPageWidgetEnum widget) {
		super(widget);
	}
	
	/*
	 * NAVIGATION
	 */
	public Map<String, String> getParameters() {
		return tableQPForm.getParameters();
	}

	public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
		tableQPForm.setParameters(context, subPath, parameters);
	}

	public void render(IHTMLJsBuilder toWrite) {
		tableQPForm.render(toWrite);
	}

	public boolean checkDiscardChanges() {
		return tableQPForm.checkDiscardChanges();	
	}

	public boolean areThereUnsavedChanges() {
		return tableQPForm.areThereUnsavedChanges();
	}

	/**
	 * Returns null rather than delegating to the form.
	 */
	public Element getJDOM() {
		return null;
	}

	public Map<String, IExtendedParameter> getExtendedParameters() {
		return tableQPForm.getExtendedParameters();
	}

	public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
		tableQPForm.setExtednedParameters(context, parameters);
	}

	public void setParametersChangedCallback(IJSCallback callback) {
		tableQPForm.setParametersChangedCallback(callback);
	}

	
}
