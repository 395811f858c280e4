/*
 * Edits a list of form filter rows in a table, one FormFilterItem per row, with text columns for
 * the identifier and the field names. Each row's text boxes are created the first time that row
 * renders and are then kept in per-column maps keyed by the item. Typing copies the box value into
 * the item, marks it modified and fires an element change. Validation rejects identifiers that
 * contain any character of EnumerationEditor.ID_INVALID_CHARS. serializeToXML wraps every row's
 * own XML in an element named after the editor's type. setHasModifyPermission has to be called
 * before rows render, because a box's read-only state is set only when the box is created.
 */
package com.cydevia.portal.shared.wiki.formfilter;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.js.editors.enumdesigner.EnumerationEditor;
import com.cydevia.portal.js.editors.enumdesigner.IconPickerPage;
import com.cydevia.portal.shared.xmlbuilder.CollectionElementBuilder;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FormFilterEditor extends JSListEditor<FormFilterItem> {
	/**
	 * Created on the first css2 call and shared by every editor instance.
	 */
	private static FormFilterEditor.CssBundle CSSB;
	
	/**
	 * Builds the bundle and injects its stylesheet only on the first call, so the CSS is injected
	 * once however many editors ask for it.
	 */
	public static final FormFilterEditor.CSS css2() {
		if(CSSB == null) {		
			CSSB = GWT.create(FormFilterEditor.CssBundle.class);
			CSSB.css().ensureInjected();			
		}
		return CSSB.css();
	}

	public final static String STATUS_GENERIC_IMAGE = "/cydevia/ria/images/enums/status_generic.gif";

	public static final String TYPE_ACTIONS = "actions";
	public static final String TYPE_STATES = "states";

	/**
	 * Each of these maps is keyed by the row item and holds the widget made for that row, so
	 * re-rendering a row reuses its box and its handlers.
	 */
	protected Map idTextboxes = new HashMap();
	protected Map fieldsTextboxes = new HashMap();
	protected Map readOnlyFieldsTextboxes = new HashMap();
	protected Map upIconsMap = new HashMap();
	protected Map downIconsMap = new HashMap();
	private Dialog<IconPickerPage> iconPicker;

	private ArrayList<String> enumTypes;
	/**
	 * Either TYPE_ACTIONS or TYPE_STATES. It names the root element in serializeToXML and picks
	 * the item type for new rows.
	 */
	private String type;
	/**
	 * False until setHasModifyPermission is called, so boxes created before that call stay
	 * read-only.
	 */
	private boolean hasModifyPermission;

	public FormFilterEditor(ArrayList<String> enumTypes, String type) {
		super.init();
		this.type = type;
		this.enumTypes = enumTypes;
		validateAll = true;
	}

	/**
	 * Creates a root element named by type and hands each model element to its own buildXML. A
	 * removed row, or one with an empty id or empty fields, writes nothing. For example, type
	 * "actions" with one row (id a, fields f) gives an actions element holding one action element
	 * with refId="a" and fieldNames="f".
	 */
	public String serializeToXML() {
		XMLBuilder builder = new XMLBuilder(type);
		builder.addCollection((Collection) editorModel.getData(),
				new CollectionElementBuilder() {

					@Override
					public void buildElement(Object element) {
						FormFilterItem info = (FormFilterItem) element;
						info.buildXML(builder);
					}
				});
		return builder.toString();
	}

	@Override
	protected String validateElement(FormFilterItem element) {
		if (element != null && element.id != null) {
			for (int i = 0; i < EnumerationEditor.ID_INVALID_CHARS.length(); i++) {
				if (element.id.indexOf(EnumerationEditor.ID_INVALID_CHARS
						.charAt(i)) >= 0)
					return Localization.getString(
							"dialog.error.customFieldContainsForbiddenChars",
							element.id,
							EnumerationEditor.ID_INVALID_CHARS);
			}
		}
		return super.validateElement(element);
	}

	@Override
	protected boolean areRequiredFieldsFilled(FormFilterItem data,
			boolean isLastItem) {

		if (isLastItem && !data.isModified()) {
			return true;
		}
		if (isLastItem && data.isModified() && JSSharedUtil.isEmptyString(data.id) && JSSharedUtil.isEmptyString(data.fields)) {
			return true;
		}
		if (data.id != null && data.id.length() != 0) {
			return true;
		}
		return false;
	}

	@Override
	protected void createColumnModels() {
		// Editable
		createIdColumnModel();
		createFieldsColumnModel();
	}

	private void createIdColumnModel() {
		// ID
		columnsModel
				.columns()
				.add(new JSTableColumnModel<FormFilterItem>(columnsModel, true,
						false, true, 140, false, "left") {

					@Override
					public String getId() {
						return "refId";
					}

					@Override
					public void renderColumnHeader(IHTMLJsBuilder builder) {
						builder.appendText(Localization
								.getString("definition.id"));
					}

					@Override
					public void renderColumnValue(IHTMLJsBuilder builder,
							final FormFilterItem data,
							IHTMLJsContainerWidget container) {

						// The box is looked up per item, so its handlers and read-only flag are
						// set only once for each row.
						JTextBox box = (JTextBox) idTextboxes.get(data);
						if (box == null) {
							box = new JTextBox("", data.id, false, true, null);
							box.setFullSize();
							idTextboxes.put(data, box);

							final JTextBox textBox = box;
							// Writes the current box text into the row, marks the row modified and
							// fires the element change that the model's listeners react to.
							IJSEventHandler handler = new IJSEventHandler() {
								public void handleEvent(Event event,
										Node target) {
									data.id = textBox.getValue();
									data.setModified(true);
									fireElementChanged(data);
								}
							};

							// Set identifier as user types:
							box.setHandler("keyup", handler, true);
							// The change event also catches edits that raise no keyup, such as a
							// paste made with the mouse.
							box.setHandler("change", handler, false);
							// Fixed at creation; changing the permission later does not affect
							// boxes that already exist.
							box.setReadOnly(!hasModifyPermission);
							registerChild(box);
						}
						box.render(builder);
					}

				});
	}
	
	private void createFieldsColumnModel() {
		// Fields
		columnsModel
				.columns()
				.add(new JSTableColumnModel<FormFilterItem>(columnsModel, true,
						false, true, 250, false, "left") {

					@Override
					public String getId() {
						return "fields";
					}

					@Override
					public void renderColumnHeader(IHTMLJsBuilder builder) {
						builder.appendText(Localization
								.getString("definition.fields"));
					}

					@Override
					public void renderColumnValue(IHTMLJsBuilder builder,
							final FormFilterItem data,
							IHTMLJsContainerWidget container) {

						// Same lazy create-and-cache pattern as the identifier column, but it
						// writes to data.fields.
						JTextBox box = (JTextBox) fieldsTextboxes.get(data);
						if (box == null) {
							box = new JTextBox("", data.fields, false, true, null);
							box.setFullSize();
							fieldsTextboxes.put(data, box);

							final JTextBox textBox = box;
							IJSEventHandler handler = new IJSEventHandler() {
								public void handleEvent(Event event,
										Node target) {
									data.fields = textBox.getValue();
									data.setModified(true);
									fireElementChanged(data);
								}
							};

							// Set fields as user types
							box.setHandler("keyup", handler, true);
							box.setHandler("change", handler, false);
							box.setReadOnly(!hasModifyPermission);
							registerChild(box);
						}
						box.render(builder);
					}
				});
	}
	
	
	/**
	 * Same pattern as the other columns, bound to data.readOnlyFields and kept in
	 * readOnlyFieldsTextboxes.
	 */
	private void createReadOnlyFieldsColumnModel() {
		// Read-only fields
		columnsModel
				.columns()
				.add(new JSTableColumnModel<FormFilterItem>(columnsModel, true,
						false, true, 140, false, "left") {

					@Override
					public String getId() {
						return "readonlyfields";
					}

					@Override
					public void renderColumnHeader(IHTMLJsBuilder builder) {
						builder.appendText(Localization
								.getString("form.filter.readOnlyFields"));
					}

					@Override
					public void renderColumnValue(IHTMLJsBuilder builder,
							final FormFilterItem data,
							IHTMLJsContainerWidget container) {

						JTextBox box = (JTextBox) readOnlyFieldsTextboxes.get(data);
						
						if (box == null) {
							box = new JTextBox("", data.readOnlyFields, false, true, null);
							box.setFullSize();
							readOnlyFieldsTextboxes.put(data, box);

							final JTextBox textBox = box;
							IJSEventHandler handler = new IJSEventHandler() {
								public void handleEvent(Event event,
										Node target) {
									data.readOnlyFields = textBox.getValue();
									data.setModified(true);
									fireElementChanged(data);
								}
							};

							// Set read-only fields as user types
							box.setHandler("keyup", handler, true);
							box.setHandler("change", handler, false);
							registerChild(box);
						}
						box.render(builder);
					}
				});
	}
	

	@Override
	protected FormFilterItem createEmptyDataInstance() {
		return new FormFilterItem(TYPE_ACTIONS.equals(type) ? FormFilterItem.TYPE_ACTION : FormFilterItem.TYPE_STATE);
	}

	/**
	 * Returns true at the first row that is modified or marked removed. An empty list returns
	 * false.
	 */
	public boolean isModified() {
		List<IJSListItem> data = getModel().getData();
		for (Iterator iterator = data.iterator(); iterator.hasNext();) {
			Object element = iterator.next();
			FormFilterItem info = (FormFilterItem) element;
			if (info.isModified() || info.isRemoved())
				return true;
		}
		return false;
	}

	@Override
	public void setEditOnDemand(boolean newValue) {
		super.setEditOnDemand(newValue);
	}

	protected void setHasModifyPermission(boolean hasModifyPermission) {
		this.hasModifyPermission = hasModifyPermission;
	}
	
	
	/**
	 * Class names looked up in CustomFieldsEditor.css through the bundle below.
	 */
	public interface CSS extends CssResource {
		String IconEdit();
		String Box();
	}
	
	protected interface CssBundle extends ClientBundle {
		@Source("CustomFieldsEditor.css")
		FormFilterEditor.CSS css();
	}
}
