/*
 * Client-side page for editing one workflow. setParameters loads the workflow data for a site
 * context through the async service. Its callback builds three panels inside a scroll pane: a
 * transition matrix, a status list and an actions editor. The status list shows as static HTML or
 * as a live editor. List listeners on the status and action models forward each add, change and
 * remove to the transition matrix, so the matrix follows both lists. Saving sends the serialized
 * matrix to the server. When the type owns its status configuration, it also sends the status XML
 * and the ids of reordered statuses, then navigates to the prototype's main workflow page. Saving
 * and refreshing signatures both read lastData and lastContext, which only the load callback sets,
 * so a completed load must come first.
 */
package com.cydevia.portal.js.editors.workflowdesigner;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.tracker.web.internal.shared.WorkflowData;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkflowDataService;
import com.cydevia.alm.ui.client.tracker.WorkflowDataServiceAsync;
import com.cydevia.alm.ui.client.widgets.EasyDialog;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.editors.enumdesigner.EnumDesignerPage;
import com.cydevia.portal.js.editors.enumdesigner.EnumerationEditor;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;
import com.cydevia.portal.shared.workflowdesigner.WFActionInfo;
import com.cydevia.portal.shared.workflowdesigner.WFPrototype;
import com.cydevia.portal.shared.workflowdesigner.WFStatusInfo;
import com.cydevia.portal.shared.workflowdesigner.WFTransitionInfo;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.editors.JSListEditorModel;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WFDesignerPage extends JSPageWidget {
    
    /**
     * Class names generated from WFDesignerPage.css; Toolbar styles the banner table shown above
     * inherited statuses.
     */
    public interface CSS extends CssResource {
        String FilesArea();

        String Toolbar();
        
        String InfoBar();
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("WFDesignerPage.css")
        CSS css();
    }
    
    /**
     * Created lazily by css() on first use; the stylesheet is injected only on that first call,
     * and later calls return the same bundle's resource.
     */
    private static CssBundle cssBundle;
    public static final CSS css() {
        if(cssBundle==null) {
            cssBundle = GWT.create(CssBundle.class);
            cssBundle.css().ensureInjected();
        }
        return cssBundle.css();
    }

    /**
     * Builds only the static shell: a progress window, a border layout with toolbar and hidden
     * info bar on top, and an empty scroll pane in the middle. The editors are added later by
     * createEditors once data arrives. The prototype must be non-null because toolbar handlers and
     * every service call read it.
     */
    public WFDesignerPage(JSPageWidgetEnum widgetEnum, @NotNull WFPrototype prototype) {
        super(widgetEnum);
        this.prototype = prototype;
        
        window = new ProgressWindow();
        registerChild(window);
        
        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, "table-layout:fixed"));
        registerChild(composite);
        
        createToolbar();
        
        HTMLComposite header = new HTMLComposite();
        header.setLayout(new RowLayout(true, "0", null, null));
        RowLayout.Data layoutData = new RowLayout.Data();
        // One RowLayout.Data instance is shared by both header children.
        header.addChild(toolbar, layoutData);
        
        infoBar = new HTMLContainer();
        infoBar.setStyles("padding:10px;border-bottom:1px solid #BABABA;font-weight:bold;height:auto;margin-left:2px;margin-right:2px;");
        // Stays hidden until updateInfoMessage shows it after a load or a signature refresh;
        // submit hides it again.
        infoBar.setVisible(false);
        header.addChild(infoBar, layoutData);
        
        composite.addChild(header, new BorderLayout.Data("top"));
       
        // panelsComposite is attached to the scroll pane only at the end of createEditors, so the
        // middle area stays empty until data is loaded.
        panelsComposite = new HTMLComposite();
        panelsComposite.setLayout(new RowLayout(true, "2", null, null));
        content = new HTMLScrollPane();
        composite.addChild(content, new BorderLayout.Data("middle"));
        
        // The async service proxy is wrapped by CydeviaRPCRB.setTo before use; all calls on this
        // page go through this wrapped instance.
        service = CydeviaRPCRB.setTo(GWT.<WorkflowDataServiceAsync> create(WorkflowDataService.class));
    }
    
    /**
     * Save runs submit. Cancel opens the main workflow page in the same window through a hash
     * link, without saving. The signature refresh button is added only when the prototype's
     * signatures mode is ON, and it asks for confirmation first. saveButton is kept in a field so
     * setParameters can disable it while loading.
     */
    private void createToolbar() {
        toolbar = new JSToolbar();
        saveButton = new ToolbarButton(Localization.getString("definition.save"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                submit();
            }
        }, true);
        toolbar.addControl(saveButton);
        toolbar.addControl(new ToolbarButton(Localization.getString("definition.cancel"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                JSUtil.openInWindow("#" + prototype.getWFMainPage(), "_self", null);
            }
        }, false));
        
        if (prototype.getSignaturesMode()==WFPrototype.WFSignaturesMode.ON) {
            String refreshButtonLabel = Localization.getString("administration.workflow.refreshSignatureStates.button.label");
            String refreshButtonTooltip = Localization.getString("administration.workflow.refreshSignatureStates.button.tooltip");
            toolbar.addControl(new ToolbarButton(refreshButtonLabel, null, refreshButtonTooltip, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    String refreshButtonMessage = Localization.getString("administration.workflow.refreshSignatureStates.confirmation.message");
                    if (Window.confirm(refreshButtonMessage)) {
                        refreshSignatureStates();
                    }
                }
            }, false));
        }
    }
    
    /**
     * Asks the server to refresh signature states for the last loaded type id and context. The
     * progress window is closed in callFinished rather than in callback. On success the started
     * message is placed above the usual configuration text in the info bar.
     */
    private void refreshSignatureStates() {
        window.startProgress();
        service.refreshSignatureStates(lastContext, lastData.typeId,new RPCRegisteredCallback<Void>() {
            
            @Override
            public void callback(Void result) {
                updateInfoMessage(lastData, Localization.getString("administration.workflow.refreshSignatureStates.started.message"));
            }

            @Override
            protected void callFinished() {
                window.close();
            }
        });
    }
    
    /**
     * Builds the EnumerationEditor for statuses, read-only when the user cannot modify, and wires
     * its list events into transitionMatrix, so createEditors must create the matrix first. It
     * also pre-renders a static HTML view into statusHTML, which createEditors shows when statuses
     * are read-only.
     */
    private void createStatusEditor(List statuses) {
        statusEditor = new EnumerationEditor(prototype.getStatusEnumId(), true, !lastData.canModify, lastContext, null);
        statusEditor.createModel(statuses, null, null, false, true, true, false);
        statusEditor.setEditOnDemand(false);
        
        JSListEditorModel model = statusEditor.getModel();
        model.addListListener(new JSListEditorModel.ListListener() {
            @Override
            public void elementAdded(IJSListItem element) {
                transitionMatrix.statusAdded();
            }

            @Override
            public void elementChanged(IJSListItem element) {
                transitionMatrix.statusChanged((WFStatusInfo) element);
            }

            @Override
            public void elementRemoved(IJSListItem element) {
                transitionMatrix.statusRemoved((WFStatusInfo) element);
            }
        });
        
        IHTMLJsBuilder builder = new HTMLBuilder();
        
        // Inherited statuses get a banner with a button that is disabled without modify rights.
        // Clicking it swaps statesPanel to the live editor and sets hasOwnStatusConfiguration, so
        // submit then sends the status XML and reorder ids.
        if(!lastData.hasOwnStatusConfiguration) {
            builder.appendTable("0", "2", css().Toolbar(), null);
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", null, "white-space:nowrap", null);
            builder.appendText(Localization.getString("administration.workflow.inheritedStatuses"));
            builder.appendHTML("</td>");
            
            builder.appendElementStart("td", null, "width:100%", null);
            JButton createButton = new JButton(Localization.getString("administration.workflow.button.createSpecificStatusConfiguration"), null, null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    // statesPanel is assigned in createEditors after this method returns, but the
                    // handler only runs on a later click, so the field is set by then.
                    statesPanel.setContent(statusEditor);
                    lastData.hasOwnStatusConfiguration = true;
                }
            }, !lastData.canModify, null);
            registerChild(createButton);
            createButton.render(builder);
            builder.appendHTML("</td></tr></table>");
        }
        
        // The first status opens the table and header, every status adds a data row, and the
        // remembered first status closes the table. For [A, B, C], A writes start, header and its
        // row, B and C add rows, then A writes the end. A null or empty list renders no table.
        boolean first = true;
        WFStatusInfo info = null;
        if (statuses != null) {
            for (Iterator iter = statuses.iterator(); iter.hasNext();) {
                WFStatusInfo status = (WFStatusInfo) iter.next();
                if (first) {
                    info = status;
                    status.renderTableStart(builder);
                    status.renderTableHeaderRow(builder, null, false);
                    first = false;
                }
                status.renderTableDataRow(builder, null, false, false);
            }
        }
        if (info != null) {
            info.renderTableEnd(builder);
        }
        
        statusHTML = builder.toString();
    }
    
    /**
     * Rebuilds all three panels from freshly loaded data. The transition matrix is created before
     * createStatusEditor because the status list listener calls into it.
     */
    private void createEditors(ArrayList<? extends EnumerationInfo> statuses, List<WFActionInfo> actions, List<WFTransitionInfo> transitions) {        
        JSPreviewPanel transitionsPanel = new JSPreviewPanel(Localization.getString("administration.workflow.panel.title.transitions"), true);
        transitionsPanel.setFullSize(false);
        transitionMatrix = new WFTransitionMatrix(prototype, statuses, actions, transitions, !lastData.canModify);
        transitionsPanel.setContent(transitionMatrix);
        // Clears panels from an earlier load so a repeated setParameters does not stack duplicate
        // panels.
        panelsComposite.removeAllChildren();
        panelsComposite.addChild(transitionsPanel, new RowLayout.Data());
        
        // Statuses are read-only when inherited or when the user cannot modify. For example, an
        // own configuration with canModify false is still shown as static HTML.
        statusesReadOnly = (!lastData.hasOwnStatusConfiguration) || (!lastData.canModify);
        
        createStatusEditor(statuses);
        statesPanel = new JSPreviewPanel(Localization.getString("definition.statuses"), true);
        statesPanel.setFullSize(true);
        if (statusesReadOnly) {
            HTMLSimpleContainer statusContainer = new HTMLSimpleContainer();
            statusContainer.setHTMLContent(statusHTML);
            statesPanel.setContent(statusContainer);
        }
        else {
            statesPanel.setContent(statusEditor);
        }
        panelsComposite.addChild(statesPanel, new RowLayout.Data());
        
        JSPreviewPanel actionsPanel = new JSPreviewPanel(Localization.getString("definition.actions"), true);
        actionsPanel.setFullSize(true);
        panelsComposite.addChild(actionsPanel, new RowLayout.Data());
        actionsEditor = new WFActionsEditor(prototype, lastData);

        List acts = actions;
        // Adding and removing actions are allowed only when the user can modify.
        actionsEditor.createModel(acts, null, null, false, lastData.canModify, lastData.canModify, false);
        actionsEditor.setEditOnDemand(false);
        actionsEditor.getModel().addListListener(new JSListEditorModel.ListListener() {

            @Override
            public void elementAdded(IJSListItem element) {
                transitionMatrix.actionAdded();
            }

            @Override
            public void elementChanged(IJSListItem element) {
                transitionMatrix.actionChanged((WFActionInfo) element);
            }

            @Override
            public void elementRemoved(IJSListItem element) {
                transitionMatrix.actionRemoved((WFActionInfo) element);
            }
        });
        actionsPanel.setContent(actionsEditor);
        
        content.setContent(panelsComposite);
    }

    @Override
    public Node getJDOM() {
        return mainDiv;
    }

    /**
     * Created in createEditors; both list listeners call into it, so it must exist before either
     * list changes.
     */
    WFTransitionMatrix transitionMatrix;

    private EnumerationEditor statusEditor;
    private WFActionsEditor actionsEditor;

    private DivElement mainDiv;
    private boolean statusesReadOnly;

    @NotNull
    private final WFPrototype prototype;
    private HTMLComposite composite;
    private JSToolbar toolbar;
    private ToolbarButton saveButton;
    private HTMLComposite panelsComposite;
    private HTMLScrollPane content;
    private HTMLContainer infoBar;
    protected WorkflowData lastData;
    protected PortalSiteContext lastContext;
    private String statusHTML;
    private JSPreviewPanel statesPanel;
    private ProgressWindow window;
    private WorkflowDataServiceAsync service;
    
    /**
     * Before the call, orderChangedStatusIds is compared with the originalStates snapshot, and an
     * empty result is sent as null. Status XML and reorder ids are sent only when the type has its
     * own status configuration. On success the window closes and the page navigates to the main
     * workflow page; callFinished also closes the window.
     */
    private void submit() {
        window.startProgress();
        infoBar.setVisible(false);
        String[] orderChangedStatusIds = null;
        if(lastData.hasOwnStatusConfiguration) {
            orderChangedStatusIds = EnumDesignerPage.getOrderChangedOptionIds((List)statusEditor.getModel().getData(),originalStates);
            if(orderChangedStatusIds.length==0) {
                orderChangedStatusIds = null;
            }
        }
        
        service.saveWorkflowDataByContext(lastContext, transitionMatrix.serializeToXML(), lastData.hasOwnStatusConfiguration ? statusEditor.serializeToXML() : null, orderChangedStatusIds, prototype.getPrototype(), lastData.typeId, new RPCRegisteredCallback<Void>() {

            @Override
            public void callback(Void data) {
                window.close();
                NavigationControler.getInstance().navigate(prototype.getWFMainPage());
            }

            @Override
            protected void callFinished() {
                window.close();
                super.callFinished();
            }});
    }

    /**
     * Copies of the loaded states, made with myClone, so a reordering in the status editor can be
     * detected against the list as first loaded.
     */
    private ArrayList<EnumerationInfo> originalStates;
    
    @Override
    public void setParameters(final PortalSiteContext context, String subPath, Map<String, String> parameters) {
        saveButton.setDisabled(true);
        String type = parameters == null ? null : parameters.get("type_id");
        
        service.loadWorkflowDataByContext(context, prototype.getPrototype(), type, new RPCRegisteredCallback<WorkflowData>() {
            @Override
            public void callback(WorkflowData data) {
                if (!isRegisteredWithParents()) {
                    return;
                }
                checkNotRecognizedObjects(data);
                lastData = data;
                lastContext = context;
                originalStates = new ArrayList<EnumerationInfo>();
                for (Object element : lastData.states) {
                    EnumerationInfo enumInfo = (EnumerationInfo) element; 
                    originalStates.add((EnumerationInfo)enumInfo.myClone());
                }
                createEditors(lastData.states, lastData.actions, lastData.transitions);
                updateInfoMessage(data, null);
                saveButton.setDisabled(!data.canModify);
            }
        });
    }
    
    /**
     * Puts the optional extra text and two line breaks before one of four localized texts, chosen
     * by project versus global and existing versus new. For example, extra "X" with a new project
     * configuration gives "X<br><br>" plus the editNewProjectConfig text. The result is set as
     * HTML, so the extra text is inserted as markup.
     */
    protected void updateInfoMessage(@NotNull WorkflowData data, @Nullable String extraMessage) {
        String message = "";
        if (extraMessage != null) {
            message += extraMessage + "<br><br>";
        }
        if (data.isProjectConfiguration) {
            if (data.isExistingConfiguration) {
                message += Localization.getString("administration.editProjectConfig");
            }
            else {
                message += Localization.getString("administration.editNewProjectConfig");
            }
        }
        else {
            if (data.isExistingConfiguration) {
                message += Localization.getString("administration.editingExistingConfiguration");
            }
            else {
                message += Localization.getString("administration.editNewGlobalConfig");
            }
        }
        
        infoBar.setHTMLContent(message);
        infoBar.setVisible(true);
    }

    /**
     * Joins every unrecognized condition, function and signature policy message, each after a
     * newline, into one dialog. Conditions ["a"] and functions ["b"] give "\na\nb". No dialog
     * appears when all three lists are null or empty.
     */
    private static void checkNotRecognizedObjects(WorkflowData data) {
        String message = "";
        if(!isEmpty(data.notRecognizedConditionsMessages)) {
            for (String name : data.notRecognizedConditionsMessages) {
                message += "\n" + name;
            }
        }
        
        if(!isEmpty(data.notRecognizedFunctionsMessages)) {
            for (String name : data.notRecognizedFunctionsMessages) {
                message += "\n" + name;
            }
        }
        
        if(!isEmpty(data.notRecognizedSignaturePolicyMesssages)) {
            for (String name : data.notRecognizedSignaturePolicyMesssages) {
                message += "\n" + name;
            }
        }
        
        if(!"".equals(message)) {
            EasyDialog.custom().title(Localization.getString("administration.workflow.title.unrecognizedComponents")).text(message).show().buttonGreen(Localization.getString("definition.ok"), null, null, true);
        }
    }
    
    /**
     * A null list counts as empty, so callers need no separate null check.
     */
    private static boolean isEmpty(List<String> list) {
        if((list == null) || (list.isEmpty())) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }
}
