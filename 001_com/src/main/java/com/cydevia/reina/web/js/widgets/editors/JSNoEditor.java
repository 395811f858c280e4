/*
 * Read-only editor that shows its model's value as rendered HTML inside a div, with no input
 * controls. createModel must run before render, since render reads the model's data; render writes
 * the div with an id from the builder, and getJDOM later finds that element by id and caches it.
 * After a model data change, the div's inner HTML is rebuilt with the full renderer, so in
 * multi-edit mode only the first render uses the short form.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

public class JSNoEditor extends HTMLJsWidget implements IJSEditor<Object> {
	private JSEditorModel<Object> model;
	private boolean isMultiEdit;
	
	public interface CSS extends CssResource {
		String Css();
	}

	protected interface CssBundle extends ClientBundle {
		@Source("JSNoEditor.css")
		CSS css();
	}

	private static CssBundle CSSB;

	public final static CSS css() {
		if (CSSB == null) {
			CSSB = (CssBundle) GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	private DivElement container;
	private String containerId;

	public Element getJDOM() {
		if (container == null) {
			// Returns null until the div rendered under containerId is in the document; the found
			// element is cached until the next render.
			container = (DivElement) Document.get().getElementById(containerId);
		}
		return container;
	}

	public boolean isEditOnDemand() {
		return false;
	}

	public void setEditOnDemand(boolean newValue) {
		//do nothing
	}

	public JSEditorModel<Object> createModel(final Object data, final String fieldLabel, final IAllowedValues allowedValues,
			final boolean readOnly, final boolean canAdd, final boolean canRemove, final boolean required) {
		model = new JSEditorModel<Object>(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
		// Renders into an existing container right away, then re-renders on every data change.
		dataChanged2();
		model.addListener(new JSEditorModel.DefaultListener() {
			@Override
			public void dataChanged() {
				dataChanged2();
			}
		});
		return model;
	}

	protected void dataChanged2() {
		// Skipped when the element is not yet in the document; render will then produce the
		// content.
		if (getJDOM() != null) {
			IHTMLJsBuilder builder = new HTMLBuilder();
			JSRendererFactory.getInstance().render(builder, model.getData(), false, true);
			container.setInnerHTML(builder.toString());
		}
	}

	public JSEditorModel<Object> getModel() {
		return model;
	}

	public void render(IHTMLJsBuilder builder) {
		// Clears the cached element so the next lookup finds the newly rendered div by its new id.
		container = null;
		containerId = builder.appendElementStart("div", css().Css(), null, null, true, null);
		if (isMultiEdit) {
			JSRendererFactory.getInstance().renderShort(builder, model.getData(), false);
		} else {
			JSRendererFactory.getInstance().render(builder, model.getData(), false,true);
		}
		builder.appendElementEnd("div");
	}

	public String validate() {
		return null;
	}

	public void focus() {
		//do nothing
	}

	public void setMultiEditStyle() {
		isMultiEdit = true;
	}
	
	@Override
	public void setTabIndex(int index) {
	}

	@Override
	public void enableMappingSupport() {
		//not supported
	}
}
