/*
 * Embeds a code editor text area, configured from string properties, as a single-value text
 * editor. init must run before render, because render writes nothing while the text area is
 * missing. render emits an empty div and a help icon, then retries on a 50 ms timer until the div
 * is in the document and moves the text area into it. Static fields shared by all instances limit
 * feature requests to one pending request per project and one per project every 10 seconds.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.codemirror2_gwt.client.CodeMirrorConfig;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.input.hightligharea.ClientHighlightTextArea;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.java2js.js.client.widgets.InfoWindow;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCodeMirrorEditor extends JSSingleEditor<JSText> {
	private ClientHighlightTextArea codeMirrorTextArea;
	@NotNull
	private Map<String, String> editorProperties = new HashMap<String, String>();
	private JIconAction icon;

	/**
	 * Project of the request still awaiting its callback, or null when none is pending.
	 */
	@Nullable private static String requestSentFor;
	@Nullable private static String lastReceivedFor;
	private static long lastReceivedTime;
	
	/**
	 * Merges into the current map: a repeated key takes the new value, and null adds nothing.
	 */
	public void setEditorProperties(@Nullable Map<String, String> editorConfig) {
		if (editorConfig != null) {
			editorProperties.putAll(editorConfig);
		}
	}

	@Override
	public String validate() {
		return null;
	}

	@Override
	public void render(IHTMLJsBuilder b) {
		if (codeMirrorTextArea != null) {
			containerId = b.appendElementStart("div", null, "display:inline-block;width:90%;", null, true, null);
			b.appendElementEnd("div");
			
			// The div exists only after the builder's HTML is put into the page, so the text area
			// is attached later.
			JSContext.setJSTimeout(new IJSCallback() {
				@Override
				public void callBack() {
					startUp();
				}
			}, 50);
			
			final InfoWindow window = new InfoWindow();
			window.setWidth(400);
			window.setHeight(170);
			HTMLContainer cont = new HTMLContainer();
			cont.setHTMLContent(Localization.getString("variant.featureSelection.hint"));
			cont.setStyles("line-height:20px;padding-bottom:10px;");
			window.setInfoContent(cont);
			registerChild(window);
			icon = new JIconAction("/cydevia/ria/images/control/preview/help.gif", new IJSEventHandler() {
				@Override
				public void handleEvent(Event evt, Node src) {
					window.show();
				}
			}, null, null, false);
			icon.setStyle("padding-bottom:6px;");
			registerChild(icon);
			icon.render(b);
		}
	}
	
	@Override
	protected DivElement getContainer() {
		// Looks the div up again whenever the cached element's id differs from the one written by
		// the latest render.
		if (getJDOM() != null && !containerId.equals(container.getId())) {
			container = (DivElement) Document.get().getElementById(containerId);
		}
		return container;
	}

	private void startUp() {
		if (getContainer() != null) {
			addCodeMirrorElements();
		}
		else {
			JSContext.setJSTimeout(new IJSCallback() {
				@Override
				public void callBack() {
					startUp();
				}
			}, 50);
		}
	}

	/**
	 * Clears the div before appending, so repeated start-ups leave one text area; a null model
	 * value shows as empty text.
	 */
	protected void addCodeMirrorElements() {
		container.removeAllChildren();
		container.appendChild(codeMirrorTextArea.getGwtWidget().getElement());
		JSText value = this.model.getData();
		if (value != null) {
			codeMirrorTextArea.setValue(value.getText());
		}
		else {
			codeMirrorTextArea.setValue("");
		}
	}

	@Override
	protected void allowedValuesChanged2() {
		throw new UnsupportedOperationException();
	}

	@Override
	public JSEditorModel<JSText> createModel(JSText data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean required) {
		this.model = new JSEditorModel<JSText>(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
		addModelListener();
		updateState();
		return this.model;
	}

	/**
	 * Writes only when the text differs; null data or null text counts as empty.
	 */
	protected void updateState() {
		String label = this.model.getData() != null && this.model.getData().getText() != null ? this.model.getData().getText()
				: "";
		if (codeMirrorTextArea != null && !codeMirrorTextArea.getValue().equals(label))
			codeMirrorTextArea.setValue(label);
	}


	/**
	 * Builds the text area once; later calls do nothing, including the feature load.
	 */
	public void init(@Nullable final String projectId) {
		if (codeMirrorTextArea == null) {
			codeMirrorTextArea = new ClientHighlightTextArea(getConfiguration());

			codeMirrorTextArea.setStylePrimaryName("cydevia-codemirror-editor");
			codeMirrorTextArea.setValue(" ");
			codeMirrorTextArea.setChangeHandler(new Runnable() {
				@Override
				public void run() {
					// Each change activates the editor, then updates or reverts the model.
					activate();
					handleChange();
				}
			});
			
			if (projectId != null && !readOnly()) {
				loadFeatures(projectId);
			}
		}
	}

	/**
	 * Example: if results for project A arrived at time T, a call for A at T+5 s returns early and
	 * one at T+12 s sends again. If a request for B is sent while A's is pending, A's callback is
	 * ignored because requestSentFor now holds B.
	 */
	private static void loadFeatures(@NotNull final String projectId) {
		if ((requestSentFor != null && projectId.equals(requestSentFor))
				|| (projectId.equals(lastReceivedFor) && System.currentTimeMillis() < lastReceivedTime + 10000L)) {
			return;
		}
		requestSentFor = projectId;
		ClientUiContext.getInstance().service().universalService().initialize(new FeaturesRequest(projectId),
				new RPCRegisteredCallback<FeaturesRequest>() {
					@Override
					public void callback(FeaturesRequest result) {
						if (!projectId.equals(requestSentFor)) {
							return;
						}
						result.receivedBack();
						lastReceivedFor = projectId;
						lastReceivedTime = System.currentTimeMillis();
						requestSentFor = null;
					}
				});
	}

	private CodeMirrorConfig getConfiguration() {
		CodeMirrorConfig conf = CodeMirrorConfig.makeBuilder();

		// Boolean keys use Boolean.parseBoolean, so any value other than a case-insensitive "true"
		// turns the option off. A missing key gives the default written here; mode defaults to
		// xml.
		conf.setMatchBrackets(editorProperties.get("matchBrackets") != null 
				? Boolean.parseBoolean(editorProperties.get("matchBrackets")) : true);
		conf.setShowLineNumbers(editorProperties.get("lineNumbers") != null
				? Boolean.parseBoolean(editorProperties.get("lineNumbers")) : true);
		conf.setMode(editorProperties.get("mode") != null ? editorProperties.get("mode") : "xml");
		conf.setStyleActiveLine(editorProperties.get("styleActiveLine") != null
				? Boolean.parseBoolean(editorProperties.get("styleActiveLine")) : true);
		conf.setSmartIndent(editorProperties.get("smartIndent") != null
				? Boolean.parseBoolean(editorProperties.get("smartIndent")) : false);
		conf.setLineWrapping(editorProperties.get("lineWrapping") != null 
				? Boolean.parseBoolean(editorProperties.get("lineWrapping")) : false);
		conf.setAutoCloseBrackets(editorProperties.get("autoCloseBrackets") != null 
				? Boolean.parseBoolean(editorProperties.get("autoCloseBrackets")) : true);
		final boolean isReadOnly = readOnly();
		conf.setReadOnly(isReadOnly);
		// The autocomplete value is used as a key binding, added only when the editor is editable.
		if (editorProperties.get("autocomplete") != null && !isReadOnly) {
			conf.addExtraKey(editorProperties.get("autocomplete"), "autocomplete");
		}

		return conf;
	}

	/**
	 * Comes from the properties, not the model's read-only flag; a missing key means editable.
	 */
	private boolean readOnly() {
		return Boolean.parseBoolean(editorProperties.get("readOnly"));
	}

	private void handleChange() {
		// If the text area reports no changes, the model keeps its data, except that under a
		// WorkItemPreview parent it is reverted.
		if (codeMirrorTextArea.hasChanges()) {
			model.setData(new JSText(codeMirrorTextArea.getValue(), false, false));
		} else if (parent instanceof WorkItemPreview) {
			model.revertChanges();
		}
	}
}
