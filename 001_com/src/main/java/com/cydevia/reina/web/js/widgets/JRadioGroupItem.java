/*
 * A single radio button drawn as a one-row table, with the input in one cell and its label in the
 * other. render writes the HTML and records the generated ids. The DOM elements are looked up by
 * id on first use and cached, and render clears the cache. Each setter stores the new state and
 * writes it to the live element only when the value actually changed and the element exists, so
 * calls made before rendering only affect the next render. The click handler is wrapped so that it
 * does nothing while the item is disabled. A stylesheet bundle is created and injected lazily, the
 * first time css() is called.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.JSSharedUtil;

public class JRadioGroupItem extends HTMLJsWidget {
	private static CssBundle CSSB;

	public static final CSS css() {
		// Creates the bundle and injects its CSS once; later calls reuse the cached instance.
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	private String controlId;
	private TableElement control;
	private String inputTdId;
	private TableCellElement inputTd;
	private String inputId;
	private InputElement input;
	private String labelTdId;
	private TableCellElement labelTd;
	private String label;
	private String name;
	private IJSEventHandler clickHandler;
	private boolean disabled;
	private boolean checked;
	private String tooltip = "";
	private String parametres = "";

	private HandlerReference handlerReference;

	public JRadioGroupItem(String label, String name, String tooltip,
			boolean checked, final IJSEventHandler clickHandler,
			boolean disabled) {
		this.label = label;
		this.name = name;
		this.clickHandler = clickHandler;
		this.disabled = disabled;
		if (tooltip != null) {
			this.tooltip = tooltip;
		}
		this.checked = checked;
		// The wrapper checks the current disabled field at click time, so disabling after
		// construction also blocks clicks. It passes the input element as the target instead of
		// the node that was clicked.
		if (this.clickHandler != null) {
			handlerReference = this.registerEventHandler("click",
					new IJSEventHandler() {
						public void handleEvent(Event event, Node target) {
							if (!JRadioGroupItem.this.disabled) {
								clickHandler.handleEvent(event, getInput());
							}
						}
					}, false);
		}
	}

	public TableElement getJDOM() {
		// Caches the first lookup result; a null result is not cached, so a call made before
		// rendering retries on the next call.
		if (control == null) {
			control = (TableElement) Document.get().getElementById(controlId);
		}
		return control;
	}

	private InputElement getInput() {
		if (input == null) {
			Element jdom = Document.get().getElementById(inputId);
			input = (InputElement) jdom;
		}
		return input;
	}

	public void focus() {
		if (getInput() != null)
			input.focus();
	}

	public void setVisible(boolean visible) {
		// XOR is true only when the new value differs from the old one, so repeating the same
		// value touches no DOM.
		boolean change = this.visible ^ visible;
		this.visible = visible;
		if (change && getJDOM() != null) {
			JSUtil.showTable(getJDOM(), visible);
		}
	}

	public void setEnabled(boolean enabled) {
		setDisabled(!enabled);
	}

	public void setDisabled(boolean disabled) {
		boolean change = this.disabled ^ disabled;
		this.disabled = disabled;
		if (change && getInput() != null) {
			getInput().setDisabled(disabled);
		}
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setLabel(String label) {
		boolean change = !JSSharedUtil.areEqual(this.label, label);
		this.label = label;
		if (change && getLabelTd() != null) {
			// The label is HTML-escaped with escape2 before being set as innerHTML. render adds it
			// through appendText instead.
			getLabelTd().setInnerHTML(HTMLBuilder.escape2(label));
		}
	}

	private TableCellElement getLabelTd() {
		if (labelTd == null) {
			labelTd = (TableCellElement) Document.get()
					.getElementById(labelTdId);
		}
		return labelTd;
	}

	public void setTooltip(String tooltip) {
		if (tooltip == null) {
			tooltip = "";
		}
		// A null tooltip is normalised to "" first, so null and "" count as equal and cause no DOM
		// write.
		boolean change = !JSSharedUtil.areEqual(this.tooltip, tooltip);
		this.tooltip = tooltip;
		if (change && getInput() != null) {
			getInput().setTitle(tooltip);
		}
		if (change && getLabelTd() != null) {
			getLabelTd().setTitle(tooltip);
		}
	}

	public void render(IHTMLJsBuilder builder) {
		// Clears the cached elements because the new ids belong to freshly generated markup; the
		// getters look them up again afterwards.
		control = null;
		controlId = builder.appendTable("0", "0", null, null, true,
				handlerReference, null, null);
		builder.appendElementStart("tr", null, null, null);

		// The parametres string is inserted raw into the label cell's attributes; only the tooltip
		// is escaped.
		String labelParams = "valign=middle " + parametres + " title=\"" + escapeAttribute(tooltip) + "\"";

		inputTd = null;
		inputTdId = builder.appendElementStart("td", null, null, null, true,
				null);
		input = null;
		inputId = builder.appendElementStart("input", null, null, "type=\"radio\" name=\""
				+ escapeAttribute(name)
				+ "\" "
				+ (checked ? "checked=\"checked\"" : "")
				+ (disabled ? "disabled=\"disabled\"" : ""), true,
				null);
		builder.appendElementEnd("td");

		labelTd = null;
		labelTdId = builder.appendElementStart("td", null, "white-space:nowrap",
				labelParams, true, null);
		if (label != null) {
			// The for attribute ties the label to the generated input id, so clicking the text
			// also selects the radio.
			builder.appendHTML("<label for=\"" + inputId + "\">");
			builder.appendText(label);
			builder.appendElementEnd("label");
		}
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");
		builder.appendElementEnd("table");
	}

	private static String escapeAttribute(String value) {
		// The ampersand is replaced first so the entities added afterwards are not escaped again;
		// a"b becomes a&quot;b. String.valueOf turns a null name into the text "null".
		return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;")
				.replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void setParamaters(String parameters) {
		this.parametres = parameters;
	}

	public boolean isChecked() {
		// Once rendered, this reads the live browser state and syncs the field, so a user click is
		// reflected even without setChecked.
		if (getInput() != null) {
			checked = getInput().isChecked();
		}
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		if (getInput() != null) {
			getInput().setChecked(checked);
		}
	}

	public interface CSS extends CssResource {
		String Label();
	}

	protected interface CssBundle extends ClientBundle {
		@Source("JRadioGroupItem.css")
		CSS css();
	}
}
