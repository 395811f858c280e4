/*
 * Lets the user edit a set of custom field definitions for a scope and save them through an RPC
 * service. The constructor builds a fixed layout: a toolbar on top, then an info box above a
 * scroll pane that stays empty until data arrives. setParameters either calls loadEditorData
 * directly or first shows a dialog for choosing a work item type, which then calls loadEditorData
 * with newConfig set. The load callback stores lastData and lastContext, builds the editor and
 * snapshots the loaded fields. submit compares that snapshot with the edited fields, so it only
 * works after a load has completed.
 */
package com.cydevia.portal.js.editors.cfdesigner;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.CustomFieldsDataAndTypes;
import com.cydevia.alm.tracker.web.internal.shared.EnumGlobalData;
import com.cydevia.alm.ui.client.model.EnumerationDataService;
import com.cydevia.alm.ui.client.model.EnumerationDataServiceAsync;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.CustomFieldsData;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CFDesignerPage extends JSPageWidget {
	
    /**
     * Shared by all instances; created lazily by css() so the stylesheet is built and injected at
     * most once.
     */
    private static CssBundle CSSB;

    public interface Css extends CssResource {
        String FilesArea();
        
        String InfoBar();
    }

    protected interface CssBundle extends ClientBundle {
        @ClientBundle.Source("CFDesignerPage.css")
        Css css();
    }


    /**
     * On the first call this creates the bundle and injects its CSS into the page; every later
     * call returns the same Css instance without injecting again.
     */
    public static final Css css() {
        if (CSSB == null) {
            CSSB = (CssBundle)GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    
	
	/**
	 * Replaced on every completed load; submit and the model listener always act on the most
	 * recently built editor.
	 */
	CustomFieldsEditor enumsEditor;
	
	private DivElement mainDiv;
	private HTMLComposite composite;
	private JSToolbar toolbar;
	private HTMLScrollPane scrollPane;
    /**
     * Set only inside RPC callbacks, so they are null until the first load returns;
     * createEnumEditor, getPreviewPanelTitle and submit read them without null checks.
     */
    protected CustomFieldsData lastData;
    protected PortalSiteContext lastContext;
    private JSPreviewPanel enumPanel;
    private ProgressWindow window;
    /**
     * Holds the myClone result of each field as loaded, and serves as the baseline that
     * getChangedCustomFieldIds compares the edited fields against.
     */
    private List<EnumerationInfo> originalOptions;
    
    /**
     * The GWT-generated async proxy is passed through CydeviaRPCRB.setTo before use, and all load
     * and save calls go through it.
     */
    protected final EnumerationDataServiceAsync service = (EnumerationDataServiceAsync) CydeviaRPCRB
            .setTo(GWT.create(EnumerationDataService.class));
    private HTMLComposite composite2;
    

    /**
     * Created empty here; startUpNewConfig registers the type combo in it and fills its HTML just
     * before showing the dialog.
     */
    private HTMLContainer newConfigPane;

    /**
     * Starts hidden and is shown only by the load callback, when the server reports a new
     * configuration over an existing one.
     */
    private HTMLContainer infoBox;

    
	/**
	 * Nesting is composite (toolbar top, composite2 middle) and composite2 (infoBox top,
	 * scrollPane middle); createEditors later fills the scroll pane.
	 */
	public CFDesignerPage(JSPageWidgetEnum widgetEnum) {
		super(widgetEnum);
		window = new ProgressWindow();		
		registerChild(window);

		composite = new HTMLComposite();
		composite.setLayout(new JSBorderLayout(null,null));
		registerChild(composite);
		composite2 = new HTMLComposite();
        composite2.setLayout(new JSBorderLayout(null, null));
        composite.addChild(composite2, new BorderLayout.Data("middle"));
		// Must run before the next line because it is what assigns the toolbar and saveButton
		// fields.
		createToolbar();		
		composite.addChild(toolbar, new BorderLayout.Data("top"));
       
        scrollPane = new HTMLScrollPane();
		scrollPane.setStyles("padding:5px");
        newConfigPane = new HTMLContainer();
		
        infoBox = new HTMLContainer();
        infoBox.setStyles("padding:5px;color:red;font-weight:bold;");
        infoBox.setVisible(false);
        
        composite2.addChild(infoBox, new BorderLayout.Data("top"));
		composite2.addChild(scrollPane, new BorderLayout.Data("middle"));
	
		
	}



    private void createToolbar() {
        toolbar = new JSToolbar();
		
        // The save handler calls submit, which needs enumsEditor, so saving is only meaningful
        // once loadEditorData has built the editor.
        saveButton = new ToolbarButton(Localization.getString("definition.save")
                , null, null, new IJSEventHandler() {
        	@Override
			public void handleEvent(Event event, Node target) {
        		submit();
			}
		},true);
		
		toolbar.addControl(saveButton);
		
        toolbar.addControl(new ToolbarButton(Localization.getString("definition.cancel")
                , null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // Cancel reloads or leaves the page, so unsaved edits are discarded either way.
                navigateAwayOrRefresh();
            }
        },false));
        
    }


    /**
     * For the test run, document and plan kinds this reloads custom-fields.xml in the last
     * context, rebuilding the editor; every other kind returns to the work item custom fields
     * page.
     */
    private void navigateAwayOrRefresh() {
        // refresh or navigate back to Custom Field page
        switch (getWidgetEnum()) {
        case TestRunCustomFields:
        case DocumentsCustomFields:
        case PlanCustomFields:
            loadEditorData(lastContext,null,false);
            break;
        default:
            NavigationControler.getInstance().navigate("#page:workitems/customfields");
            break;            
        }
    }


    @SuppressWarnings("unchecked")
	private void createEnumEditor(@Nullable List options, @NotNull List<ClientCustomFieldType>types) {
	    boolean isTestRun = JSPageWidgetEnum.TestRunCustomFields == getWidgetEnum();
	    boolean isDocument = JSPageWidgetEnum.DocumentsCustomFields == getWidgetEnum();
	    boolean isPlan = JSPageWidgetEnum.PlanCustomFields == getWidgetEnum();
	    
		enumsEditor = new CustomFieldsEditor(
		        lastData.enumTypes, 
		        lastData.mappingConfiguration, 
		        lastContext.getScope(), 
		        lastData.typeId,
		        false,
		        isTestRun||isDocument||isPlan,
                !lastData.canModify);
		enumsEditor.createModel(options, Localization.getString("definition.customFields"), null, false, true, true,false);
		// Keeps the save button in step with the model: after every data change it is disabled
		// exactly when the model reports no modification.
		enumsEditor.getModel().addListener(new JSEditorModel.DefaultListener(){
            @Override
            public void dataChanged() {
                saveButton.setDisabled(! enumsEditor.getModel().isModified());
            }
		
        });
        enumsEditor.setEditOnDemand(false);
        enumsEditor.setCustomSetTypes(types);
	}


    

    
    /**
     * When a configuration already exists, the preview panel is the whole scroll pane content;
     * otherwise a warning sits above it in a row layout, worded for repository or project context.
     */
    private void createEditors(final ArrayList<CustomFieldInfo> options,
            @NotNull List<ClientCustomFieldType>types) {
        createEnumEditor(options,types);

        enumPanel = new JSPreviewPanel(getPreviewPanelTitle(), true) {
            // Overridden with an empty body so the panel does not react to size changes.
            @Override
            public void sizeChanged() {
            // ignore
            }
        };
		enumPanel.setContent(enumsEditor);
        HTMLContainer messageContainer;
	    if (lastData.existsConfiguration) {
	        scrollPane.setContent(enumPanel);
	    } else {
	        messageContainer = new HTMLContainer();
	        messageContainer.setCssClass("cydevia-JSPreviewPanel-warning");
	        if (NavigationControler.getInstance().isRepositoryContext()) {
	            messageContainer.setContent(new HTMLTextWidget(Localization.getString("administration.workItems.message.globalConfigurationNotExistsYet")));
	        } else {
                messageContainer.setContent(new HTMLTextWidget(Localization.getString("administration.workItems.message.projectConfigurationNotExistsYet")));
	        }
	        HTMLComposite enumSelectionPanel = new HTMLComposite();
	        enumSelectionPanel.setLayout(new RowLayout(true, null, null, null));
	        enumSelectionPanel.addChild(messageContainer, null);
	        enumSelectionPanel.addChild(enumPanel, null);
	        scrollPane.setContent(enumSelectionPanel);
	    }
	}


    /**
     * For the three fixed kinds a localized label is used; otherwise the file name, e.g. typeId
     * "bug" gives "bug-custom-fields.xml", matching the name loadEditorData requests.
     */
    @NotNull
    private String getPreviewPanelTitle() {
        switch (getWidgetEnum()){
        case TestRunCustomFields:
            return Localization.getString("administration.testing.testRunCustomFields");
        case DocumentsCustomFields:
            return Localization.getString("navigation.topic.documentCustomFields");
        case PlanCustomFields:
            return Localization.getString("administration.plans.planCustomFields");
        default:
            return lastData.typeId != null ? lastData.typeId+"-"+"custom-fields.xml"
                    : "custom-fields.xml";
        }
        
    }

    public Node getJDOM() {
		return mainDiv;
	}

	/**
	 * validate returns a message or null; a message is shown and the save stops before the
	 * progress window starts.
	 */
	private void submit() {
	    if (enumsEditor.validate()!=null){
	        JSSharedUtil.alert(enumsEditor.validate());
	        return;
	    }
        window.startProgress();
        @SuppressWarnings("unchecked")
        String[] changedCustomFieldIds = getChangedCustomFieldIds(enumsEditor.getModel().getData());
        // An empty result is sent as null instead of an empty array.
        if (changedCustomFieldIds.length == 0) {
            changedCustomFieldIds = null;
        }
		service.saveCustomFieldsDataByContext(lastContext, enumsEditor.serializeToXML(), lastData.typeId, getWidgetEnum(),
                changedCustomFieldIds, new RPCRegisteredCallback<Void>(){
                    // The progress window is closed before refreshing or navigating, and only once
                    // the save callback fires.
                    public void callback(Void o) {
                        window.close();
                        navigateAwayOrRefresh();
                    }
		});
	}


    /**
     * Each old field maps to the string type+multi, e.g. type "enum" with multi false gives
     * "enumfalse"; if the edited field with the same id now gives "stringfalse", its id is
     * reported. New ids with no old entry are reported only when marked removed.
     */
    private String[] getChangedCustomFieldIds(List<IJSListItem> optionsNew) {

        // A LinkedHashSet keeps insertion order and drops duplicates, so an id both flagged and
        // missing appears once.
        Collection<String> customChangedIds = new LinkedHashSet<String>();
        Map<String,String> cInfosOld = new HashMap<String,String>();
        for (Object element : originalOptions) {
            CustomFieldInfo cInfo = (CustomFieldInfo) element;
            // checkForDefaultType changes the object itself, so null types become "string" in both
            // the snapshot and the editor data before comparing.
            checkForDefaultType(cInfo);
            cInfosOld.put(cInfo.id, cInfo.type+cInfo.multi);
        }
        // Starts as every old id; ids still present in the new list are struck off, leaving the
        // deleted fields.
        Set<String> removed = new LinkedHashSet<String>(cInfosOld.keySet());
        for (Object element : optionsNew) {
            CustomFieldInfo cInfo = (CustomFieldInfo) element;
            checkForDefaultType(cInfo);
            // Items without an id are skipped, so they can neither be reported nor strike an old
            // id.
            if (cInfo.id != null) {
                removed.remove(cInfo.id);
                String cInfoOld = cInfosOld.get(cInfo.id);
                boolean cInfoChanged = cInfoOld != null && ! equalValues(cInfo.type+cInfo.multi, cInfoOld);
                if (cInfoChanged || cInfo.isRemoved())
                    customChangedIds.add(cInfo.id);
             }
        }
        // An old field with a null id would leave null in the set; it is dropped so it is not
        // returned as a changed id.
        removed.remove(null);
        customChangedIds.addAll(removed);
        return customChangedIds.toArray(new String[customChangedIds.size()]);
    }

    private void checkForDefaultType(CustomFieldInfo cInfo) {
        if (cInfo.type == null)
            cInfo.type = "string";
        
    }

    /**
     * Null-tolerant equality: two nulls are equal, and null never equals a non-null value.
     */
    private boolean equalValues(Object first, Object second) {
        return first != null ? first.equals(second) : second == null;
    }

	
    /**
     * The three fixed kinds always load custom-fields.xml; other kinds load by type_id unless
     * newConfig is present, in which case work item types are fetched first for the selection
     * dialog.
     */
    public void setParameters(final PortalSiteContext context, String subPath, Map<String, String> parameters) {
        JSPageWidgetEnum widgetEnum = getWidgetEnum();
        if (widgetEnum == JSPageWidgetEnum.TestRunCustomFields ||  widgetEnum == JSPageWidgetEnum.PlanCustomFields
                || widgetEnum == JSPageWidgetEnum.DocumentsCustomFields) {
               loadEditorData(context, null,false);
            } else {
                if (!isNewConfig(parameters)) {
                    loadEditorData(context, getType(parameters),false);
                } else {
                    service.loadEnumDataByContext(context, null, "workitem-type",
                            isNewConfig(parameters), new RPCRegisteredCallback<EnumGlobalData>() {
                                @Override
                                public void callback(EnumGlobalData data) {
                                    // The page may have been removed while the request was
                                    // pending; the result is then dropped so no UI is built for a
                                    // detached page.
                                    if (!isRegisteredWithParents())
                                        return;
                                    lastContext = context;
                                    startUpNewConfig(data);
                                }

                            });
                }
            }
	}


    @Nullable
    private static String getType(@Nullable Map<String, String> parameters) {
        return parameters == null ? null : parameters.get("type_id");
    }


    /**
     * True only for a non-null, non-empty newConfig value; a present but empty value counts as
     * false.
     */
    private static boolean isNewConfig(@Nullable Map<String, String> parameters) {
        if (parameters != null && parameters.get("newConfig") != null
                && parameters.get("newConfig").length() > 0) {
            return true;
        }
        return false;
    }


    /**
     * A null type selects "custom-fields.xml", otherwise e.g. "task" selects
     * "task-custom-fields.xml"; newConfig is passed through to the server unchanged.
     */
    private void loadEditorData(final PortalSiteContext context, final String type, boolean newConfig) {
        final String fileName = type != null ? type+"-custom-fields.xml" : "custom-fields.xml";
        service.loadCustomFieldDataAndTypes(context.getScope(),fileName,getWidgetEnum(), newConfig, new RPCRegisteredCallback<CustomFieldsDataAndTypes>() {
                    public void callback(CustomFieldsDataAndTypes result) {
                        CustomFieldsData data = (CustomFieldsData) result.getFields();
                        // The result is cast before this check, but nothing is stored or built if
                        // the page is no longer registered.
                        if (!isRegisteredWithParents())
                            return;
                        lastData = data;
                        lastContext = context;
                        // The warning appears only when both flags are set, meaning a new
                        // configuration was requested where one already exists.
                        if (data.isNewConfig && data.existsConfiguration) {
                            infoBox.setVisible(true);
                            infoBox.setHTMLContent(Localization.getString("administration.workItems.createNewCustomField.editingExistingConfiguration"));                            
                        }
                        createEditors(data.customFields,result.getTypes()); 
                        // The snapshot is taken after the editor is built, from
                        // lastData.customFields, so it holds the fields as the server returned
                        // them.
                        originalOptions = new ArrayList<EnumerationInfo>();
                        for (Object element : lastData.customFields) {
                            EnumerationInfo enumInfo = (EnumerationInfo)element;
                            originalOptions.add((EnumerationInfo)enumInfo.myClone());
                        }
                    }
                });
    }


    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void startUpNewConfig(EnumGlobalData data) {
        
        // This text box is registered but hidden and never written into the dialog HTML below.
        final JTextBox customBox = new JTextBox(null, null, true, false, null);
        customBox.setVisible(false);
        this.newConfigPane.registerChild(customBox);
        
        final ArrayList wiTypes = new ArrayList();
        // The first entry gets no id, so choosing it makes loadEditorData ask for
        // custom-fields.xml; every later entry carries its work item type id as the second
        // argument.
        JComboBox.ComboBoxItem allTypeItem = new JComboBox.ComboBoxItem(Localization.getString("definition.allTypes")
                ,null,null, Localization.getString("administration.workItems.message.mergedSpecificAndUnspecific")
                ,null,null,null);
        
        wiTypes.add(allTypeItem);
        for (Object element : data.workItemTypes) {
             JSEnumOption typeEnum = (JSEnumOption)element;
             JComboBox.ComboBoxItem item = new JComboBox.ComboBoxItem(typeEnum.name, typeEnum.id, typeEnum.getIconUrl()
                     ,typeEnum.description,null,null);
             wiTypes.add(item);
        }
        
        final JComboBox<JComboBox.ComboBoxItem<String>> types = new JComboBox<JComboBox.ComboBoxItem<String>>("", wiTypes, 150, false,false);
        this.newConfigPane.registerChild(types);
        
        // OK loads the chosen type as a new configuration and closes the dialog; Cancel closes it
        // and returns to the custom fields list page.
        final AbstractDialogPage page = new AbstractDialogPage() {
    
            @Override
            protected IHTMLJsWidget getContent() {
                return newConfigPane;
            }
    
            @Override
            protected IJSCallback getOkCallBack() {
                return new IJSCallback() {
    
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void callBack() {
                        // lastContext was assigned in the setParameters callback before this
                        // dialog was created, so it is set when OK is pressed.
                        loadEditorData(lastContext, types.getValue(), true);
                        closeCallBack.callBack();
                    }
                };
            }
    
            @Override
            protected String getOKButtonIconURL() {
                return "/cydevia/ria/images/wizards/next.gif";
            }
    
            @Override
            protected IJSCallback getSaveCallBack() {
                return null;
            }
    
            @Override
            protected String getOkLabel() {
                return Localization.getString("definition.next");
            }
    
            @Override
            public IJSCallback getCancelCallBack() {
                return new IJSCallback() {
    
                    @Override
                    public void callBack() {
                        closeCallBack.callBack();
                        // navigate back to Custom Field page
                        NavigationControler.getInstance().navigate("#page:workitems/customfields");
                    }
                };
            }
    
            @Override
            protected String getTitle() {
                return Localization.getString("administration.workItems.createNewCustomField");
            }
    
            @Override
            protected String getTitleImage() {
                return "/cydevia/ria/images/wizards/feedback.gif";
            }
            
            @Override
            protected boolean showCancelButton() {
                return true;
            }
            
        };
        @SuppressWarnings("rawtypes")
        Dialog dialog = new Dialog(page,Localization.getString("administration.workItems.createNewCustomField"), true);
        dialog.setWidth(450);
        dialog.setHeight(270);
        // Builds a single table row holding the bold "work item type:" label and the rendered
        // combo, then uses it as the dialog content.
        IHTMLJsBuilder b = new HTMLBuilder();
        b.appendElementStart("div",null,"padding:4px",null);
        b.appendTable("2", "2", null, null);
        b.appendHTML("<tr><td>");
        b.appendHTML("<b>"+Localization.getString("definition.workItemType")+Localization.getString("definition.colon")+"</b>");
        b.appendHTML("</td><td>");
        types.render(b);
        b.appendHTML("</td></tr></table></div>");
        newConfigPane.setHTMLContent(b.toString());
        // The dialog is registered as a child before it is shown.
        registerChild(dialog);
        dialog.show();
    }
    

    /**
     * Only the outer composite is rendered; the toolbar, info box and scroll pane render through
     * it as its children.
     */
    public void render(IHTMLJsBuilder b) {
		composite.render(b);

		
    }
	
    /**
     * Assigned in createToolbar and enabled or disabled by the model listener added in
     * createEnumEditor.
     */
    ToolbarButton saveButton;
    
}
