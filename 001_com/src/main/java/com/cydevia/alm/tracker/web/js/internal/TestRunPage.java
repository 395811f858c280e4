/*
 * Portal page that hosts one TestRunDetail, built with false and registered as its child, and
 * forwards every parameter, rendering and unsaved-change call to it. It adds only a fixed shortcut
 * icon and returns no JDOM node.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.dom.client.Node;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IEditorWidget;

import java.util.Map;

public class TestRunPage extends JSPageWidget implements IEditorWidget {
	private TestRunDetail detail;
	
    public TestRunPage(JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
        // Created once per page and never replaced, so all delegating calls reach the same detail.
        this.detail = new TestRunDetail(false);
        registerChild(detail);
    }
    
    public Map<String, String> getParameters() {
        return detail.getParameters();
    }

    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
    	detail.setParameters(context, subPath, parameters);
    }

    public Node getJDOM() {
        return null;
    }

	@Override
	public boolean checkDiscardChanges() {
		return detail.checkDiscardChanges();
	}

	@Override
	public boolean areThereUnsavedChanges() {
		return detail.areThereUnsavedChanges();
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		detail.render(builder);
	}

	@Override
	public Map<String, IExtendedParameter> getExtendedParameters() {
		// Extended parameters are handled wholly by the detail.
		return detail.getExtendedParameters();
	}

	@Override
	public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
		detail.setExtednedParameters(context, parameters);
	}

	@Override
	public void setParametersChangedCallback(IJSCallback callback) {
		detail.setParametersChangedCallback(callback);
	}

	@Override
	public String getShortcutIcon() {
		return "/cydevia/ria/images/topicIcons/testruns.png";
	}
}
