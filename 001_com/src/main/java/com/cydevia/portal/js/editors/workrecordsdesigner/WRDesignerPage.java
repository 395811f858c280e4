/*
 * Shows and edits the work-record settings for the current portal context: whether a work record
 * type is required and whether a comment is required. setParameters stores the context and loads
 * the settings over RPC, and its callback passes them to updateContent. updateContent rebuilds the
 * panels and the two checkboxes from that data. save sends the checkbox states back to the service
 * and rebuilds the page from the settings the server returns. The two checkboxes, lastData and the
 * two table ids are shared state between rendering, the Create button and save. Because of that,
 * save only works after updateContent has run at least once.
 */
package com.cydevia.portal.js.editors.workrecordsdesigner;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecordsConfig;
import com.cydevia.alm.ui.client.model.EnumerationDataService;
import com.cydevia.alm.ui.client.model.EnumerationDataServiceAsync;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Map;

public class WRDesignerPage extends JSPageWidget {

    /**
     * Registered as a child so it can be shown. save starts its progress display, and the save
     * callback stops it with the saved message.
     */
    ProgressWindow window;

    private HTMLComposite composite;
    private HTMLScrollPane content;
    private HTMLComposite composite2;
    private JSToolbar toolbar;

    private HTMLComposite rowLayout;

    /**
     * Settings from the last load or save. showConfigEditors sets its forceCreate flag, and save
     * copies that flag into the request.
     */
    private JSWorkRecordsConfig lastData;
    private PortalSiteContext context;
    /**
     * Both checkboxes are created again on every updateContent. save reads whichever pair the
     * latest rendering produced.
     */
    private JSCheckBox typeRequired;
    private JSCheckBox commentRequired;
    /**
     * DOM ids that appendTable returns while addEditors builds the HTML. showConfigEditors uses
     * them to find the rendered tables in the document.
     */
    private String configTableId;
    private String createTableId;

    private final EnumerationDataServiceAsync service = CydeviaRPCRB.setTo((EnumerationDataServiceAsync) GWT.create(EnumerationDataService.class));

    /**
     * Builds a fixed frame: a border layout with the save toolbar at the top and a scroll pane in
     * the middle. The pane stays empty until updateContent fills it.
     */
    public WRDesignerPage(JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
        window = new ProgressWindow();
        registerChild(window);
        composite = new HTMLComposite();
        JSBorderLayout jsBorderLayout = new JSBorderLayout(null, "table-layout:fixed;height:100%");
        composite.setLayout(jsBorderLayout);
        registerChild(composite);
        createToolbar();
        composite.addChild(toolbar, new BorderLayout.Data("top"));
        composite2 = new HTMLComposite();
        RowLayout jsTableLayout = new RowLayout(true,"2",null,null);
        composite2.setLayout(jsTableLayout);
        content = new HTMLScrollPane();
        composite.addChild(content, new BorderLayout.Data("middle"));
    }

    private void createToolbar() {
        toolbar = new JSToolbar();
        toolbar.addControl(new ToolbarButton(Localization.getString("definition.save"),
        "/cydevia/ria/images/actions/save.gif", null, new IJSEventHandler() {
            public void handleEvent(Event event, Node node) {
                save();
            }
        }, false));
    }

    /**
     * Rebuilds the whole page on each call rather than patching it. It makes a fresh row layout,
     * adds the settings panels and then the enumeration link panel, and finally swaps the result
     * into the scroll pane.
     */
    protected void updateContent(JSWorkRecordsConfig data, JSEnumOption lastType) {
        lastData = data;
        initRowLayout();
        addEditors();
        addTypedEnumEditor(lastType);
        content.setContent(rowLayout);
    }

    /**
     * The link target comes from the portal's URL hash for the enumerations page of the same
     * context. The "_top" target makes it open in the whole window.
     */
    private void addTypedEnumEditor(JSEnumOption lastType) {
        HTMLContainer hc = new HTMLContainer();
        IHTMLJsBuilder table = new HTMLBuilder();
        table.appendElementStart("div", CssFonts.css().basic(), "padding:4px", null);
        table.appendText(Localization.getString("administration.workItems.toEditWorkRecordTypeEnumerationsFollow")+ " ");
        table.appendHyperlinkStart("/cydevia/#"+PortalService.getPortal().createUrlHash(context, "workitems/enumerations", null), "_top", null, "font-weight:bold");
        table.appendText(Localization.getString("administration.workItems.link"));
        table.appendElementEnd("a");
        table.appendText(".");
        table.appendElementEnd("div");
        hc.setHTMLContent(table.toString());
        JSPreviewPanel pp = new JSPreviewPanel(Localization.getString("administration.workItems.workRecordTypeEnumerations"), true) {
            public void sizeChanged() {

            }
        };
        pp.setFullSize(true);
        pp.setContent(hc);
        rowLayout.addChild(pp, new RowLayout.Data());
    }

    /**
     * Both tables are always emitted into the HTML. When no configuration exists yet, the settings
     * table is hidden and a message with a Create button comes first. Clicking Create calls
     * showConfigEditors to swap which table is visible.
     */
    private void addEditors() {
        HTMLContainer hc = new HTMLContainer();
        IHTMLJsBuilder table = new HTMLBuilder();
        if (!lastData.configExist) {
            createTableId = table.appendTable("2", "0", null, null, true, null);
            table.appendHTML("<tr>"); //$NON-NLS-1$
            table.appendCellStart("1", "1", null, null, CssFonts.css().basic(), null);
            table.appendText(Localization.getString("administration.workItems.configurationDoesNotExist"));
            table.appendHTML("</td><td>");
            JButton cb = new JButton(Localization.getString("definition.create"), null, null, new IJSEventHandler() {
                public void handleEvent(Event event, Node target) {
                    showConfigEditors();
                }
            }, false, null);
            hc.registerChild(cb);
            cb.render(table);
            table.appendHTML("</td></tr></table>");
        }
        // The settings table gets "display:none" only when no configuration exists. Its id is kept
        // so the Create button can reveal it later.
        configTableId = table.appendTable("2", "0", null, lastData.configExist ? null : "display:none", true, null);

        table.appendHTML("<tr>"); //$NON-NLS-1$
        table.appendCellStart("1", "1", "right", null, CssFonts.css().basic(), null);
        table.appendText(Localization.getString("administration.workItems.typeRequired")+Localization.getString("definition.colon"));
        table.appendHTML("</td><td>");
        // The checkboxes start from the loaded values, so an unchanged save sends the same flags
        // back.
        typeRequired = new JSCheckBox("", lastData.typeRequired, false);
        hc.registerChild(typeRequired);
        typeRequired.render(table);
        table.appendHTML("</td></tr>");

        table.appendHTML("<tr>"); //$NON-NLS-1$
        table.appendCellStart("1", "1", "right", null, CssFonts.css().basic(), null);
        table.appendText(Localization.getString("administration.workItems.commentRequired")+Localization.getString("definition.colon"));
        table.appendHTML("</td><td>");
        commentRequired = new JSCheckBox("", lastData.commentRequired, false);
        hc.registerChild(commentRequired);
        commentRequired.render(table);
        table.appendHTML("</td></tr></table>");
        hc.setHTMLContent(table.toString());

        HTMLContainer hcGlobal = new HTMLContainer();
        IHTMLJsBuilder table2 = new HTMLBuilder();
        table2.appendTable("2", "2", null, null);

        table2.appendHTML("<tr>");
        table2.appendHTML("<tr>");
        table2.appendCellStart("2", "1", null, null, CssFonts.css().basic(), null);
        table2.appendText(Localization.getString("administration.workItems.typeRequired")+Localization.getString("definition.colon")+" ");
        // This read-only summary shows lastData as it was loaded, not the live checkbox state. It
        // only changes when a save rebuilds the page.
        table2.appendHTML("<b>"+ (lastData.typeRequired?Localization.getString("definition.yes"):Localization.getString("definition.no"))+"</b>");
        table2.appendHTML("</td></tr>");

        table2.appendHTML("<tr>");
        table2.appendCellStart("2", "1", null, null, CssFonts.css().basic(), null);
        table2.appendText(Localization.getString("administration.workItems.commentRequired")+Localization.getString("definition.colon")+" ");
        table2.appendHTML("<b>"+ (lastData.commentRequired?Localization.getString("definition.yes"):Localization.getString("definition.no"))+"</b>");
        table2.appendHTML("</td></tr></table>");

        hcGlobal.setHTMLContent(table2.toString());

        JSPreviewPanel ppGlobal = new JSPreviewPanel(Localization.getString("administration.workItems.globalConfiguration"), true);
        ppGlobal.setFullSize(true);
        ppGlobal.setContent(hcGlobal);

        JSPreviewPanel pp = new JSPreviewPanel(Localization.getString("administration.workItems.configuration"), true);
        pp.setFullSize(true);
        pp.setContent(hc);

        // At project level, the read-only global summary panel is added above the editable panel.
        if (lastData.projectLevel) {
            rowLayout.addChild(ppGlobal, new RowLayout.Data());
        }

        rowLayout.addChild(pp, new RowLayout.Data());

    }

    /**
     * Reached only through the Create button, and addEditors renders that button only when
     * configExist is false, so both ids point at tables in the current rendering. Setting
     * forceCreate makes the next save ask the server to create the configuration.
     */
    protected void showConfigEditors() {
        TableElement createTable = (TableElement) Document.get().getElementById(createTableId);
        TableElement configTable = (TableElement) Document.get().getElementById(configTableId);
        createTable.getStyle().setDisplay(Style.Display.NONE);
        JSUtil.showTable(configTable, true);
        lastData.forceCreate = true;
    }

    private void initRowLayout() {
        rowLayout = new HTMLComposite();
        RowLayout rowLayout1 = new RowLayout(true,"5",null,null);
        rowLayout.setLayout(rowLayout1);
    }


    /**
     * Builds a new settings object that holds only the two flags and forceCreate. For example,
     * after clicking Create and ticking only "type required", the request carries
     * typeRequired=true, commentRequired=false and forceCreate=true. The returned settings then
     * replace the page, and lastType is passed as null.
     */
    protected void save() {
        JSWorkRecordsConfig dataForSave = new JSWorkRecordsConfig();
        dataForSave.commentRequired = commentRequired.isChecked();
        dataForSave.typeRequired = typeRequired.isChecked();
        dataForSave.forceCreate = lastData.forceCreate;
        window.startProgress();
        service.saveWorkRecordsConfigByContext(context, dataForSave, new RPCCallback<JSWorkRecordsConfig>() {
            @Override
            public void callback(final JSWorkRecordsConfig data) {
                updateContent(data, null);
                window.stopProgress(Localization.getString("definition.saved"));
                // Informs the parent page widget of the saved settings, the same way as after the
                // first load.
                executeParentCallback(data);
            }
        });

    }

    @Override
    public void render(IHTMLJsBuilder buffer) {
        composite.render(buffer);
    }

    @Override
    public void setParameters(PortalSiteContext context, String pathID, Map<String, String> parameters) {
        this.context = context;
        service.loadWorkRecordsConfigByContext(context, new RPCCallback<JSWorkRecordsConfig>() {
            public void callback(final JSWorkRecordsConfig data) {
                updateContent(data, null);
                executeParentCallback(data);
            }

        });

    }


}
