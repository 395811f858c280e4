/*
 * Wraps one CalendarForm, built for either a user or a base calendar, as a page widget. Every
 * parameter getter and setter, the change callback, both unsaved-change checks and render pass
 * straight through to that form. The form is registered as a child in the constructor so the
 * widget framework handles it as part of this page.
 */
package com.cydevia.portal.js.calendar.internal;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;

import java.util.Map;

public class CalendarPage extends JSPageWidget {
	private CalendarForm form;

	/**
	 * The flag is passed unchanged to the form; the two subclasses fix it to true or false.
	 */
	public CalendarPage(boolean isUserCalendar, JSPageWidgetEnum widgetEnum){
		super(widgetEnum);
		this.form = new CalendarForm(isUserCalendar);
		registerChild(this.form);
	}
	
	public Map<String, IExtendedParameter> getExtendedParameters() {
		return this.form.getExtendedParameters();
	}

	public Map<String, String> getParameters() {
		return this.form.getParameters();
	}

	public void setExtednedParameters(PortalSiteContext site,
			Map<String, IExtendedParameter> parames) {
		this.form.setExtednedParameters(site, parames);
	}

	public void setParameters(PortalSiteContext site, String parametersUrl,
			Map<String, String> params) {
		this.form.setParameters(site, parametersUrl, params);
	}

	public void setParametersChangedCallback(IJSCallback callback) {
		this.form.setParametersChangedCallback(callback);
	}
	
	public boolean checkDiscardChanges(){
		return this.form.checkDiscardChanges();
	}
	
	public boolean areThereUnsavedChanges(){
		return this.form.areThereUnsavedChanges();
	}
	
	public void render(IHTMLJsBuilder builder) {
		this.form.render(builder);
	}
}
