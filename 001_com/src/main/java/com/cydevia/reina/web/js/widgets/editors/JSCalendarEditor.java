/*
 * Edits a date through a text box plus an icon that toggles a popup calendar. Typed text is parsed
 * into the model on every change or key-up. Picking a day in the popup closes it and sets the
 * model. Each outside model change rewrites the text and deactivates the editor. The
 * internalUpdate flag links these paths: while typed text is being stored, updateState leaves the
 * text box alone. Subclasses change the style classes, the date format and the validation message.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.js.widgets.HTMLPopupContainer;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSCalendar;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.localization.Localization;

public class JSCalendarEditor extends JSSingleEditor<JSDate> {
	
	/**
	 * Shared by all instances; css() creates it and injects its styles on first use.
	 */
	private static CssBundle CSSB;
	private HTMLPopupContainer calendarContainer; 
	protected JTextBox textBox;
	private JIconAction icon;
	private JSCalendar cal;
	private String visualContainerId;
	private DivElement visualContainer;
	
	public static final CSS css(){
		if (CSSB==null) {
			CSSB = (CssBundle)GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	} 

	/**
	 * True only while the key handler is writing parsed text into the model.
	 */
	private boolean internalUpdate=false;
	
	public void setMultiEditStyle(){
		super.setMultiEditStyle();
	}
	
	/**
	 * The popup container and the calendar are each built once; later calls only reselect the
	 * current date. The calendar HTML is rendered again on every show, and the popup is aligned to
	 * the icon.
	 */
	public void show() {
		if (calendarContainer==null) {
			calendarContainer = new HTMLPopupContainer();
			registerChild(calendarContainer);
			calendarContainer.setDoNotUseWorkaroundFrame(true);
			calendarContainer.setCssClass(css().CalendarContainer());
		}
		calendarContainer.show(icon.getIcon());
		if (cal==null) {
			cal = new JSCalendar(model.getData()!=null?model.getData().getJSDateOnly():null);
			registerChild(cal);
			cal.addListener(new JSCalendar.Listener() {
				@Override
				public void daySelected(JSDateOnly day) {
					// The popup is open here, so this hides it; setData then triggers updateState,
					// which rewrites the text and deactivates.
					toggleCalendar();
					model.setData(day);
				}
			});
		}
		else {
			cal.select(model.getData()!=null?model.getData().getJSDateOnly():null);
		}
		
		HTMLBuilder b = new HTMLBuilder();
		cal.render(b);
		calendarContainer.setHTMLContent(b.toString());
		
		calendarContainer.allignToObject(icon.getIcon(), new HTMLPopupContainer.PositionOffset(false, true, 0, 0));
	}

	private void toggleCalendar() {
		if (calendarDisplayed()) {
			hide();
		}
		else {
			show();
		}
	}
	
	/**
	 * Closes an open popup so it does not outlive the editor.
	 */
	@Override
	public void unregistered() {
		super.unregistered();
		hide();
	}
	
	private boolean calendarDisplayed() {
		if (calendarContainer!=null && calendarContainer.isShown())
			return true;
		else
			return false;
	}

	/**
	 * Looks the element up by the id from the last render and caches it; render clears the cache
	 * because it writes a new element. Returns null before any render or if the element is not in
	 * the document.
	 */
	private DivElement getVisualContainer() {
		if (visualContainer==null) {
			visualContainer = (DivElement) Document.get().getElementById(visualContainerId);
		}
		return visualContainer;
	}

	/**
	 * Called from createModel, so the text box and icon exist before render or activate use them.
	 */
	private void createEditor() {
		textBox = new JTextBox("", formatDate(model.getData()), false, true, getInputClass());
		registerChild(textBox);
		textBox.setFocusListener(new IJSCallback() {
			@Override
			public void callBack() {
				if (textBox.hasFocus())
					tryActivate();
				else
					tryDeactivateLater();
			}
		});
		// Shared by change and key-up. Example: if the model's date label equals the typed text,
		// nothing is stored; any other text is parsed and stored. internalUpdate keeps updateState
		// from overwriting what the user is typing.
		IJSEventHandler h = new IJSEventHandler() {
			@Override
			public void handleEvent(Event evt, Node src) {
				internalUpdate = true;
				try {
					String content = textBox.getValue();
					String originalContent = formatDate(model.getData());
					if (!originalContent.equals(content)) {
						model.setData(JSDate.parseDate(content));
					}
				}
				finally {
					internalUpdate = false;
				}
			}
		};
		textBox.setHandler("change", h, false);
		textBox.setHandler("keyup", h, true);
		
		icon = new JIconAction("/cydevia/ria/images/cal.png", new IJSEventHandler() {
			@Override
			public void handleEvent(com.google.gwt.user.client.Event evt, com.google.gwt.dom.client.Node src) {
				toggleCalendar();
			}
		}, css().ImageInactive(), Localization.getString("form.button.calendar.tooltip"), true);
		registerChild(icon);
	}
	
	@Override
	public JSEditorModel<JSDate> createModel(JSDate data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean required) {
		this.model = new JSEditorModel<JSDate>(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
		addModelListener();
		createEditor();
		updateState();
		return this.model;
	}

	@Override
	protected void dataChanged2() {
		super.dataChanged2();
		updateState();
	}

	/**
	 * Skipped while typed text is being stored; otherwise shows the model date in the text box and
	 * returns the editor to its inactive look.
	 */
	private void updateState() {
		if (!internalUpdate) {
			JSDate date = model.getData();
			if (textBox != null) {
				textBox.setValue(formatDate(date));
				deactivate();
			}
		}
	}

	@Override
	protected void allowedValuesChanged2() {
	}

	@Override
	public void render(IHTMLJsBuilder b) {
		renderContainerStart(b);
		
		String containerCss = isEditOnDemand()||!isActive()?getContainerInactiveClass():getContainerActiveClass();
		visualContainerId = b.appendElementStart("div", containerCss.toString(), null, null, true, null);
		visualContainer = null;
		b.appendTable("0", "0", null, "width:100%");
			b.appendHTML("<tr>");
				b.appendElementStart("td", null, "width:100%", null);
				textBox.render(b);
				b.appendHTML("</td><td>");
				icon.render(b);
			b.appendHTML("</td></tr></table>");
		b.appendElementEnd("div");
		renderContainerEnd(b);
	}

	@Override
	protected void activate() {
		super.activate();
		if (getVisualContainer()!=null)
			getVisualContainer().setClassName(getContainerActiveClass().toString());
		if (icon!=null)
			icon.setCssClass(css().ImageActive());
		if (textBox!=null)
			textBox.setReadOnly(model.isReadOnly());
	}

	@Override
	protected void deactivate() {
		super.deactivate();
		if (getVisualContainer()!=null)
			getVisualContainer().setClassName(getContainerInactiveClass().toString());
		if (icon!=null)
			icon.setCssClass(css().ImageInactive());
		if (textBox!=null)
			textBox.setReadOnly(model.isReadOnly());
		hide();
	}

	/**
	 * Keeps the editor active while the popup is open or the text box has focus.
	 */
	@Override
	protected boolean canBeDeactivated() {
		if (super.canBeDeactivated()) {
			if (!calendarDisplayed() && !textBox.hasFocus()) {
				return true;
			}
		}
		return false;
	}

	public void hide() {
		if (calendarContainer!=null)
			calendarContainer.hide();
	}
	
	protected String getContainerActiveClass() {
		if (isMultiEdit)
			return css().ContainerActiveMulti();
		else
			return css().ContainerActive();
	}

	protected String getContainerInactiveClass() {
		return css().ContainerInactive();
	}

	protected String getInputClass() {
		return css().Input();
	}
	
	public String getValue() {
		return formatDate(this.model.getData());
	}

	/**
	 * Null gives an empty string; otherwise the date-only label is used. Typed input is compared
	 * against this text, so overriding it changes when typing counts as an edit.
	 */
	protected String formatDate(JSDate d) {
		return d!=null?d.getJSDateOnly().getLabel():"";
	}

	/**
	 * Example: text "abc" with a null model date returns the message; blank text or any stored
	 * date returns null.
	 */
	@Override
	public String validate() {
		String value = textBox.getValue();
		if (value!=null && value.trim().length()>0 && this.model.getData() == null) {
			return Localization.getString("form.message.editor.invalidDateValue", this.model.getFieldLabel());
		}
		return null;
	}
	
	public interface CSS extends CssResource {
		String ImageInactive();
		String ContainerInactive();
		String Input();
		String CalendarContainer();
		String ImageActive();
		String ContainerActiveMulti();
		String ContainerActive();
		String ContainerActiveTimeMatrix();
	}
	
	protected interface CssBundle extends ClientBundle {
		@Source("JSCalendarEditor.css")
		CSS css();
	}
	
}
