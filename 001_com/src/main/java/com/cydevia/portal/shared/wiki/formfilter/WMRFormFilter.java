/*
 * Renders the form filter wiki macro: an actions editor and a states editor under a toolbar that
 * can save or revert. render reads the macro data, passes the permission to both editors, and
 * builds the toolbar. The toolbar's save sends the combined XML through
 * WikiDataService.saveFormFilter, and its revert sends null; both reload the editors from the data
 * that comes back. Each editor's model listener calls dataChanged2, which tells the toolbar
 * whether anything is modified. checkDiscardChanges asks for confirmation only when the toolbar
 * reports unsaved changes.
 */
package com.cydevia.portal.shared.wiki.formfilter;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.alm.ui.shared.wiki.WikiFormFilterMacroData;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Iterator;
import java.util.List;

public class WMRFormFilter extends DefaultWikiMacroRenderer {
	
	/**
	 * Created once in the constructor and reused on every render, so their cached text boxes
	 * survive re-rendering.
	 */
	FormFilterEditor actionsEditor;
	FormFilterEditor statesEditor; 
	
	WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));

	WikiComponentToolbar toolbar;
	/**
	 * Replaced by the data from save and revert responses, so later saves use the returned hatId
	 * and typeId.
	 */
	WikiFormFilterMacroData data;

	private boolean hasModifyPermission;
	
	public WMRFormFilter() {
		actionsEditor = new FormFilterEditor(null, FormFilterEditor.TYPE_ACTIONS);
		statesEditor = new FormFilterEditor(null, FormFilterEditor.TYPE_STATES);
	}
	
	@Override
	public void render(IHTMLBuilder builder, WikiMacro macro) {
		data = (WikiFormFilterMacroData)macro.data;
		// With no data, only a message is written and the toolbar is left as it was.
		if(data == null){
			builder.appendHTML("Form Filter: Data null");
			return;
		}
		hasModifyPermission = data.hasModifyPermission;
		// Set before createModel so that each text box gets the right read-only state when it is
		// first created.
		actionsEditor.setHasModifyPermission(data.hasModifyPermission);
		statesEditor.setHasModifyPermission(data.hasModifyPermission);
		
		toolbar = new WikiComponentToolbar(data.existConfiguration, !data.existConfiguration,data.hasModifyPermission) {
			
			@Override
			protected boolean isEditorEmpty() {
				if (actionsEditor.getModel() == null || statesEditor.getModel() == null) {
					return true;
				}
				
				// The last row is the empty row for adding; it only counts once modified.
				// Other rows count unless they are unchanged rows marked as removed.
				boolean isActionEmpty = true;
				List<IJSListItem> actionsData = actionsEditor.getModel().getData();
				for (Iterator iterator = actionsData.iterator(); iterator.hasNext();) {
					FormFilterItem item = (FormFilterItem)iterator.next();
					if(iterator.hasNext()) {
						if(item.isAdded() || item.isModified() || !item.isRemoved())
							isActionEmpty = false;
					} else {
						if(item.isModified())
							isActionEmpty = false;
					}
				}
				
				boolean isStateEmpty = true;
				List<IJSListItem> statesData = statesEditor.getModel().getData();
				for (Iterator iterator = statesData.iterator(); iterator.hasNext();) {
					FormFilterItem item = (FormFilterItem)iterator.next();
					if(iterator.hasNext()) {
						if(item.isAdded() || item.isModified() || !item.isRemoved())
							isStateEmpty = false;
					} else {
						if(item.isModified())
							isStateEmpty = false;
					}
				}
				// Empty only when both lists are empty.
				if (!isActionEmpty || !isStateEmpty)
					return false;
				else return true;
			}
			
			@Override
			protected void handleSave(final ToolbarActionCallback callback) {
				// Sends the hat, the type, the current project id and the combined XML. When data
				// comes back, both editors reload from it. The message is passed to the callback
				// even when no data is returned.
				service.saveFormFilter(data.hatId, data.typeId,
						NavigationControler.getInstance().getCurrentContext()
								.getScope().getProjectId(), buildXml(),
						new RPCRegisteredCallback<WikiResultData>() {

							@Override
							public void callback(WikiResultData result) {
								if(result.resultData != null) {
									data = (WikiFormFilterMacroData) result.resultData;
									WikiFormFilterMacroData data = (WikiFormFilterMacroData) result.resultData;
									actionsEditor.getModel().setData(data.actions);
									statesEditor.getModel().setData(data.states);
									toolbar.updateToolbarConfig(data.existConfiguration, false);
								}
								callback.done(result.message);
							}
						});
			}
			
			@Override
			protected void handleRevert(final ToolbarActionCallback callback) {
				// Same service call with null XML in place of the document. The callback always
				// gets null as its message.
				service.saveFormFilter(data.hatId, data.typeId,
						NavigationControler.getInstance().getCurrentContext()
								.getScope().getProjectId(), null,
						new RPCRegisteredCallback<WikiResultData>() {

							@Override
							public void callback(WikiResultData result) {
								if(result.resultData != null) {
									data = (WikiFormFilterMacroData) result.resultData;
									actionsEditor.getModel().setData(((WikiFormFilterMacroData)result.resultData).actions);
									statesEditor.getModel().setData(((WikiFormFilterMacroData)result.resultData).states);
									toolbar.updateToolbarConfig(data.existConfiguration, false);
								}
								callback.done(null);
							}
						});
			}

			@Override
			protected String validateEditor() {
				String errorMessage = null;
				String actionErrorMessage = actionsEditor.validate();
				String statesErrorMessage = statesEditor.validate();

				if (actionErrorMessage != null) {
					errorMessage = actionErrorMessage;
				}
				if (statesErrorMessage != null) {
					if (errorMessage == null) {
						errorMessage = statesErrorMessage;
					} else {
						errorMessage = errorMessage + "\n" + statesErrorMessage;
					}
				}
				return errorMessage;
			}

			@Override
			protected void enableAllInputs(boolean enabled) {
			}

			@Override
			protected void handleRemoveProjectConfiguration(
					ToolbarActionCallback callback) {
			}
		};
		
		// A typeId of the literal text "null" means no type prefix; for example hat h1 and type
		// bug give .cydevia/hats/h1/tracker/bug-form-filter.xml.
		String type = "null".equals(data.typeId)? "" :  data.typeId + "-";
		toolbar.setPathToXMLFile(".cydevia/hats/" + data.hatId + "/tracker/"+type+"form-filter.xml");
		toolbar.setCreateDeleteButtonVisible(false);
		// The repository link appears only when a configuration already exists.
		toolbar.setRepoLinkVisible(data.existConfiguration);
			
		// Outer bordered div; the last appendElementEnd closes it, and the one before closes the
		// padded div opened below.
		builder.appendElementStart("div", null, "border:1px solid #BABABA;padding:1px;",null);
		builder.getParentWidget().registerChild(toolbar);
		toolbar.render(builder);
		
		// The listener is attached after createModel because getModel() returns the model built by
		// that call.
		actionsEditor.createModel(data.actions, Localization.getString("definition.actions"),
				null, false, hasModifyPermission, hasModifyPermission,
				false);
		actionsEditor.getModel().addListener(new JSEditorModel.Listener() {

			public void requiredChanged() {

			}

			public void oldDataChanged() {

			}

			// Only data changes matter here; they refresh the toolbar's modified state.
			public void dataChanged() {
				dataChanged2();
			}

			public void canRemoveChanged() {

			}

			public void canAddChanged() {

			}

			public void allowedValuesChanged() {

			}

			public void readOnlyChanged() {

			}
		});
		actionsEditor.setEditOnDemand(false);

		builder.appendElementStart("div", null, "padding-left:10px;padding-right:10px;padding-bottom:10px;",null);
		
		JSPreviewPanel actionsPanel = new JSPreviewPanel(Localization.getString("definition.actions"), true) {
			
			@Override
			public void sizeChanged() {
			}
		};
		actionsPanel.setFullSize(true);
		actionsPanel.setContent(actionsEditor);
		builder.getParentWidget().registerChild(actionsPanel);
		actionsPanel.render(builder);
		
		// Built the same way as the actions editor, but from the state rows.
		statesEditor.createModel(data.states, Localization.getString("definition.statuses"),
				null, false, hasModifyPermission, hasModifyPermission,
				false);
		statesEditor.getModel().addListener(new JSEditorModel.Listener() {

			public void requiredChanged() {

			}

			public void oldDataChanged() {

			}

			public void dataChanged() {
				dataChanged2();
			}

			public void canRemoveChanged() {

			}

			public void canAddChanged() {

			}

			public void allowedValuesChanged() {

			}

			public void readOnlyChanged() {

			}
		});
		statesEditor.setEditOnDemand(false);
		
		JSPreviewPanel statesPanel = new JSPreviewPanel(Localization.getString("definition.statuses"), true) {
			
			@Override
			public void sizeChanged() {
			}
		};
		statesPanel.setFullSize(true);
		builder.getParentWidget().registerChild(statesPanel);
		statesPanel.setContent(statesEditor);
		statesPanel.render(builder);
		
		builder.appendElementEnd("div");
		builder.appendElementEnd("div");
	}
	
	/**
	 * Places the actions XML, then the states XML, inside workflow tags, separated by line breaks.
	 */
	protected String buildXml() {
		String result = "<workflow>\n";
		result += actionsEditor.serializeToXML();
		result += statesEditor.serializeToXML();
		result += "\n</workflow>";
		return result;
	}
	
	/**
	 * Reports true if either editor has a modified or removed row, and false otherwise.
	 */
	void dataChanged2(){
		if(statesEditor.isModified() || actionsEditor.isModified()){
			toolbar.dataChanged(true);
		}else{
			toolbar.dataChanged(false);
		}
	}

	@Override
	public boolean checkDiscardChanges(){
		// Discarding is allowed without asking when no toolbar has been rendered or everything is
		// saved.
		return toolbar == null || toolbar.isSaved() ? true : askForConfirmation();
	}
}
