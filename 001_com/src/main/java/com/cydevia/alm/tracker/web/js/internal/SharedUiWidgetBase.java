/*
 * Base page widget that nests an RpcAwarePanel inside an HTMLJsGwtWidget wrapper inside an
 * HTMLSimpleContainer, each with its own CSS class, and registers the container as its child.
 * render draws only the container, so subclasses show content by setting widgets on panel.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.dom.client.Node;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.widgets.RpcAwarePanel;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.IEditorWidget;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SharedUiWidgetBase extends JSPageWidget implements IEditorWidget {
	@NotNull
	protected final RpcAwarePanel panel;
	@NotNull
	protected final HTMLJsGwtWidget wrapper;
	@NotNull
	protected final HTMLSimpleContainer container;

	public SharedUiWidgetBase(JSPageWidgetEnum widgetEnum) {
		super(widgetEnum);
		this.panel = new RpcAwarePanel();
		this.panel.setStylePrimaryName("cydevia-dle-RpcPanel");
		this.wrapper = new HTMLJsGwtWidget(panel);
		this.wrapper.setCssClass("cydevia-dle-Wrapper");
		this.container = new HTMLSimpleContainer();
		this.container.setCssClass("cydevia-dle-Container");
		this.container.setContent(wrapper);
		registerChild(container);
	}

	@Override
	public final Node getJDOM() {
		// Returns no node; the widget draws itself through render.
		return null;
	}

	@Override
	public final void render(IHTMLJsBuilder builder) {
		container.render(builder);
	}

	@Override
	public Map<String, IExtendedParameter> getExtendedParameters() {
		// No extended parameters are supported: this returns null and the setter below ignores its
		// input.
		return null;
	}

	@Override
	public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
	}

	@Override
	public void setParametersChangedCallback(IJSCallback callback) {
	}
}
