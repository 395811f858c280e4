/*
 * A page widget that shows an overview of one live document, with a toolbar above a content pane.
 * setParameters stores the site context and requests the document asynchronously. The reply drives
 * updatePage, which refreshes the toolbar buttons and writes the pane's HTML: an optional notice
 * of assigned IDs, a title, a table of document details and an empty history area. The history
 * toggle hides the details and loads the revision list into a tree table with a preview pane.
 * Selecting a revision fetches a field-by-field comparison against the document's current
 * revision. In that comparison, each row that carries a work item gets a checkbox, and the Suspect
 * button sends the URIs of the checked work items to the server.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDoc;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardSwitch;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.LiveDocDataService;
import com.cydevia.alm.ui.client.tracker.LiveDocDataServiceAsync;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.widgets.LivedocInfoWindow;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.Styles;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSplitPane;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The constructor builds the toolbar first, then places it in the top region of a border layout
 * and the content pane in the middle region. All later page content is written into the content
 * pane as HTML strings, and the document elements created there are found again by their generated
 * ids.
 */
public class LiveDocOverview extends JSPageWidget {

    public interface CSS extends CssResource {
        String Pane();
        String AssignArea();
        String Tabs();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("LiveDocOverview.css")
        CSS css();
    }

    /**
     * Created and injected lazily by css(). The first call creates the bundle and injects its
     * stylesheet, and every later call reuses the same instance.
     */
    private static CssBundle CSSB;
    
    public static final CSS css(){
        if (CSSB==null){
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    /**
     * Inline CSS for the first cell of a comparison row, which holds the suspect checkbox. It is
     * applied as a style attribute rather than through the CSS bundle.
     */
    public static String TITLE_DATA_STYLE = "white-space:nowrap;border-right:1px solid #D2D7DA;border-bottom:1px solid #D2D7DA;background-color:#E9F3FA;height:23px;padding-right:4px;padding-left:4px;padding-bottom:2px";

    /**
     * Inline CSS for a field-name cell, with the same layout as TITLE_DATA_STYLE and a different
     * background colour.
     */
    public static String FIELD_NAME_STYLE = "white-space:nowrap;border-right:1px solid #D2D7DA;border-bottom:1px solid #D2D7DA;background-color:#D4E4F5;height:23px;padding-right:4px;padding-left:4px;padding-bottom:2px";

    /**
     * Context received in setParameters and passed to every service call. It stays null until
     * setParameters has run.
     */
    private PortalSiteContext context;

    private HTMLComposite composite;

    private JSToolbar toolbar;


    private HTMLContainer pane;

    private ToolbarButton editInWordButton;

    private ToolbarButton editInExcellButton;

    private ToolbarButton assignIdsButton;

    /**
     * Id that the HTML builder returned for the history div. getHistoryTableContainer uses it to
     * find the live element once the pane HTML is in the page.
     */
    private String historyTableContainerId;

    private DivElement historyTableContainer;

    private JTreeModel<JSRevision> model;

    private JSTreeTable<JSRevision> table;

    /**
     * Id that the HTML builder returned for the div holding the document details. The history
     * toggle hides and shows this div.
     */
    private String currentContainerId;

    private DivElement currentContainer;

    private HTMLScrollPane historyPreview;

    private JSLiveDoc document;

    private HTMLContainer toolbarContainer;

    /**
     * Revision name picked in the history table. It becomes the left-hand column header of the
     * comparison.
     */
    private String lastOldRevision;

    /**
     * Document revision at the time of the comparison request. It becomes the right-hand column
     * header.
     */
    private String lastNewRevision;

    private LivedocInfoWindow infoWindow;

    private JIconAction editInWordHelp;

    private JIconAction editInExcelHelp;

    /**
     * Work items that a Suspect click will send. The list is cleared before each comparison is
     * rendered and refilled as its rows are written. Checkbox changes then add or remove entries.
     */
    private List<JSWorkItem> workItemsForSuspect = new ArrayList<JSWorkItem>();

    private JButton suspectButton;

    /**
     * Asynchronous proxy for the live document service. Every load, history, assign-IDs and
     * suspect request goes through it.
     */
    private final LiveDocDataServiceAsync service = (LiveDocDataServiceAsync)CydeviaRPCRB.setTo(GWT.create(LiveDocDataService.class));

    private ToolbarButton historyButton;

    public LiveDocOverview(JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
        // The toolbar has to exist before the next lines put it into its container. Inside
        // createToolBar, updateButtons(null) meets a toolbarContainer that is still null, so it
        // skips re-setting the content at that point.
        createToolBar();
        pane = new HTMLContainer();
        toolbarContainer = new HTMLContainer();
        toolbarContainer.setContent(toolbar);
        composite = new HTMLComposite();
        registerChild(composite);

        composite.setLayout(new JSBorderLayout(null, null));
        composite.addChild(toolbarContainer, new BorderLayout.Data("top", null, null));
        composite.addChild(pane, new BorderLayout.Data("middle", null, null));

    }


    /**
     * Each navigation to this page stores the new context and reloads the document with no
     * assigned-ID notice.
     */
    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        this.context = context;
        update(context, null);
    }

    /**
     * Requests the document for the given context. The assigned IDs, if any, are carried through
     * to the render in the callback. Passing null means no assigned-ID notice is shown.
     */
    private void update(PortalSiteContext context, final List<String> assignIds) {
        service.loadLiveDocByContext(context, new RPCCallback<JSLiveDoc>() {
            @Override
            public void callback(JSLiveDoc data) {
                updatePage(data, assignIds);
            }
        });
    }

    /**
     * Runs when a document arrives. The button state is refreshed first, and then the whole pane
     * HTML is replaced.
     */
    private void updatePage(JSLiveDoc doc, List<String> assignIds) {
        this.document = doc;
        updateButtons(doc);
        // History is offered only for a valid document. The toggle is reset because the new pane
        // HTML again starts with the details view, so a pressed toggle would no longer match what
        // is on screen.
        historyButton.setVisible(doc.isValid());
        
        historyButton.setToggle(false);

        IHTMLJsBuilder builder = new HTMLBuilder();
        renderBody(builder, assignIds, doc);
        pane.setHTMLContent(builder.toString());
    }


    @Override
    public Node getJDOM() {
        return null;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    /**
     * Writes the details div followed by an empty history div. Both cached element references are
     * cleared so that the getters look up the newly written elements rather than the replaced
     * ones.
     */
    private void renderBody(IHTMLJsBuilder builder, List<String> assignIds, JSLiveDoc document) {
        currentContainer = null;
        currentContainerId = builder.appendElementStart("div", null, null, null, true, null);
        renderAssignArea(builder, assignIds);
        renderTitle(builder, document);

        // The table opened here is closed in both branches further down, at the end of the valid
        // block or before the unrecognized-document message.
        builder.appendTable("1", "2", LiveDocFolderOverview.css().DataTable(), null);

        builder.appendElementStart("tr", null, null, null);

        // For an invalid document this first row stays empty, and only the Subversion and folder
        // rows are filled.
        if (document.isValid()) {
            builder.appendElementStart("td", LiveDocFolderOverview.css().DataTitle(), null, "valign='top'");
            builder.appendText(Localization.getString("form.document.label.webdavUrl") + Localization.getString("definition.colon"));
            builder.appendElementEnd("td");

            builder.appendElementStart("td", LiveDocFolderOverview.css().DataCell(), null, null);

            // The WebDAV URL is shown both as the link target and as its text, and opens in a new
            // window.
            builder.appendHyperlinkStart(document.getWebDavUrl(), "_blank", null, null);
            builder.appendText(document.getWebDavUrl());
            builder.appendElementEnd("a");

            builder.appendHTML("<BR/>");

            builder.appendElementStart("span", CssFonts.css().basic(), null, null);
            builder.appendText(Localization.getString("form.document.label.copyUrlAndPasteToWordOrExcelFileOpenDialog"));

            builder.appendElementEnd("span");

            builder.appendElementEnd("td");
        }

        builder.appendElementEnd("tr");

        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", LiveDocFolderOverview.css().DataTitle(), null, null);
        builder.appendText(Localization.getString("form.document.label.subversionUrl") + Localization.getString("definition.colon"));
        builder.appendElementEnd("td");

        builder.appendElementStart("td", LiveDocFolderOverview.css().DataCell(), null, null);

        builder.appendHyperlinkStart(document.getSVNUrl(), "_blank", null, null);
        builder.appendText(document.getSVNUrl());
        builder.appendElementEnd("a");

        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");

        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", LiveDocFolderOverview.css().DataTitle(), null, null);
        builder.appendText(Localization.getString("form.document.label.folder") + Localization.getString("definition.colon"));
        builder.appendElementEnd("td");

        builder.appendElementStart("td", LiveDocFolderOverview.css().DataCell(), null, null);
        // Shows the folder as the scope path without its last segment. For example, a/b/Spec
        // becomes a/b. The path must contain a slash for this to work.
        String path = context.getScope().getDSPath();
        
        builder.appendText(path.substring(0, path.lastIndexOf("/")));
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");

        if (document.isValid()) {
            builder.appendElementStart("tr", null, null, null);
            builder.appendElementStart("td", LiveDocFolderOverview.css().DataTitle(), null, null);
            builder.appendText(Localization.getString("definition.revision") + Localization.getString("definition.colon"));
            builder.appendElementEnd("td");

            builder.appendElementStart("td", LiveDocFolderOverview.css().DataCell(), null, null);
            // For example, a document at revision 1234 shows HEAD (1234).
            builder.appendText("HEAD (" + document.getRevision() + ")");
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");

            builder.appendElementStart("tr", null, null, null);
            builder.appendElementStart("td", LiveDocFolderOverview.css().DataTitle(), null, null);
            builder.appendText(Localization.getString("definition.workItems") + Localization.getString("definition.colon"));
            builder.appendElementEnd("td");

            builder.appendElementStart("td", LiveDocFolderOverview.css().DataCell(), null, null);
            // A count of zero selects a separate message. Otherwise the count is inserted as a
            // string, so 5 becomes 5 in the localized text. The same rule applies to the temporary
            // object count below.
            builder.appendText(document.getWorkItemCount() == 0 ? Localization.getString("form.document.label.documentContainsNoWI") : Localization.getString(
                    "form.document.label.documentContainsNumWI", document.getWorkItemCount() + ""));
            builder.appendElementStart("BR", null, null, null);
            builder.appendElementEnd("BR");
            builder.appendText(document.getTemporaryObjectCount() == 0 ? Localization.getString("form.document.label.thereAreNoWI") : Localization.getString(
                    "form.document.label.thereAreNumWI", document.getTemporaryObjectCount() + ""));
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");

            builder.appendElementEnd("table");
        } else {
            builder.appendElementEnd("table");
            builder.appendElementStart("div", CssFonts.css().basic(), null, null);
            // The localized message is written as HTML, not escaped text.
            builder.appendHTML(Localization.getString("form.document.label.unrecognizableDocument"));
            builder.appendElementEnd("div");
        }
        builder.appendElementEnd("div");

        historyTableContainer = null;
        // The history div starts empty. It is filled by displayHistory2 only when the history view
        // is opened.
        historyTableContainerId = builder.appendElementStart("div", null, "height:100%;", null, true, null);
        builder.appendElementEnd("div");
    }


    /**
     * Looks the element up by id and caches it once it is found. A null lookup result is not
     * cached, so the next call tries again.
     */
    private DivElement getHistoryTableContainer() {
        if (historyTableContainer == null) {
            historyTableContainer = (DivElement)Document.get().getElementById(historyTableContainerId);
        }
        return historyTableContainer;
    }


    /**
     * Same lazy lookup as getHistoryTableContainer, but for the details div.
     */
    private DivElement getCurrentContainer() {
        if (currentContainer == null) {
            currentContainer = (DivElement)Document.get().getElementById(currentContainerId);
        }
        return currentContainer;
    }

    
    
    /**
     * Builds a new tree model and a four-column table each time history data arrives. The columns
     * show revision name, author, creation date and message, with widths of 100, 150, 200 and 300.
     */
    private void createHistoryTable() {
        model = new JTreeModel<JSRevision>(new JTreeModelNode<JSRevision>("", null, null, true, null, true, null, null));
        JSTableColumnsModel<JSRevision> cModel = new JSTableColumnsModel<JSRevision>();
        cModel.columns().add(new JSTableColumnModel<JSRevision>(cModel, true, true, true, 100, false, "left") {
            @Override
            public String getId() {
                return "revision";
            }
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.revision"));
            }
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSRevision data, IHTMLJsContainerWidget container) {
                builder.appendText(data.getName());
            }
        });
        cModel.columns().add(new JSTableColumnModel<JSRevision>(cModel, true, true, true, 150, false, "left") {
            @Override
            public String getId() {
                return "author";
            }
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.author"));
            }
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSRevision data, IHTMLJsContainerWidget container) {
                // Author and date are rendered through the shared renderer factory, not as plain
                // text.
                JSRendererFactory.getInstance().render(builder, data.getAuthor(), true, true);
            }
        });
        cModel.columns().add(new JSTableColumnModel<JSRevision>(cModel, true, true, true, 200, false, "left") {
            @Override
            public String getId() {
                return "date";
            }
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.date"));
            }
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSRevision data, IHTMLJsContainerWidget container) {
                JSRendererFactory.getInstance().render(builder, data.getCreated(), false, false);
            }
        });
        cModel.columns().add(new JSTableColumnModel<JSRevision>(cModel, true, true, true, 300, false, "left") {
            @Override
            public String getId() {
                return "message";
            }
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.message"));
            }
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSRevision data, IHTMLJsContainerWidget container) {
                builder.appendText(data.getMessage());
            }
        });
        
        // Only the first node the selection set's iterator returns is compared. An empty selection
        // does nothing.
        model.addModelListener(new JTreeModel.DefaultTreeModelListener<JSRevision>() {
            @Override
            public void nodesSelected(Set<JTreeModelNode<JSRevision>> nodes) {
                if (nodes.size()>0){
                    displayHistoryCompare(nodes.iterator().next().getData());
                }
            }
        });
        
        table = new JSTreeTable<JSRevision>(model, null, cModel, false, false);
    }





    /**
     * Both revision names are stored before the request is sent, because renderHistoryData reads
     * them for its column headers when the reply arrives.
     */
    protected void displayHistoryCompare(JSRevision data) {
        lastOldRevision = data.getName();
        lastNewRevision = document.getRevision();
        service.getHistoryCompare(context, lastOldRevision, lastNewRevision, new RPCCallback<LinkedHashMap<String,JSWorkItem>>() {
            @Override
            public void callback(LinkedHashMap<String, JSWorkItem> data) {
                displayHistoryCompare2(data);
            }
        });
    }

    
    /**
     * The list is cleared first because renderCheckBox adds one entry for every row that carries a
     * work item.
     */
    protected void displayHistoryCompare2(LinkedHashMap<String, JSWorkItem> diffs) {
        IHTMLJsBuilder builder = new HTMLBuilder();
        workItemsForSuspect.clear();
        renderHistoryData(diffs, builder);
        historyPreview.setHTMLContent(builder.toString());
    }



    /**
     * Writes a header row with the suspect, field, old revision and new revision columns, then one
     * row per map entry in the map's insertion order. Each key is a ready-made HTML fragment
     * holding the row's cells. A non-null work item value puts a checkbox cell in front of that
     * fragment, while a null value writes the fragment alone.
     */
    private void renderHistoryData(LinkedHashMap<String, JSWorkItem> diffs,IHTMLJsBuilder builder) {
        builder.appendTable("0", "1", null, "width:100%");            
        builder.appendElementStart("tr", null, null, null);

        builder.appendElementStart("th",null,Styles.TABLE_HEADER_STYLE,null);
        builder.appendText(Localization.getString("definition.suspect"));
        builder.appendElementEnd("th");
        
        builder.appendElementStart("th",null,"width:10%;"+Styles.TABLE_HEADER_STYLE,null);
        builder.appendText(Localization.getString("definition.field"));
        builder.appendElementEnd("th");

        
        builder.appendElementStart("th",null,"width:40%;"+Styles.TABLE_HEADER_STYLE,null);
        builder.appendText(Localization.getString("definition.revision")+" "+lastOldRevision);
        builder.appendElementEnd("th");

        builder.appendElementStart("th",null,"width:45%;"+Styles.TABLE_HEADER_STYLE,null);
        builder.appendText(Localization.getString("definition.revision")+" "+lastNewRevision);
        builder.appendElementEnd("th");

        for (String line : diffs.keySet()) {
            builder.appendElementStart("tr", null, null, null);
            final JSWorkItem wi = diffs.get(line);
            
            if (wi==null){
                builder.appendHTML(line);
            }else{
                builder.appendElementStart("td",null,TITLE_DATA_STYLE,null);
                renderCheckBox(builder, wi);
                builder.appendElementEnd("td");
                builder.appendHTML(line);
            }
        }
        builder.appendElementEnd("table");
    }

    /**
     * The work item is added as soon as its row is rendered, so it is sent by Suspect unless its
     * checkbox is later cleared. Checking the box adds the item again and clearing it removes one
     * occurrence. The checkbox is registered as a child of this widget before it renders.
     */
    private void renderCheckBox(IHTMLJsBuilder builder, final JSWorkItem wi) {
        workItemsForSuspect.add(wi);
        final JSCheckBox box = new JSCheckBox("", true, false);
        box.setValueChangedCallback(new IJSCallback() {
            @Override
            public void callBack() {
                if (box.isChecked()){
                    workItemsForSuspect.add(wi);
                }else{
                    workItemsForSuspect.remove(wi);
                }
            }
        });
        registerChild(box);
        box.render(builder);
    }


    /**
     * A null list means no notice. Otherwise the IDs are listed with a space after each one, so
     * [A-1, A-2] becomes A-1 A-2.
     */
    private void renderAssignArea(IHTMLJsBuilder builder, List<String> ids) {
        if (ids != null) {
            builder.appendElementStart("div", css().AssignArea(), null, null, true, null);
            builder.appendText(Localization.getString("form.document.label.followingIdsAssigned") + Localization.getString("definition.colon"));
            for (String id : ids) {
                builder.appendText(id + " ");
            }
            builder.appendElementEnd("div");
        }
    }

    /**
     * Writes a title box with the document's large icon and its id in bold.
     */
    private void renderTitle(IHTMLJsBuilder builder, JSLiveDoc document) {
        builder.appendElementStart("div", LiveDocFolderOverview.css().Title(), null, null);
        builder.appendTable(null, "2", null, "width:100%;height:100%");
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", null, null, null);

        builder.appendImage(document.getBigIconUrl(), LiveDocFolderOverview.css().TitleImage(), null, null);

        builder.appendElementEnd("td");

        builder.appendElementStart("td", null, "width:100%;font-weight:bold;white-space:nowrap;vertical-align:bottom;padding-bottom:7px", null);
        builder.appendText(document.getId());

        builder.appendElementEnd("td");

        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");

        builder.appendElementEnd("div");
    }

    /**
     * Called after the server has assigned IDs. It reloads the document and shows the returned IDs
     * above the details.
     */
    private void updateAssignIds(List<String> ids){
        update(context, ids);
    }
    
    /**
     * A null document counts as not permitted, which keeps the buttons disabled before any
     * document has loaded.
     */
    private boolean cannotCreate(JSLiveDoc document) {
        if (document!=null){
            return document.cannotCreate();
        }
        return true;
    }

    private boolean cannotModify(JSLiveDoc document) {
        if (document!=null){
            return document.cannotModify();
        }
        return true;
    }

    /**
     * The Word or Excel edit button and its help icon are shown only when the document format
     * matches. Each edit button is disabled if the workbench flag forbids live document buttons or
     * the document cannot be modified. On Internet Explorer, the buttons get an inline onclick
     * that passes the escaped WebDAV URL. Other browsers use the handlers set in createToolBar,
     * which open the info window.
     */
    private void updateButtons(JSLiveDoc document) {
        String format = document!=null?document.getDocumentFormat():null;
        editInWordButton.setVisible("word".equals(format));
        editInWordButton.setDisabled(!Workbench.getInstance().getInitData().canUseLiveDocButtons||cannotModify(document));

        editInExcellButton.setVisible("excel".equals(format));
        editInExcellButton.setDisabled(!Workbench.getInstance().getInitData().canUseLiveDocButtons||cannotModify(document));

        editInWordHelp.setVisible("word".equals(format));
        editInExcelHelp.setVisible("excel".equals(format));

        String wUrl = document!=null?document.getWebDavUrl():"";
        // escape for the inline JS string in the onclick handler attribute
        wUrl = toInlineJsAttributeString(wUrl);
        
        if ("word".equals(format)){
            editInWordButton.setIconUrl(document.getIconUrl());
            if (JSUtil.isMSIE){
                editInWordButton.setParamaters("onclick=\"openWord('"+wUrl+"')\"");
            }
        }
        if ("excel".equals(format)){
            editInExcellButton.setIconUrl(document.getIconUrl());
            if (JSUtil.isMSIE){
                editInExcellButton.setParamaters("onclick=\"openExcel('"+wUrl+"')\"");
            }
        }
        
        // With a null document, cannotCreate returns true and the OR stops there, so
        // getTemporaryObjectCount is never called on null. A loaded document also needs at least
        // one temporary object for this button to be enabled.
        assignIdsButton.setDisabled(!Workbench.getInstance().getInitData().canUseLiveDocButtons||cannotCreate(document) || document.getTemporaryObjectCount()<=0);
        // Putting the toolbar back into its container makes the changed button state render.
        if (toolbarContainer!=null){
            toolbarContainer.setContent(toolbar);
        }
    }

    /**
     * Escapes in two layers because the result sits inside a single-quoted JS string that is
     * itself inside a double-quoted HTML attribute. JS escaping runs first so that the backslashes
     * it adds are not touched by the HTML pass; the reverse order would leave entity text where
     * the JS parser expects quotes. Example: a URL containing a'b&c becomes a\'b&amp;c. The value
     * must not be null, since replace is called on it directly.
     */
    private static String toInlineJsAttributeString(String value) {
        String js = value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
        return js.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Hides the details div and shows the history div. The revision list is requested only if the
     * history div exists, and it is loaded again on every toggle into history.
     */
    private void displayHistory() {
        if (getCurrentContainer()!=null){
            getCurrentContainer().getStyle().setDisplay(Style.Display.NONE);
        }
        if (getHistoryTableContainer()!=null){
            getHistoryTableContainer().getStyle().setDisplay(Style.Display.BLOCK);
            service.getHistoryData(context, new RPCCallback<ArrayList<JSRevision>>() {
                @Override
                public void callback(ArrayList<JSRevision> data) {
                    displayHistory2(data);                    
                }
            });
        }
    }


    /**
     * Adds the controls in this order: refresh, a hidden Suspect button, Word edit with help,
     * Excel edit with help, assign IDs, the history toggle and a tracker card switch.
     * updateButtons(null) then sets the state for a page with no document loaded yet.
     */
    private void createToolBar() {
        toolbar = new JSToolbar();
        toolbar.addControl(new ToolbarButton(Localization.getString("definition.refresh"), "/cydevia/ria/images/actions/refresh.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                update(context,null);
            }
        }, false));
        
        suspectButton = new ToolbarButton(Localization.getString("definition.suspect"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                doSuspect();
            }
        }, false);
        suspectButton.setVisible(false);

        toolbar.addControl(suspectButton);


        // On Internet Explorer no handler is attached, because updateButtons gives the button an
        // inline onclick instead.
        editInWordButton = new ToolbarButton(Localization.getString("form.workitem.button.editInWord.label"), "", null, JSUtil.isMSIE?null:new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                showLiveDocInfo(true);
            }
        },false);

        if (!Workbench.getInstance().getInitData().canUseLiveDocButtons){
            editInWordButton.setEnabled(false);
        }
        
        
        
        toolbar.addControl(editInWordButton);
        editInWordHelp = new JIconAction("/cydevia/ria/images/control/help.gif", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                showLiveDocInfo(true);            
            }
        }, null,Localization.getString("definition.help"), false);
        toolbar.addControl(editInWordHelp);
        
        
        editInExcellButton = new ToolbarButton(Localization.getString("form.workitem.button.editInExcel.label"),"",null, JSUtil.isMSIE?null:new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                showLiveDocInfo(false);
            }
        },false);

        if (!Workbench.getInstance().getInitData().canUseLiveDocButtons){
            editInExcellButton.setEnabled(false);
        }

        toolbar.addControl(editInExcellButton);
        editInExcelHelp = new JIconAction("/cydevia/ria/images/control/help.gif", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                showLiveDocInfo(false);            
            }
        }, null,Localization.getString("definition.help"), false);
        toolbar.addControl(editInExcelHelp);
        
        assignIdsButton = new ToolbarButton(Localization.getString("form.document.button.assignedIds"), "/cydevia/ria/images/actions/assign_ids.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // The confirmation shows the number of temporary objects. Only a confirmed request
                // asks the server to assign IDs, and the returned IDs drive the reload.
                if (JSSharedUtil.confirm(Localization.getString("form.document.message.assignIdsToLocalId", document.getTemporaryObjectCount() + ""), true)) {
                    service.assignIdsInLiveDocByContext(context, new RPCCallback<ArrayList<String>>() {
                        @Override
                        public void callback(ArrayList<String> data) {
                            updateAssignIds(data);
                        }
                    });
                }
            }
        }, true);
        if (!Workbench.getInstance().getInitData().canUseLiveDocButtons){
            assignIdsButton.setEnabled(false);
        }

        toolbar.addControl(assignIdsButton);

        // The toggle state records which view is shown: pressed means history and released means
        // details.
        historyButton = new ToolbarButton(null,"/cydevia/ria/images/control/history.png",Localization.getString("definition.history"),new IJSEventHandler() {            
            @Override
            public void handleEvent(Event event, Node target) {
                if (historyButton.isToggle()){
                    showCurrent();
                    historyButton.setToggle(false);
                }else{
                    showHistory();
                    historyButton.setToggle(true);
                }
                
            }
        }, false);
        toolbar.addWidget(historyButton);
        toolbar.addWidget(new TrackerCardSwitch("home",null));
        updateButtons(null);
        registerChild(toolbar);
    
    }


    /**
     * Sends the URIs of the work items currently in the suspect list. When the request completes,
     * the parent callback is notified. Because the result type is Void, the data passed on can
     * only be null.
     */
    protected void doSuspect() {
        ArrayList<String> uris = new ArrayList<String>();   
        for (Object element : workItemsForSuspect) {
            JSWorkItem wi = (JSWorkItem)element;
            uris.add(wi.getUri());
        }
        service.doSuspect(uris,new RPCCallback<Void>() {
            @Override
            public void callback(Void data) {
                executeParentCallback(data);
            }
        });
    }


    /**
     * Any earlier info window is unregistered before it is replaced, so only the latest window
     * stays registered. The flag chooses the Word or the Excel variant for the document's WebDAV
     * URL.
     */
    protected void showLiveDocInfo(boolean word) {
        if (infoWindow!=null){
            unRegisterChild(infoWindow);
        }
        infoWindow = new LivedocInfoWindow(document.getWebDavUrl(), word);
        registerChild(infoWindow);
        infoWindow.show();
    }


    /**
     * Makes one node per revision, labelled with the revision's label. It then builds the table
     * and a split pane with the preview on its other side, and writes the pane's HTML into the
     * history div. The nodes are attached to the model last, after that markup is in the page and
     * the size change has been fired.
     */
    private void displayHistory2(Object data) {
        // The argument is the list delivered by the getHistoryData callback in displayHistory.
        List<JSRevision> revisions = (List<JSRevision>)data; 
        List<JTreeModelNode<JSRevision>> nodes = new ArrayList<JTreeModelNode<JSRevision>>();
        for (JSRevision rev : revisions) {
            nodes.add(new JTreeModelNode<JSRevision>(rev.getLabel(),null,null,true,null,true, rev, null));
        }
        createHistoryTable();
        IHTMLJsBuilder builder = new HTMLBuilder();
        table.setHeight(300);
        registerChild(table);
        historyPreview = new HTMLScrollPane();
        HTMLSplitPane splitPane = new HTMLSplitPane(table, historyPreview, true, new HTMLSplitPane.Data(50,true,null,-1));
        pane.registerChild(splitPane);
        splitPane.render(builder);
        getHistoryTableContainer().setInnerHTML(builder.toString());
        pane.fireSizeChangedOnChildren();
        model.getRootNode().setChildren(nodes);
    }


    @Override
    public String getShortcutIcon() {
        return "/cydevia/ria/images/topicIcons/project.png";
    }


    /**
     * Returns to the details view and hides Suspect, because the suspect list only means something
     * in the comparison view.
     */
    private void showCurrent() {
        getHistoryTableContainer().getStyle().setDisplay(Style.Display.NONE);
        getCurrentContainer().getStyle().setDisplay(Style.Display.BLOCK);
        suspectButton.setVisible(false);
    }

    /**
     * Suspect is shown as soon as history is requested, even before any revision has been
     * compared.
     */
    private void showHistory() {
        displayHistory();        
        suspectButton.setVisible(true);
    }
    
}
