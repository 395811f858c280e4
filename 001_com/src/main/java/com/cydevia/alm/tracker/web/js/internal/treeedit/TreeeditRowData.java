/*
 * Holds the state of one row in a work-item tree editor and renders, edits, saves, links and moves
 * that row. A non-null formModel means the row is in edit mode, and its editors map exists only
 * during that time. When edit mode ends, edits are kept in changedValues and valuesForSave, and
 * getValue reads those before the work item itself. Linking creates a forward link on this row and
 * a mirrored back link on the target row, and keeps the pair in sync. Moves require setNode to
 * have been called; they leave edit mode first, then reorder the tree node, refresh outline
 * numbers and update the module structure links.
 */
package com.cydevia.alm.tracker.web.js.internal.treeedit;

import com.google.gwt.dom.client.Node;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeNode;
import com.cydevia.alm.tracker.web.js.internal.editors.JSLinkedWIEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.JSCommentsEditor;
import com.cydevia.alm.tracker.web.js.internal.forms.RichTextEditorDelegate;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemModel;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.tracker.web.js.internal.renderers.JSWorkItemRenderer;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.internal.editors.JSRevisionsEditor;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.AbstractForm;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.forms.condition.ConstantCondition;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JSPopupIcon;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.editors.JSListEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSTextAreaEditor;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance backs each tree row; the tree node is attached afterwards through setNode, and
 * getLevel, the move methods and forceReRendering rely on it.
 */
public class TreeeditRowData {
	
	/** old heading font sizes */
	private static int[] fontSizes = new int[] {21,19,17,15,13};  

	private Treeedit treeedit;
	private JSWorkItem wi;
	private WITreeNode dataNode;
	private WorkItemModel formModel;
	/**
	 * Field id to editor; created in createModelAndEditors and set to null in stopEditMode, so it
	 * is non-null only in edit mode.
	 */
	private Map<String, IJSEditor> editors;
	/**
	 * Placeholder URI given to an unsaved row by create; while it is non-null the row counts as
	 * being in create mode.
	 */
	private String newUri;
	/**
	 * Save values captured by stopEditMode; getValuesForSave merges in the keys that are not form
	 * fields the next time the row is edited.
	 */
	private Map<String, Object> valuesForSave;
	/**
	 * Edits kept after leaving edit mode; getValue prefers them to the work item's own values, and
	 * null means there are none.
	 */
	private Map<String, Object> changedValues;
	private FormModel.DefaultListener formModelListener;
	public boolean showCommentsEditor;
	private LinkDetailDialog linkDetailDialog;
	private JSWorkItem dataForFullEdit;
	
	public boolean showMore;
	public boolean loadFullRequestSent;
	private JTreeModelNode<TreeeditRowData> node;
	/**
	 * Set while editors are being built so that requiredChanged events fired during setup do not
	 * re-render the row.
	 */
	private boolean ignoreRequiredChanged;
	private LinkedWIEditPopup linkedWIEditPopup;
	public JSCheckBox suspectCheckBox;
	private String validationMessage;
	private JSPopupIcon inLinksIcon;
	private JSPopupIcon outLinksIcon;
	private boolean derivedModule;
	/**
	 * Once set, description is always put into the changed and save maps even if the form model
	 * does not report it; only revertChanges and updateAfterSave clear it.
	 */
	private boolean descriptionChaged;
	private RichTextEditorDelegate richTextEditorDelegate;
	
	public TreeeditRowData(Treeedit treeedit, JSWorkItem wi, WITreeNode dataNode) {
		this.treeedit = treeedit;
		this.wi = wi;
		this.dataNode = dataNode;
		// Copied once from the constructor's work item; updateAfterSave replaces wi but does not
		// refresh this flag.
		this.derivedModule = this.wi.fromDerivedModule;
		// The provider reads the editors field when it is called, so both createEditor and
		// getEditor return only editors already in the map and work only in edit mode.
		richTextEditorDelegate = new RichTextEditorDelegate(new RichTextEditorDelegate.RichTextDataProvider() {
			
			@Override
			public IJSEditor createEditor(String fieldId) {
				return editors.get(fieldId);
			}
			
			@Override
			public JSWorkItem getData() {
				return TreeeditRowData.this.wi;
			}
			
			@Override
			public JSEditorModel getFieldModel(String fieldId) {
				return getFormModel().getFieldModel(fieldId);
			}

			@Override
			public IJSEditor getEditor(String fieldId) {
				return editors.get(fieldId);
			}
		});
	}

	public JTreeModelNode<TreeeditRowData> getNode() {
		return node;
	}

	public void setNode(JTreeModelNode<TreeeditRowData> node) {
		this.node = node;
	}

	public WITreeNode getDataNode() {
		return dataNode;
	}
	
	/**
	 * Edit mode is defined solely by the presence of a form model.
	 */
	public boolean isEditMode() {
		if(formModel!=null) {
			return true;
		} else {
			return false;
		}
	}

	public void renderId(IHTMLJsBuilder builder) {
		// In module mode the icon and global id are drawn; elsewhere a non-String id value goes to
		// the renderer factory, and a String id (or null) is drawn with the type icon.
		if(treeedit.isModule()) { 
			wi.renderIconAndGlobalId(builder, false, !Workbench.getInstance().getInitData().disableTableIdDecoration, false);
		} else {
			Object id = getValue("id");
			if(id!=null && !(id instanceof String)) {
				JSRendererFactory.getInstance().render(builder, id, false, true);
			} else {
				JSWorkItemRenderer.renderIconId(builder, getValue("type"), (String)id);
			}
		}
	}

	/**
	 * Title, id and outline number always bypass the editors; linkedWorkItems is never drawn
	 * through its editor here but as in and out link popup icons.
	 */
	public void renderField(IHTMLJsBuilder builder, String key, IHTMLJsContainerWidget container) {
		if("title".equals(key)) {
			renderTitle(builder);
			return;
		}
		if("id".equals(key)) {
			renderId(builder);
			return;
		}
		if("outlineNumber".equals(key)) {
			wi.renderIconAndOutlineNumber(builder, false, true);
			return;
		}
		if(editors!=null && !"linkedWorkItems".equals(key)) {
			IJSEditor<?> editor = editors.get(key);
			if(editor!=null) {
				if(editor instanceof JSCommentsEditor) {
					JSCommentsEditor commentsEditor = (JSCommentsEditor)editor;
					// Comments are marked for live documents when the item has a live doc URL, or
					// when it is being created inside a scope that has a DS path.
					commentsEditor.setForLiveDocs(wi.liveDocURL!=null || isCreateMode() && NavigationControler.getInstance().getCurrentContext().getScope().getDSPath()!=null);
					commentsEditor.startEdit();
				}
				if(isReadOnly(key)) {
					// Read-only is applied to the editor model each time it renders and is never
					// reset to false here.
					editor.getModel().setReadOnly(true);
				}
				
				// rich text and text area fields other than description are rendered in separate rows below
				if(!"description".equals(key) && (RichTextEditorDelegate.isRichTextEditor(editor) || ((editor instanceof JSTextAreaEditor)))) {
					builder.appendHTML("<i>");
					builder.appendHTML(Localization.getString("form.workitem.label.seeBelow"));
					builder.appendHTML("</i>");
				} else {
					editor.render(builder);
				}
				return;
			}
		}
		if("linkedWorkItems".equals(key)) {
			renderLinkedWorkItems(builder, container);
		} else {
			// Read-only fallback; getValue takes the form model value first, then changedValues,
			// then the work item's value.
			JSRendererFactory.getInstance().renderShort(builder, getValue(key), false);
		}
	}
	
	private void renderTitle(IHTMLJsBuilder builder) {
		// Example: outside tree mode a level-2 row gets 2*16 = 32px of padding; in tree mode the
		// padding is 0.
		int paddingPx = treeedit.isTreeMode() ? 0 : getLevel()*16; // normal padding is used inside tree table which has indent controlled by + icon
		int headingSize = getLevel();
		if(treeedit.isFlat()) {
			headingSize += 2;
		}
		// Example: a level-1 row in flat mode gets 1+2 = 3, which is 15px; a level-5 row gets
		// min(5,4) = 4, which is 13px.
		headingSize = Math.min(headingSize, fontSizes.length-1);
		int fontSize = fontSizes[headingSize];
		String paddingStyle = "padding-left:"+paddingPx+"px;";
		String style = "font-weight:bold;font-size:"+fontSize+"px;";
		// A plain div is used unless the tree shows the module structure, or is in tree mode with
		// outlining on; those cases use a two-cell table with the type or outline number in the
		// narrow left cell.
		if(!treeedit.isModuleStructure() && !(treeedit.isTreeMode() && treeedit.isOutlineOn())) { // want compatible look
			builder.appendElementStart("div", CssFonts.css().basic(), "vertical-align:top;"+style+paddingStyle, null);
			renderTitle2(builder);
			builder.appendHTML("</div>");
			return;
		}
		builder.appendTable("0", "0", CssFonts.css().basic(), style+"width:100%;height:100%;");
		builder.appendHTML("<tr>");
		builder.appendElementStart("td", null, paddingStyle+"width:1%;vertical-align:top;", null);
		if(treeedit.isModuleStructure()) {
			// An outline number is drawn only while the title editor exists; without one, the type
			// is drawn, and for items with no outline number it is drawn only when outlining is
			// on.
			if(wi.getOutlineNumber()!=null) {
				if(editors!=null && editors.get("title")!=null) {
					wi.renderIconAndOutlineNumber(builder, false, false);
				} else {
					JSRendererFactory.getInstance().renderShort(builder, getValue("type"), false);
				}
			} else {
				if(treeedit.isOutlineOn()) {
					JSRendererFactory.getInstance().renderShort(builder, getValue("type"), false);
				}
			}
		} else {
			JSRendererFactory.getInstance().renderShort(builder, getValue("type"), false);
		}
		builder.appendHTML("</td>");
		builder.appendElementStart("td", null, "width:99%;vertical-align:top;", null);
		renderTitle2(builder);
		builder.appendHTML("</td></tr></table>");
	}

	private void renderTitle2(IHTMLJsBuilder builder) {
		if(editors!=null && editors.get("title")!=null) {
			// The title editor is placed in a fixed 24px-high clipped div so the row height stays
			// stable.
			builder.appendElementStart("div", null, "height:24px;overflow:hidden;vertical-align:top;", null);
			editors.get("title").render(builder);
			builder.appendHTML("</div>");
		} else {
			builder.appendElementStart("span", null, "white-space:nowrap;", null);
			String title = (String)getValue("title");
			if(title==null) {
				title = "";
			}
			String outlineNumber = (String)getValue("outlineNumber");
			if(outlineNumber!=null) {
				// Example: outline number "1.2" and title "Intro" are shown as "1.2 Intro"; a
				// missing title leaves just "1.2 ".
				title = outlineNumber+" "+title;
			}
			builder.appendText(title);
			builder.appendHTML("</span>");
		}
	}
	
	/**
	 * Pairs with the "see below" placeholder in renderField: for each column except description
	 * whose editor is rich text or a text area, this emits a label row and then an editor row. It
	 * emits nothing outside edit mode.
	 */
	public void renderTextFieldsRows(IHTMLJsBuilder builder, List columnIds, IHTMLJsContainerWidget container) {
		if(formModel==null) {
			return;
		}
		// The ids are copied so that removing description does not change the caller's column
		// list.
		List<String> ids = new ArrayList<String>();
		ids.addAll(columnIds);
		ids.remove("description");
		for(String id : ids) {
			IJSEditor<?> editor = editors.get(id);
			if(editor!=null && (RichTextEditorDelegate.isRichTextEditor(editor) || (editor instanceof JSTextAreaEditor))) {
				JSEditorModel fieldModel = formModel.getFieldModel(id);
				builder.appendHTML("<tr>");
				builder.appendElementStart("td", CssFonts.css().basic(), "font-weight:bold", "align=\"left\" valign=\"top\"");
				builder.appendHTML(fieldModel.getFieldLabel()+Localization.getString("definition.colon"));
				builder.appendHTML("</td></tr>");
				builder.appendHTML("<tr>");
				builder.appendElementStart("td", null, null, "align=\"left\"");
				if(isReadOnly(id)) {
					editor.getModel().setReadOnly(true);
				}
				editor.render(builder);
				builder.appendHTML("</td></tr>");
			}
		}
	}
	
	public boolean isReadOnly(String key) {
		return wi.isReadOnly(key);
	}
	
	/**
	 * Level of the node minus one; setNode must have been called first, and a null node triggers
	 * an alert showing the current stack trace.
	 */
	int getLevel() {
		if(node==null) {
			JSSharedUtil.alert(JSContext.getStackTrace());
		}
		return node.getLevel()-1;
	}
	
	/**
	 * Shows the form fields that are not already displayed as columns, and only when at least one
	 * of them is required. Description is never shown here, and neither is status while the item
	 * is being created.
	 */
	public void renderRequiredFieldsRows(IHTMLJsBuilder builder, List columnsIds, IHTMLJsContainerWidget container) {
		if(formModel==null) {
			return;
		}
		List<String> ids = new ArrayList<String>();
		ids.addAll(formModel.getFieldIds());
		ids.removeAll(columnsIds);
		ids.remove("description");
		if(isCreateMode()) {
			ids.remove("status");
		}
		if(ids.contains("status") && ids.contains("resolution")) {
			//- keep resolution right after status
			ids.remove("resolution");
			// Example: [status, a, resolution] becomes [status, a], and resolution is then
			// inserted at index 1, giving [status, resolution, a].
			ids.add(ids.indexOf("status")+1, "resolution");
		}
		boolean found = false;
		for(String id : ids) {
			JSEditorModel fieldModel = formModel.getFieldModel(id);
			if(fieldModel.isRequired()) {
				found = true;
				break;
			}
		}
		if(!found) {
			return;
		}
		builder.appendHTML("<tr>");
		builder.appendElementStart("td", CssFonts.css().basic(), "font-weight:bold", "align=\"right\"");
		builder.appendText(Localization.getString("form.workitem.label.requiredFields")+Localization.getString("definition.colon"));
		builder.appendHTML("</td></tr>");
		for(String id : ids) {
			JSEditorModel fieldModel = formModel.getFieldModel(id);
			if(fieldModel.isRequired()) {
				builder.appendHTML("<tr>");
				builder.appendElementStart("td", CssFonts.css().basic(), "font-weight:bold", "align=\"right\"");
				builder.appendHTML(fieldModel.getFieldLabel()+Localization.getString("definition.colon"));
				builder.appendHTML("</td>");
				builder.appendElementStart("td", null, null, "align=\"left\"");
				// The comments field shows a note about a new required comment instead of an
				// editor.
				if("comments".equals(id)) {
					builder.appendText(Localization.getString("field.Comments.newRequired"));
				} else {
					renderField(builder, id, container);
				}
				builder.appendHTML("</td></tr>");
			}
		}
	}
	
	/**
	 * Splits the links into back links (incoming) and forward links (outgoing), and shows a popup
	 * icon for each non-empty group. A value that is not a List renders nothing.
	 */
	private void renderLinkedWorkItems(IHTMLJsBuilder builder, IHTMLJsContainerWidget container) {
		Object value = getValue("linkedWorkItems");
		if(value instanceof List) {
			List items = (List)value;
			ArrayList<IContextMenuItem> linkedItems = new ArrayList<IContextMenuItem>();
			ArrayList<JSWorkItem> linkedWIs = new ArrayList<JSWorkItem>();
			
			ArrayList<IContextMenuItem> linkingItems = new ArrayList<IContextMenuItem>();
			ArrayList<JSWorkItem> linkingWIs = new ArrayList<JSWorkItem>();
			
			if(items!=null) {
				Iterator iter = items.iterator();
				while(iter.hasNext()) {
					// Deliberately shadows the wi field; the handler below must use this linked
					// item, not the row's work item.
					final JSLinkedWorkItem wi = (JSLinkedWorkItem)iter.next();
					if(wi==null || wi.workitem==null) {
						continue;
					}
					ContextMenuItem i = new ContextMenuItem(wi.workitem.getIdAndTitle(), wi.workitem.getIconUrl(), wi.getLabel(), new IJSEventHandler() {
						@Override
						public void handleEvent(Event event, Node target) {
							// Clicking an entry asks the tree editor to find or show the linked
							// item, then forwards the click to the top-level window.
							treeedit.findOrShowWI(wi.workitem, wi.workitemURI);
							JWindow.getTopLevelWindow().fireEventClick(event, target);
						}
					});
					if(wi.backLink) {
						linkingItems.add(i);
						linkingWIs.add(wi.workitem);
					} else {
						linkedItems.add(i);
						linkedWIs.add(wi.workitem);
					}
				}
			}
			builder.appendTable("2", "0", null, null);
			builder.appendElementStart("tr", null, null, null);
			if(linkingItems.size()>0) {
				builder.appendElementStart("td", null, null, null);
				// Each icon is created and registered with the container only once, so its label
				// count and menu entries are those from the first render.
				if(inLinksIcon==null) {
					inLinksIcon = new JSPopupIcon("/cydevia/ria/images/actions/in_links.gif", linkingItems.size()+" "+Localization.getString("form.multiedit.links.in"), null, Localization.getString("form.workitem.label.showHideLinkingWorkItems"), linkingItems);
					inLinksIcon.cancelBubble(true);
					container.registerChild(inLinksIcon);
				}
				inLinksIcon.render(builder);
				builder.appendElementEnd("td");
			}
			if(linkedItems.size()>0) {
				builder.appendElementStart("td", null, null, null);
				if(outLinksIcon==null) {
					outLinksIcon = new JSPopupIcon("/cydevia/ria/images/actions/out_links.gif", linkedItems.size()+" "+Localization.getString("form.multiedit.links.out"), null, Localization.getString("form.workitem.label.showHideLinkedWorkItems"), linkedItems);
					outLinksIcon.cancelBubble(true);
					container.registerChild(outLinksIcon);
				}
				outLinksIcon.render(builder);
				builder.appendElementEnd("td");
			}			
			builder.appendElementEnd("tr");
			builder.appendElementEnd("table");
		}
	}
	
	/**
	 * Precedence: a form field's current data while editing, then a retained change, then the
	 * value loaded with the work item.
	 */
	protected Object getValue(String key) {
		if(formModel!=null && formModel.getFieldIds().contains(key)) {
			return formModel.getFieldData(key);
		} else
		if(changedValues!=null && changedValues.containsKey(key)) {
			return changedValues.get(key);
		} else {
			return wi.getValue(key);
		}
	}

	public boolean canAddComment() {
		return !isReadOnly("comments");
	}

	public boolean canStartLink() {
		if(!wi.isReadOnly("linkedWorkItems") && wi.canAdd("linkedWorkItems")) {
			return true;
		}
		return false;
	}
	
	public boolean canEditLinks() {
		return !wi.isReadOnly("linkedWorkItems");
	}
	
	public boolean canEdit() {
		// A row in create mode can always be edited and deleted, whatever the work item's own
		// flags say.
		if(wi.cannotModify() && !isCreateMode()) {
			return false;
		}
		return true;
	}

	public boolean canDelete() {
		if(wi.cannotDelete() && !isCreateMode()) {
			return false;
		}
		return true;
	}
	
	public void startEditMode() {
		// Does nothing when the row is already editing or cannot be edited; create mode also
		// expands the extra fields.
		if(!isEditMode() && canEdit()) {
			if(isCreateMode()) {
				showMore = true;
			}
			warnLossyDescr();
			ignoreRequiredChanged = true;
			// The finally block resets the suppression flag even if editor creation throws;
			// changed values are copied only after the editors exist.
			try {
				createModelAndEditors();
				copyChangedValuesToEditors();
			} finally {
				ignoreRequiredChanged = false;
			}
			focusTitle();
		}
	}
	
	private void warnLossyDescr() {
		JSText value = (JSText)wi.getValue("description");
		if(value!=null && value.isLossy()) {
			JSSharedUtil.alert(Localization.getString("form.workitem.message.descriptionUnsupportedFormat"));
		}
	}

	protected void focusTitle() {
		// The 200ms delay gives the editor time to render; editors are checked again because the
		// row may have left edit mode by then.
		JSContext.setJSTimeout(new IJSCallback() {
			public void callBack() {
				if(editors!=null) {
					IJSEditor editor = editors.get("title");
					if(editor!=null) {
						editor.focus();
					}
				}
			}
		}, 200);
	}

	/**
	 * A false argument focuses with no delay; the title editor's Tab key handler uses this to move
	 * focus to description.
	 */
	protected void focusDescription(boolean timeout) {
		JSContext.setJSTimeout(new IJSCallback() {
			public void callBack() {
				if(editors!=null) {
					IJSEditor editor = editors.get("description");
					if(editor!=null) {
						editor.focus();
					}
				}
			}
		}, timeout ? 200 : 0);
	}

	private void copyChangedValuesToEditors() {
		if(changedValues!=null) {
			// Status is applied and taken out of changedValues before the other keys are copied.
			if(changedValues.containsKey("status")) {
				if(formModel.getFieldIds().contains("status")) {
					formModel.setFieldData("status", changedValues.remove("status"));
				}
			}
			List<String> keysToBeRemoved = new ArrayList<String>();
			for(String key : changedValues.keySet()) {
				if(formModel.getFieldIds().contains(key)) {
					keysToBeRemoved.add(key);
					formModel.setFieldData(key, changedValues.get(key));
				}
			}
			// Keys moved into the form model are dropped from changedValues; if every key moved,
			// the map is set to null. Example: {title, x}, where title is a form field, leaves
			// {x}.
			if(keysToBeRemoved.size()!=changedValues.size()) {
				for(String keyToRemove : keysToBeRemoved) {
					changedValues.remove(keyToRemove);
				}
			} else {
				changedValues = null;
			}
			if(valuesForSave!=null) {
				// The stored save values lose the same keys, or are set to null when their size
				// equals the number of keys moved.
				if(keysToBeRemoved.size()!=valuesForSave.size()) {
					for(String keyToRemove : keysToBeRemoved) {
						valuesForSave.remove(keyToRemove);
					}
				} else {
					valuesForSave = null;
				}
			}
		}
	}
	
	public void stopEditMode() {
		if(isEditMode()) {
			// The order matters: saving, merging changes and validating all read formModel, so
			// they must run before it is set to null.
			valuesForSave = getValuesForSave();
			if(valuesForSave.size()==0) {
				valuesForSave = null;
			}
			handleChangedValues();
			validationMessage = validate();
			formModel.removeListener(formModelListener);
			formModel=null;
			formModelListener=null;
			// The editors are unregistered from the tree editor before the map is dropped, and the
			// model listener is removed.
			treeedit.unregisterEditors(editors.values());
			editors = null;
			showMore=false;
		}
	}

	/**
	 * assumes valuesForSave are set and fill changedValues
	 */
	private void handleChangedValues() {
		// Builds the retained changes from the model's changes plus any earlier changes to keys
		// that are not form fields; a form field's earlier change is already part of the model.
		Map<String, Object> currentChangedValues = formModel.getChangedValues();
		if(changedValues!=null) {
			for(String key : changedValues.keySet()) {
				if(formModel.getFieldIds().contains(key)) {
					// already part of the form model changes
				} else {
					currentChangedValues.put(key, changedValues.get(key));
				}
			}
		}
		// Description is added when it was edited before or is pending from earlier, taking the
		// pending value if there is one and otherwise the current form data.
		if(descriptionChaged || changedValues!=null && changedValues.containsKey("description") && !currentChangedValues.containsKey("description")) {
			if(changedValues!=null && changedValues.containsKey("description")) {
				currentChangedValues.put("description", changedValues.get("description"));
			} else {
				currentChangedValues.put("description", formModel.getFieldData("description"));
			}
		}
		changedValues = currentChangedValues;
		// An empty result becomes null, so that isModified outside edit mode reports false.
		if(changedValues.size()==0) {
			changedValues = null;
		} else if(changedValues.containsKey("description")) {
			descriptionChaged = true;
		}
	}

	protected void cancelNewWI() {
		List<JSLinkedWorkItem> links = (List<JSLinkedWorkItem>)getValue("linkedWorkItems");
		if(links!=null) {
			// Each link is reported as removed so that its mirrored back link on the other row is
			// deleted before the new row leaves edit mode.
			for(JSLinkedWorkItem link : links) {
				handleLinkedWIEvent(link, true);
			}
		}
		stopEditMode();
	}

	private WorkItemModel createModelAndEditors() {
		formModel = new WorkItemModel();
		formModel.setUri(wi.getUri());
		// The item's initial workflow action operations are run on the new model before any
		// editors are created.
		formModel.executeOperations(wi.getInitialWorkflowActionOperations());
		// Auto-suspect is enabled when the work item carries any autoSuspect value.
		formModel.isAutoSuspect = wi.getValue("autoSuspect")!=null;
		formModelListener = new FormModel.DefaultListener() {
			public void dataChanged(String fieldId) {
				handleDataChanged();
			}
			public void oldDataChanged(String fieldId) {
				handleDataChanged();
			}
			private void handleDataChanged() {
				// Any data change only refreshes the tree editor's button states; the row is
				// re-rendered only when a required flag changes.
				treeedit.updateButtonStates();
			}
			@Override
			public void requiredChanged(String fieldId) {
				if(ignoreRequiredChanged) {
					return;
				}
				forceReRendering();
			}
		};
		formModel.addListener(formModelListener);
		editors = new HashMap<String, IJSEditor>();
		createEditors(wi);
		return formModel;
	}

	/**
	 * Adds editors to the existing map and model, so formModel must already exist; startFullEdit
	 * calls this again with the fully loaded item.
	 */
	private void createEditors(JSWorkItem wi) {
		List<String> ignoreRequiredOnCheck = new ArrayList<String>();
		Iterator<String> iter = wi.getFieldIds().iterator();
		while(iter.hasNext()) {
			final String fieldId = iter.next();
			// Approvals and autoSuspect never get editors; other fields without an editor enum are
			// skipped unless the item is being created.
			if("approvals".equals(fieldId) || "autoSuspect".equals(fieldId)) { //$NON-NLS-1$
				continue;
			}
			if(wi.getEditorEnum(fieldId)==null && !isCreateMode()) {
				continue;
			}
			IJSEditor<?> editor = treeedit.createEditor(formModel, fieldId, wi);
			if("title".equals(fieldId)) {
				((JSTextEditor)editor).getTextBox().setHandler("keydown", new IJSEventHandler() {
					@Override
					public void handleEvent(Event event, Node target) {
						if(event.getKeyCode()==KeyCodes.KEY_TAB) {
							focusDescription(false);
						}
					}
				}, false);
			}
			if("linkedWorkItems".equals(fieldId)) {
				JSLinkedWIEditor e = (JSLinkedWIEditor)editor;
				e.setWorkItem(wi);
			}
			if("linkedRevisions".equals(fieldId)) {
				JSRevisionsEditor e = (JSRevisionsEditor)editor;
				e.setWorkItem(wi);
			}
			editors.put(fieldId, editor);
			if(wi.isRequired(fieldId)) {
				// Required fields get a constant TRUE condition, and those whose current value is
				// not filled are collected for setIgnoreRequiredOnCheck.
				formModel.addRequiredFieldCondition(fieldId, ConstantCondition.TRUE);
				if(!formModel.isFilled(wi.getValue(fieldId))) {
					ignoreRequiredOnCheck.add(fieldId);
				}
			}
			if(wi.isReadOnly(fieldId)) {
				formModel.addReadOnlyFieldCondition(fieldId, ConstantCondition.TRUE);
			}
		}
		// The collected list is applied only to existing items; in create mode every required
		// field is checked.
		if(!isCreateMode() && ignoreRequiredOnCheck.size()>0) {
			formModel.setIgnoreRequiredOnCheck(ignoreRequiredOnCheck);
		}
		WorkItemPreview.setupTimeEditors(editors.get("initialEstimate"), editors.get("timeSpent"), editors.get("remainingEstimate"), editors.get("workRecords"), wi.lockWorkRecordsDate, wi.liveDocURL!=null);
		// The delegate is set up last, because its provider reads the editors map filled above.
		richTextEditorDelegate.setUp();
	}

	public void dataForFullEditLoaded(IJSUIObject data) {
		dataForFullEdit = (JSWorkItem)data;
		startFullEdit();
	}

	/**
	 * Requires edit mode, since createEditors adds to formModel and editors; required-change
	 * re-rendering is suppressed while the extra editors are built.
	 */
	public void startFullEdit() {
		if(canEdit()) {
			showMore = true;
			ignoreRequiredChanged = true;
			try {
				createEditors(dataForFullEdit);
				copyChangedValuesToEditors();
				focusTitle();
			} finally {
				ignoreRequiredChanged = false;
			}
		}
	}

	public boolean areDataForFullEditLoaded() {
		if(dataForFullEdit!=null) {
			return true;
		}
		return false;
	}

	/**
	 * While editing, the model reverts and its listeners update the view; otherwise the row is
	 * re-rendered only if it had retained changes.
	 */
	public void revertChanges() {
		boolean changes = (changedValues!=null);
		changedValues = null;
		valuesForSave = null;
		validationMessage = null;
		descriptionChaged = false;
		if(formModel!=null) {
			formModel.revertChanges();
		} else {
			if(changes) {
				forceReRendering();
			}
		}
	}

	public Map<String, Object> getValuesForSave() {
		// Outside edit mode this returns the stored map itself, or a new empty map when none is
		// stored.
		Map<String, Object> result = valuesForSave;
		if(result==null) {
			result = new HashMap<String, Object>();
		}
		if(formModel!=null) {
			// The model supplies the base map, and stored keys that are not form fields are merged
			// in; form fields come from the model alone.
			result = formModel.getValuesForSave(isCreateMode());
			if(valuesForSave!=null) {
				for(String key : valuesForSave.keySet()) {
					if(!formModel.getFieldIds().contains(key)) {
						result.put(key, valuesForSave.get(key));
					}
				}
			}
			if(descriptionChaged || valuesForSave!=null && valuesForSave.containsKey("description") && !result.containsKey("description")) {
				if(valuesForSave!=null && valuesForSave.containsKey("description")) {
					result.put("description", valuesForSave.get("description"));
				} else {
					result.put("description", formModel.getFieldData("description"));
				}
			}
			// Unchanged links, back links and an empty adding row are removed before anything is
			// sent.
			removeNotChangedAndBackLinkedWis(result);
			// A new item with no changed links still sends every link from the model as a clone,
			// with the work item reduced to its URI and the mirror link cleared.
			if(isCreateMode() && !result.containsKey("linkedWorkItems")) {
				List<JSLinkedWorkItem> items = (List<JSLinkedWorkItem>)formModel.getFieldData("linkedWorkItems");
				List<JSLinkedWorkItem> clonedItems = new ArrayList<JSLinkedWorkItem>();
				for(JSLinkedWorkItem item : items) {
					JSLinkedWorkItem clonedItem = item.myClone();
					if(clonedItem.workitem!=null) {
						clonedItem.workitem = new JSWorkItem(clonedItem.workitem.getUri(), null);
					}
					clonedItem.mirrorLink = null;
					clonedItems.add(clonedItem);
				}
				result.put("linkedWorkItems", clonedItems);
			}
			if(result.size()>0) {
				// The row's own checkbox decides auto-suspect when it exists; otherwise the tree
				// editor's setting is used, and nothing is added when there is nothing to save.
				if((suspectCheckBox!=null && suspectCheckBox.isChecked()) || (suspectCheckBox==null && treeedit.isSuspectChecked())) {
					result.put("autoSuspect", "autoSuspect");
				}
			}
			Object statusValue = result.get("status");
			if(statusValue instanceof JSWorkflowAction) {
				JSWorkflowAction wfAction = (JSWorkflowAction)statusValue;
				// A workflow action that is not a plain status is replaced by its copy for saving;
				// a plain status has its operations cleared in place.
				if(!wfAction.isStatus()) {
					result.put("status", wfAction.getCopyForSave());
				} else {
					wfAction.operations = null;
				}
			}
		}
		return result;
	}
	
	/**
	 * Assumes result contains linkedWorkItems value received from formModel
	 */
	private void removeNotChangedAndBackLinkedWis(Map<String, Object> result) {
		// Keeps a link only if it is added, removed or modified, is not a back link, and is either
		// not the adding row or is an adding row whose entered id is not empty.
		List<JSLinkedWorkItem> list = (List<JSLinkedWorkItem>)result.get("linkedWorkItems");
		if(list!=null) {
			Iterator<JSLinkedWorkItem> iterator = list.iterator();
			while (iterator.hasNext()) {
				JSLinkedWorkItem linkedWI = iterator.next();
				if(linkedWI==null) {
					continue;
				}
				boolean modulePossiblyModified = linkedWI.isAdded() || linkedWI.isRemoved() || linkedWI.isModified();
				if(modulePossiblyModified && !linkedWI.backLink && (!linkedWI.isAddingRow() || linkedWI.enteredWIID!=null && linkedWI.enteredWIID.length()!=0)) {
					continue;
				}
				// unchanged links, back links and empty adding row
				iterator.remove();
			}
			// The key is dropped when no links remain, so empty link lists are never sent.
			if(list.size()==0) {
				result.remove("linkedWorkItems");
			}
		}
	}

	public String getWIUri() {
		// Rows in create mode report their placeholder URI, so links made before the first save
		// point to it.
		return (newUri!=null) ? newUri : wi.getUri();
	}

	public void updateAfterSave(JSWorkItem updatedData) {
		// The new data is set first, so stopEditMode runs against it; the fields reset afterwards
		// discard what stopEditMode stored.
		wi = updatedData;
		stopEditMode();
		valuesForSave = null;
		changedValues = null;
		descriptionChaged = false;
		newUri = null;
		showCommentsEditor = false;
		dataForFullEdit = null;
		loadFullRequestSent = false;
		showMore = false;
	}

	public boolean isCreateMode() {
		if(newUri!=null) {
			return true;
		}
		return false;
	}

	public void create(int number) {
		// Example: number 7 gives the URI "NEW_WI:7" and a read-only id of "7".
		newUri = "NEW_WI:"+number;
		wi.setValue("id", number+"");
		wi.setReadOnly("id");
		startEditMode();
		
		//- notify listeners about the initial status once the editors exist
		if(isCreateMode()) {
			// The status change is fired after startEditMode has built the editors, so listeners
			// see the initial status.
			formModel.fireDataChanged("status");
		}
	}

	public boolean isModified() {
		// While editing, the model's state or the sticky description flag decides; otherwise only
		// retained changes count.
		return formModel!=null ? formModel.isModified() || descriptionChaged : changedValues!=null;
	}
	
	public Treeedit getTreeedit() {
		return treeedit;
	}

	public JSWorkItem getWI() {
		return wi;
	}

	public WorkItemModel getFormModel() {
		return formModel;
	}

	public String validate() {
		if(formModel!=null) {
			// Validates live while editing; otherwise it returns the message captured at the last
			// stopEditMode.
			List<String> failedConstraints = formModel.checkConstraints();
			List<String> requiredFields = formModel.checkRequiredFields(null);
			return AbstractForm.validate2(editors.values(), failedConstraints, requiredFields);
		}
		return validationMessage;
	}

	/**
	 * Needs edit mode. The role is chosen in this order: the adding row's role in an open links
	 * popup when it differs from the tree role; then relates_to when the tree is flat or does not
	 * use relates_to; then, with the popup open, the first allowed role, or the second one if the
	 * first is the tree role. Failing all of these, the user is asked.
	 */
	public void linkFinishedAt(TreeeditRow atRow) {
		treeedit.hideLinkHelpTooltip();
		final JSEditorModel fieldModel = formModel.getFieldModel("linkedWorkItems");
		IAllowedValues allowedValues = fieldModel.getAllowedValues();
		ArrayList<JSLinkRoleOpt> roles = (java.util.ArrayList) allowedValues.get();

		JSLinkRoleOpt foundRole = null;
		boolean suspect = false;
		String revision = null;
		
		if(linkedWIEditPopup!=null) {
			List<JSLinkedWorkItem> list = (List<JSLinkedWorkItem>)fieldModel.getData();
			if(list.size()>0) {
				JSLinkedWorkItem item = list.get(list.size()-1);
				if(item!=null && item.isAddingRow()) {
					suspect = item.suspect;
					revision = item.revision;
					JSLinkRoleOpt role = item.role;
					if(role!=null && role.id!=null && !role.id.equals(treeedit.getRoleId())) {
						foundRole = role;
					} 
				}
			}
		}
		// Example: tree role "parent", not flat, no popup and allowed roles [parent, relates_to];
		// relates_to is chosen.
		if(foundRole==null && (treeedit.isFlat() || !"relates_to".equals(treeedit.getRoleId()))) {
			for(JSLinkRoleOpt role : roles) {
				if("relates_to".equals(role.id)) {
					foundRole = role;
					break;
				}
			}
		}
		if(foundRole==null && linkedWIEditPopup!=null) {
			if(roles.size()>0) {
				foundRole = roles.get(0);
			}
			if(foundRole!=null && foundRole.id.equals(treeedit.getRoleId())) {
				if(roles.size()>1) {
					foundRole = roles.get(1);
				} else {
					foundRole = null;
				}
			}
		}
		if(foundRole!=null) {
			JSLinkedWorkItem link = createLink(foundRole, atRow.getData().getWI(), atRow.getData().getWIUri(), false, suspect, revision);
			JSLinkedWorkItem backLink = atRow.getData().createLink(foundRole, getWI(), getWIUri(), true, suspect, revision);
			// createLink returns null for duplicates, so the pair is linked and both rows
			// re-render only when both sides were created.
			if(link!=null && backLink!=null) {
				link.mirrorLink = backLink;
				backLink.mirrorLink = link;
				fieldModel.fireDataChanged();
				forceReRendering();
				atRow.forceReRendering();
			}
		} else {
			askForLinkRoleAndCreateLink(atRow, roles);
		}
		// The pending link start is cleared only when no links popup is open; the popup's close
		// callback clears it otherwise.
		if(linkedWIEditPopup==null) {
			treeedit.linkStartedAt = null;
		}
	}

	private void askForLinkRoleAndCreateLink(final TreeeditRow atRow, List<JSLinkRoleOpt> roles) {
		final List<JSLinkRoleOpt> filteredRoles;
		// Outside flat mode the tree's own role is removed from the choices.
		if(!treeedit.isFlat()) {
			filteredRoles = new ArrayList<JSLinkRoleOpt>();
			for (JSLinkRoleOpt role : roles) {
				if(!treeedit.getRoleId().equals(role.id)) {
					filteredRoles.add(role);
				}
			}
		} else {
			filteredRoles = roles;
		}
		linkDetailDialog = new LinkDetailDialog(filteredRoles, new IJSCallback() {
			public void callBack() {
				final JSLinkRoleOpt selectedRole = linkDetailDialog.getSelectedRole();
				// The dialog is closed and unregistered before the links are created; links made
				// this way are never suspect and have no revision.
				linkDetailDialog.close();
				treeedit.unRegisterChild(linkDetailDialog);
				linkDetailDialog = null;
				if(selectedRole!=null) {
					final TreeeditRowData atData = atRow.getData();
					JSLinkedWorkItem link = createLink(selectedRole, atData.getWI(), atData.getWIUri(), false, false, null);
					JSLinkedWorkItem backLink = atData.createLink(selectedRole, getWI(), getWIUri(), true, false, null);
					if(link!=null && backLink!=null) {
						link.mirrorLink = backLink;
						backLink.mirrorLink = link;
						formModel.getFieldModel("linkedWorkItems").fireDataChanged();
						forceReRendering();
						atRow.forceReRendering();
					}
				}
			}
		});
		treeedit.registerChild(linkDetailDialog);
		linkDetailDialog.show();
	}

	/**
	 * @param back
	 *            if true, an already existing link is skipped without a
	 *            warning
	 */
	private JSLinkedWorkItem createLink(JSLinkRoleOpt role, JSWorkItem toWI, String toUri, boolean back, boolean suspect, String revision) {
		List<JSLinkedWorkItem> list = (List<JSLinkedWorkItem>) getValue("linkedWorkItems");
		// A duplicate is a link with the same direction, an equal role and the same target URI,
		// taken from the link's URI or else its work item's URI.
		for (JSLinkedWorkItem linkedWI : list) {
			if (linkedWI.backLink == back && role.equals(linkedWI.role)) {
					String linkedURI = linkedWI.workitemURI;
					if(linkedURI==null && linkedWI.workitem!=null) {
						linkedURI = linkedWI.workitem.getUri();
					}
					if(toUri.equals(linkedURI)) {
						// Only a duplicate forward link warns the user; a duplicate back link is
						// skipped silently, and both return null.
						if(!back) {
							JSSharedUtil.alert(Localization.getString("form.workitem.message.thisLinkAlreadyExists"));
						}
						return null;
					}
				}
			}
		JSLinkedWorkItem newLink = new JSLinkedWorkItem(role, toUri, toWI, suspect, revision, back);
		// Back links are appended; forward links are marked as added and inserted before the last
		// entry, which is assumed to be the adding row, so the list must not be empty.
		if(back) {
			list.add(newLink);
		} else {
			newLink.setAdded(true);
			list.add(list.size()-1, newLink);
		}
		return newLink;
	}

	private void forceReRendering() {
		// Does nothing until setNode has been called; otherwise it tells the tree model to redraw
		// this node.
		if(node!=null) {
			node.getModel().fireNodeDataChanged(node);
		}
	}

	public void editLinks() {
		if(!canEditLinks()) {
			return;
		}
		// Uses the row's linkedWorkItems editor, so this needs edit mode; the listener keeps the
		// mirror links on other rows in sync.
		final JSListEditor<JSLinkedWorkItem> linkedWIEditor = (JSListEditor<JSLinkedWorkItem>)editors.get("linkedWorkItems");
		final JSListEditorModel.ListListener listener = new JSListEditorModel.ListListener() {
			public void elementAdded(IJSListItem element) {
			}
			public void elementChanged(IJSListItem element) {
				List<IJSListItem> list = (List)linkedWIEditor.getModel().getData();
				// Example: in a 3-entry list, index 2 gives 2+1 < 3, which is false, so the
				// trailing adding row is ignored.
				if(list.indexOf(element)+1<list.size()) {//- not adding row
					handleLinkedWIEvent((JSLinkedWorkItem)element, false);
				}
				return;
			}
			public void elementRemoved(IJSListItem element) {
				handleLinkedWIEvent((JSLinkedWorkItem) element, true);
			}
		};
		HTMLComposite composite = new HTMLComposite();
		composite.setLayout(new JSBorderLayout(null, null));
		HTMLContainer infoBar = new HTMLContainer();
		infoBar.setStyles("background-color:#f9eac6");
		IHTMLJsBuilder b = new HTMLBuilder();
		b.appendTable("0", "2", null, null);
		b.appendHTML("<tr><td>");
		b.appendImage("/cydevia/ria/images/info_links.gif", null, "height:35px", null);
		b.appendHTML("</td>");
		b.appendCellStart(null, null, null, "middle", CssFonts.css().basic(), null);
		b.appendText(Localization.getString("richtext.sidebar.workItemProperties.editLinksHelp"));
		b.appendHTML("</td></tr></table>");
		infoBar.setHTMLContent(b.toString());
		composite.addChild(linkedWIEditor, new BorderLayout.Data("middle", null, null));
		composite.addChild(infoBar, new BorderLayout.Data("bottom", null, "height:37px"));
		this.linkedWIEditPopup = new LinkedWIEditPopup(Localization.getString("richtext.sidebar.workItemProperties.editLinks.linkedWorkItemsOf", wi.getIdAndTitle()), composite, new IJSCallback() {
			// Closing clears the pending link start, unregisters the popup and detaches the
			// listener, so later edits stop updating mirror links.
			public void callBack() {
				treeedit.linkStartedAt = null;
				if(linkedWIEditPopup!=null) {
					linkedWIEditPopup.close();
				}
				treeedit.unRegisterChild(linkedWIEditPopup);
				linkedWIEditPopup=null;
				linkedWIEditor.getModel().removeListListener(listener);
			}
		});
		treeedit.registerChild(linkedWIEditPopup);
		linkedWIEditPopup.show();
		linkedWIEditor.getModel().addListListener(listener);
	}

	protected void handleLinkedWIEvent(JSLinkedWorkItem linkedWI, boolean removed) {
		// Links without a target URI are ignored. A paired link that changes only copies its role
		// to the mirror; removals and unpaired links go to the tree editor to find the other row.
		if(linkedWI.workitemURI==null) {
			return;
		}
		if(linkedWI.mirrorLink!=null && !removed) {
			linkedWI.mirrorLink.role = linkedWI.role;
		} else {
			treeedit.updateMirrorLink(linkedWI, removed, wi, getWIUri());
		}
	}

	/**
	 * Looks for the opposite-direction link that points back at the other row and has the same old
	 * role; it is removed, or synced and paired, and then returned.
	 */
	protected JSLinkedWorkItem updateMirrorLink(JSLinkedWorkItem other, boolean removed, JSWorkItem otherWI, String otherWIuri) {
		List<JSLinkedWorkItem> list = (List<JSLinkedWorkItem>) getValue("linkedWorkItems");
		for (JSLinkedWorkItem my : list) {
			if (my.backLink != other.backLink && JSSharedUtil.areEqual(my.workitemURI, otherWIuri) && JSSharedUtil.areEqual(my.oldRole, other.oldRole)) {
				if(removed) {
					// Removing during the for-each is followed at once by the return, so iteration
					// never continues over the changed list.
					list.remove(my);
				} else {
					my.mirrorLink = other;
					other.mirrorLink = my;
					my.role = other.role;
					my.suspect = other.suspect;
					my.revision = other.revision;
					my.setRemoved(other.isRemoved());
					my.isModuleStructureLink = other.isModuleStructureLink;
				}
				return my;
			}
		}
		// When no match is found and nothing is being removed, a new opposite-direction link is
		// created, paired, and placed before a trailing adding row if there is one.
		if(!removed) {
			JSLinkedWorkItem created = new JSLinkedWorkItem(other.role, otherWIuri, otherWI, other.suspect, other.revision, !other.backLink);
			created.mirrorLink = other;
			other.mirrorLink = created;
			if(list.size()>0 && list.get(list.size()-1).isAddingRow()) {
				list.add(list.size()-1, created);
			} else {
				list.add(created);
			}
			forceReRendering();
			return created;
		}
		return null;
	}

	public void focusComment() {
		if(editors!=null) {
			IJSEditor editor = editors.get("comments");
			if(editor!=null) {
				editor.focus();
			}
		}
	}

	public boolean canCreateOnSameLevel() {
		// New siblings are allowed for top-level rows, or whenever the tree uses a link role.
		if(treeedit.areCreateButtonsEnabledOn(wi) && (node.getParent()==node.getModel().getRootNode() || treeedit.getRoleId()!=null)) {
			return true;
		}
		return false;
		
	}
	public boolean canCreateBelow() {
		if(treeedit.areCreateButtonsEnabledOn(wi) && (treeedit.getRoleId()!=null)) {
			return true;
		}
		return false;
	}

	public boolean canMoveUp() {
		// Rows from a derived module can never be moved in any direction.
		if(node.getPreviousSibbling()!=null && !derivedModule) {
			return true;
		}
		return false;
	}
	
	public void moveUp() {
		JTreeModelNode<TreeeditRowData> previousSibbling = node.getPreviousSibbling();
		if (previousSibbling != null) {
			preMove();
			JTreeModelNode<TreeeditRowData> parent = node.getParent();
			// Example: a node at index 3 gets index 2; after removal the previous sibling is still
			// at 2, so the node lands just before it.
			int index = parent.getChildren().indexOf(node) - 1;
			node.remove();
			parent.addChild(node, index);
			treeedit.updateOutlineNumbers(node);
			// Numbers are refreshed for the moved node and for the next visible, not filtered-out
			// sibling after it.
			treeedit.updateOutlineNumbers(node.getNextVisibleAndNotFilteredOutSibbling());
			postMove();
		}
	}

	private void preMove() {
		// Leaves edit mode before any structural change so the edits are kept in changedValues.
		stopEditMode();
	}
	
	public boolean canMoveDown() {
		if(node.getNextSibbling()!=null && !derivedModule) {
			return true;
		}
		return false;
	}
	
	public void moveDown() {
		JTreeModelNode<TreeeditRowData> nextSibbling = node.getNextSibbling();
		if (nextSibbling!=null) {
			preMove();
			JTreeModelNode<TreeeditRowData> parent = node.getParent();
			// Example: index 1 becomes 2; after removal the next sibling has moved to index 1, so
			// the node is inserted just after it.
			int index = parent.getChildren().indexOf(node)+1;
			node.remove();
			parent.addChild(node,index);
			treeedit.updateOutlineNumbers(node);
			treeedit.updateOutlineNumbers(node.getPreviousVisibleAndNotFilteredOutSibbling());
			postMove();
		}
	}
	
	public boolean canMoveLeft() {
		if(node.getParent()!=node.getModel().getRootNode() && !derivedModule) {
			return true;
		}
		return false;
	}
	
	public void moveLeft() {
		// The node becomes the sibling right after its old parent; numbers are refreshed from the
		// grandparent only when this item has an outline number.
		JTreeModelNode<TreeeditRowData> parent = node.getParent();
		if (parent != node.getModel().getRootNode()) {
			preMove();
			node.remove();
			JTreeModelNode<TreeeditRowData> grandParent = parent.getParent();
			int index = grandParent.getChildren().indexOf(parent) + 1;
			grandParent.addChild(node, index);
			if(wi.getValue("outlineNumber")!=null) {
				treeedit.updateOutlineNumbers(grandParent);
			}
			updateLinksAfterMove(parent, grandParent, index);
			postMove();
		}
	}

	/**
	 * @param oldParent
	 * @param newParent
	 * @param index
	 *            index in the new parent's links where the mirror link is
	 *            inserted, or -1 to append it
	 */
	private void updateLinksAfterMove(JTreeModelNode<TreeeditRowData> oldParent, JTreeModelNode<TreeeditRowData> newParent, int index) {
		// Only runs when the old parent is a data row. It finds the first forward link of the
		// module link role that points to the old parent, moves its mirror to the new parent's
		// links, and retargets the link, or removes it when the new parent has no data. If no such
		// link exists, a structure link to the new parent is created and mirrored.
		if(oldParent!=null && oldParent.getData()!=null) {
			JSEnumOption moduleLinkRole = getTreeedit().getModuleLinkRole();
			if(moduleLinkRole!=null) {
				List<JSLinkedWorkItem> links = (List<JSLinkedWorkItem>)getValue("linkedWorkItems");
				for(JSLinkedWorkItem link : links) {
					if(link==null || link.role==null) {
						continue;
					}
					if(link.role.id.equals(moduleLinkRole.id) && !link.backLink && oldParent.getData().getWIUri().equals(link.workitemURI)) {
						JSLinkedWorkItem mirrorLink = link.mirrorLink;
						if(mirrorLink==null) {
							// A missing mirror is looked up and removed from the other row through
							// the tree editor, then marked as an unchanged structure link before
							// it is moved.
							mirrorLink = getTreeedit().updateMirrorLink(link, true, getWI(), getWIUri());
							if(mirrorLink!=null) {
								mirrorLink.setAdded(false);
								mirrorLink.isModuleStructureLink = true;
							}
						}
						if(mirrorLink!=null) {
							List<JSLinkedWorkItem> oldLinks = (List<JSLinkedWorkItem>)oldParent.getData().getValue("linkedWorkItems");
							oldLinks.remove(mirrorLink);
							if(newParent.getData()!=null) {
								List<JSLinkedWorkItem> newLinks = (List<JSLinkedWorkItem>)newParent.getData().getValue("linkedWorkItems");
								// Example: index -1 with 4 links ending in the adding row gives
								// index 3, so the mirror goes just before that row.
								if(index<0 && newLinks.size()>0 && newLinks.get(newLinks.size()-1).isAddingRow()) {
									index = newLinks.size()-1;
								}
								if(index>=0) {
									newLinks.add(index, mirrorLink);
								} else {
									newLinks.add(mirrorLink);
								}
							}
						}
						if(newParent.getData()!=null) {
							link.workitemURI = newParent.getData().getWIUri();
							link.workitem = newParent.getData().getWI();
						} else {
							links.remove(link);
							if(formModel!=null) {
								formModel.getFieldModel("linkedWorkItems").fireDataChanged();
							}
						}
						// Only the first matching link is handled; returning here also skips
						// creating a new structure link.
						return;
					}
				}
			}
			//- link was not found, create it 
			if(newParent.getData()!=null) {
				JSLinkedWorkItem link = getTreeedit().createStructureLink(getWI(), newParent.getData(), false);
				link.setAdded(false);
				getTreeedit().updateMirrorLink(link, false, getWI(), getWIUri());
				if(formModel!=null) {
					formModel.getFieldModel("linkedWorkItems").fireDataChanged();
				}
			}
		}
	}
	
	public boolean canMoveRight() {
		if(node.getPreviousSibbling()!=null && !derivedModule) {
			return true;
		}
		return false;
	}
	
	public void moveRight() {
		JTreeModelNode<TreeeditRowData> previousSibbling = node.getPreviousSibbling();
		if (previousSibbling != null) {
			preMove();
			JTreeModelNode<TreeeditRowData> parent = node.getParent();
			node.remove();
			// The previous sibling is opened and the node becomes its last child; -1 appends the
			// mirror link.
			previousSibbling.setOpen(true);
			previousSibbling.addChild(node);
			treeedit.updateOutlineNumbers(parent);
			updateLinksAfterMove(parent, previousSibbling, -1);
			postMove();
		}
	}

	private void postMove() {
		// The moved node is selected again and the buttons are refreshed, since the move options
		// depend on its new position.
		node.select(false);
		getTreeedit().updateButtonStates();
	}
	
	public void move(final boolean asChild, final boolean start) {
		String idPrefix = "";
		// Example: id "ABC-123" pre-fills the prompt with "ABC-"; an id that starts with a hyphen
		// gets no prefix.
		if(wi!=null && wi.getId()!=null && wi.getId().indexOf('-')>0) {
			idPrefix = wi.getId().substring(0, wi.getId().lastIndexOf('-')+1);
		}
		String id = Window.prompt(Localization.getString("form.workitem.message.enterIdOrOutlineNumber"), idPrefix);
		move2(id, asChild, start);
	}

	private void move2(String id, final boolean asChild, final boolean start) {
		// A cancelled or blank prompt ends the move.
		if(id==null || id.trim().length()==0) {
			return;
		}
		JTreeModelNode foundNode2 = findLoadedWI(id);
		if(foundNode2==null) {
			foundNode2 = findNotYetLoadedWI(id);
			if(foundNode2!=null) {
				final JTreeModelNode foundNode = foundNode2;
				// A target not loaded yet is moved only after its data and its ancestors' data
				// have loaded, so this returns before the move happens.
				loadNodeAndParentsData(foundNode, new IJSCallback() {
					public void callBack() {
						move3(foundNode, asChild, start);
					}
				});
				return;
			} else {
				// An unknown id prompts again with the entered text, and keeps doing so until the
				// user cancels or a node is found.
				String newId = Window.prompt(Localization.getString("form.workitem.message.specifiedWorkItemNotFound"), id);
				move2(newId, asChild, start);
			}
		} else {
			move3(foundNode2, asChild, start);
		}
	}

	private void loadNodeAndParentsData(JTreeModelNode foundNode, final IJSCallback callback) {
		// Collects the found node and every ancestor that has no row data yet, walking up to the
		// root.
		ArrayList<JTreeModelNode<TreeeditRowData>> list = new ArrayList<JTreeModelNode<TreeeditRowData>>();
		while(foundNode!=null) {
			if(foundNode.getData()==null) {
				list.add(foundNode);
			}
			foundNode = foundNode.getParent();
		}
		treeedit.loadNodesData2(list, new RPCRegisteredCallback() {
			public void callback(Object data) {
				callback.callBack();
			}
		});
	}

	private JTreeModelNode findNotYetLoadedWI(final String id) {
		// All subtrees are built first so that nodes not loaded yet can be matched by the id taken
		// from their label URI.
		treeedit.createAllSubTrees();
		JTreeModelNode<TreeeditRowData> result = node.getModel().getRootNode().find(new JTreeModelNode.ISelector<TreeeditRowData>() {
			public boolean select(JTreeModelNode<TreeeditRowData> node) {
				String idFromUri = JSWorkItem.getIDFromSubteraURI(node.getLabel());
				return id.equals(idFromUri);
			}
		});
		if(result==null) {
			result = findNotYetLoadedWIByOutlineNumber(id);
		}
		return result;
	}
	
	private JTreeModelNode<TreeeditRowData> findNotYetLoadedWIByOutlineNumber(String id) {
		if(!treeedit.usesOutlineNumbering()) {
			return null;
		}
		// Example: with prefix "DOC", "DOC-2.3" becomes "2.3", which is [2, 3]; any part that is
		// zero, negative or not a number gives null.
		String outlineNumberPrefix = treeedit.getOutlineNumberPrefix()+"-";
		if(id.startsWith(outlineNumberPrefix)) {
			id = id.substring(outlineNumberPrefix.length());
		}
		String[] splited = JSSharedUtil.splitStringSimple(id, ".");
		List<Integer> numbers = new ArrayList<Integer>();
		for (String str : splited) {
			try {
				int number = Integer.parseInt(str);
				if(number>=1) {
					numbers.add(number);
				} else {
					return null;
				}
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return getNodeByNumbers(node.getModel().getRootNode(), numbers);
	}

	private JTreeModelNode<TreeeditRowData> getNodeByNumbers(JTreeModelNode<TreeeditRowData> node, List<Integer> numbers) {
		if(numbers.size()==0) {
			return node;
		}
		// One-based numbers are consumed from the front of the list; [2, 3] takes the root's
		// second child and then that child's third child.
		int index = numbers.remove(0)-1;
		List<JTreeModelNode<TreeeditRowData>> children = node.getChildren();
		// A number past the last child means no such node exists.
		if(children.size()<=index) {
			return null;
		}
		return getNodeByNumbers(children.get(index), numbers);
	}

	private JTreeModelNode findLoadedWI(final String id) {
		return node.getModel().getRootNode().find(new JTreeModelNode.ISelector<TreeeditRowData>() {
			public boolean select(JTreeModelNode<TreeeditRowData> node) {
				if(node.getData()!=null) {
					JSWorkItem nodeWi = node.getData().getWI();
					// Matches a loaded row by either its id or its outline number.
					if(nodeWi!=null && (id.equals(nodeWi.getId()) || id.equals(nodeWi.getOutlineNumber()))) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private void move3(JTreeModelNode foundNode, boolean asChild, boolean start) {
		preMove();
		if(asChild) {
			moveAsChild(foundNode, start);
		} else {
			moveAsSibling(foundNode, start);
		}
		postMove();
	}

	private void moveAsChild(final JTreeModelNode foundNode, boolean start) {
		// Refuses the move when find locates the target in this node's own subtree.
		if(node.find(new JTreeModelNode.ISelector<TreeeditRowData>() {
			public boolean select(JTreeModelNode<TreeeditRowData> node) {
				if(foundNode==node) {
					return true; 
				} else {
					return false;
				}
			}
		})!=null) {
			JSSharedUtil.alert(Localization.getString("form.workitem.message.cannotMoveWorkItemAsChildOfItself"));
			return;
		}
		JTreeModelNode<TreeeditRowData> parent = node.getParent();
		node.remove();
		if(start) {
			foundNode.addChild(node, 0);
		} else {
			foundNode.addChild(node);
		}
		treeedit.updateOutlineNumbers(parent);
		// Under the same parent only that parent is renumbered, and the structure links stay as
		// they are.
		if(parent!=foundNode) {
			treeedit.updateOutlineNumbers(foundNode);
			updateLinksAfterMove(parent, foundNode, start ? 0 : -1);
		}
	}

	private void moveAsSibling(final JTreeModelNode foundNode, boolean  before) {
			// The selector never matches this node itself, so only a target inside its descendants
			// is refused.
			if(node.find(new JTreeModelNode.ISelector<TreeeditRowData>() {
				public boolean select(JTreeModelNode<TreeeditRowData> node) {
					if(TreeeditRowData.this.node==node) {
						return false;
					} else {
						if(foundNode==node) {
							return true;
						} else {
							return false;
						}
					}
				}
			})!=null) {
				JSSharedUtil.alert(Localization.getString("form.workitem.message.cannotMoveWorkItemAsChildOfItself"));
				return;
			}
			JTreeModelNode<TreeeditRowData> parent = node.getParent();
			JTreeModelNode newParent = foundNode.getParent();
			int foundNodeIndex = newParent.getChildren().indexOf(foundNode);
			int index;
			if(before) {
				// For "before", the index is the target's own position.
				index = foundNodeIndex;
			} else {
				index = foundNodeIndex+1;
			}
			// Less one when this node precedes the target under the same parent, since its removal
			// shifts the target.
			if(parent==newParent && newParent.getChildren().indexOf(node)<foundNodeIndex) {
				// Example: this node at 1 and the target at 4 under one parent, with "before" set;
				// index 4 becomes 3, which is where the target sits after the removal.
				index--;
			}
			node.remove();
			newParent.addChild(node, index);
			treeedit.updateOutlineNumbers(parent);
			// The new parent is renumbered and links are updated only when the node changes
			// parent.
			if(parent!=newParent) {
				treeedit.updateOutlineNumbers(newParent);
				updateLinksAfterMove(parent, newParent, index);
			}
	}
	
}
