/*
 * Edits a single URL string through a type combo (plain URL or repository URL), a text box and,
 * for repository URLs, an icon that opens a repository picker dialog. render writes a container
 * div holding the plain-URL layout and remembers the div's id, and a combo change rewrites the
 * div's inner HTML with or without the picker icon. The text box and the model feed each other:
 * typing writes the model, and model changes write the text box with changeByMe set so the echo is
 * not written back. A URL chosen in the picker is escaped before it is stored.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.js.widgets.SVNPickerDialog;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSSingleEditor;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class JSUrlEditor extends JSSingleEditor<String> {

	/**
	 * Data values of the two combo items. updateEditor compares against TYPE_URL only, so any
	 * other value renders the repository layout.
	 */
	private static final String TYPE_URL = "url";
	private static final String TYPE_REPO_URL = "repo_url";

	private JComboBox<String> combo;
	private JTextBox textUrl;
	private JIconAction pickerIcon;

	private String eContainerId;
	private Element eContainer;

	/**
	 * True only while the model listener pushes data into the text box, so the text box handlers
	 * ignore events raised by that write.
	 */
	protected boolean changeByMe;
	private SVNPickerDialog pickerDialog;

	public JSUrlEditor() {
		List<JComboBox.ComboBoxItem<String>> options = new ArrayList<JComboBox.ComboBoxItem<String>>();
		options.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.url"), TYPE_URL, null, null, null, null));
		options.add(new JComboBox.ComboBoxItem<String>(Localization.getString("form.workitem.label.repositoryURL"), TYPE_REPO_URL, null, null, null, null));
		combo = new JComboBox<String>("", options, 70, false, false);
		registerChild(combo);
		textUrl = new JTextBox("", "", false, false, null);
		IJSEventHandler textUrlHandler = new IJSEventHandler() {
			@Override
			public void handleEvent(Event e, Node t) {
				if (!changeByMe) {
					model.setData(textUrl.getValue());
				}
			}
		};
		// Both keyup and change write the model, so it follows each keystroke as well as committed
		// edits.
		textUrl.setHandler("keyup", textUrlHandler, true);
		textUrl.setHandler("change", textUrlHandler, false);
		registerChild(textUrl);
		pickerIcon = new JIconAction("/cydevia/ria/images/actions/select_svn_url.gif", new IJSEventHandler() {
			@Override
			public void handleEvent(Event event, Node target) {
				handleAdd();
			}
		}, null, Localization.getString("form.repositoryPicker.tooltip"), true);
		registerChild(pickerIcon);
		combo.addListener(new JComboBox.Listener() {
			@Override
			public void selectionChanged() {
				updateEditor(combo.getSelectedItem().getValue());
			}
			
			@Override
			public void openChanged() {}
		});
	}

    protected String escapeUrl(String result) {
        if (result != null) {
            // '#' would otherwise be read as the start of a URL fragment
            result = result.replaceAll("#", "%23");
        }
        return result;
    }
	
	/**
	 * The dialog is created on first use and reused while it stays open. Once a URL is picked, the
	 * callback stores the escaped URL, then unregisters and drops the dialog, so the next click
	 * builds a fresh one.
	 */
	private void handleAdd() {
		if(pickerDialog == null) {
			pickerDialog = new SVNPickerDialog(new SVNPickerDialog.ICallback() {
				@Override
				public void callback(String url) {
					model.setData(escapeUrl(url));
					unRegisterChild(pickerDialog);
					pickerDialog = null;
				}
			}, false);
			registerChild(pickerDialog);
		}
		pickerDialog.show();
	}

	/**
	 * Does nothing until the container div can be found in the document; after that it replaces
	 * the div's whole contents with the layout that matches the chosen type.
	 */
	protected void updateEditor(String value) {
		if (getEContainer() != null) {
			IHTMLJsBuilder builder = new HTMLBuilder();
			if (TYPE_URL.equals(value)) {
				renderUrl(builder);
			} else {
				renderRepoUrl(builder);
			}
			eContainer.setInnerHTML(builder.toString());
		}
	}

	@Override
	protected void allowedValuesChanged2() {
	}
	
	@Override
	public JSEditorModel<String> createModel(String data, String fieldLabel, IAllowedValues allowedValues, final boolean readOnly, final boolean canAdd, final boolean canRemove, final boolean required) {
		this.model = new JSEditorModel<String>(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
		model.addListener(new JSEditorModel.DefaultListener() {
			@Override
			public void dataChanged() {
				changeByMe = true;
				try {
					textUrl.setValue(model.getData());
				} catch (Exception pe) {
					return;
				} finally {
					changeByMe = false;
				}
			}
		});
		return model;
	}

	private void renderUrl(IHTMLJsBuilder builder) {
		builder.appendTable("0", "1", null, null);
		builder.appendHTML("<tr><td>");
		combo.render(builder);
		builder.appendHTML("</td><td>");
		textUrl.render(builder);
		builder.appendHTML("</td></tr></table>");
	}

	private void renderRepoUrl(IHTMLJsBuilder builder) {
		builder.appendTable("0", "1", null, null);
		builder.appendHTML("<tr><td>");
		combo.render(builder);
		builder.appendHTML("</td><td>");
		textUrl.render(builder);
		builder.appendHTML("</td><td>");
		pickerIcon.render(builder);
		builder.appendHTML("</td></tr></table>");
	}

	/**
	 * Looks the container up by id on first use and caches it; render clears the cache so the
	 * lookup uses the id from the latest render.
	 */
	public Element getEContainer() {
		if (eContainer == null) {
			eContainer = Document.get().getElementById(eContainerId);
		}
		return eContainer;
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		// The first markup always uses the plain-URL layout, without the picker icon, and
		// renderRepoUrl only comes into play after the combo changes.
		eContainer = null;
		eContainerId = builder.appendElementStart("div", null, null, null, true, null);
		renderUrl(builder);
		builder.appendHTML("</div>");
	}

	@Override
	public String validate() {
		return null;
	}
}
