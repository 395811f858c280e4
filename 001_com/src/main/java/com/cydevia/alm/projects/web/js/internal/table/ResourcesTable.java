/*
 * Shows resources as a tree table whose visible columns are the resource name and its roles and
 * users assignments. A query goes to service.getResources with the current scope and actualQuery.
 * The reply's first fully loaded item becomes one open top row, and the other loaded items become
 * its children. The URIs the reply did not load are added later, in batches, under that same row.
 * Clicking a name runs updateTable with that resource's URI, and every query result sets
 * actualQuery and notifies the optional listener.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.model.RepoAMService;
import com.cydevia.alm.ui.client.model.RepoAMServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.shared.HTMLValue;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSResource;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResourcesTable extends JSUIOQueryTable<JSResource> {


    /**
     * Static, so every instance shares it. It is filled on the first getDefaultColumns call, with
     * labels localized at that moment, and the LinkedHashMap keeps the column order name,
     * rolesAssignment, usersAssignment.
     */
    private static Map<String, JSUIOQueryTable.ColumnInfo> defaultColumns;


    /**
     * Keeps only the string from the latest appendHTML call instead of accumulating. If
     * renderShort appends markup in several calls, html ends up holding only the last piece.
     */
    private static class MyBuilder extends HTMLBuilder {
        public String html;

        public MyBuilder() {

        }

        @Override
        public void appendHTML(@Nullable String html) {
            this.html = html;
        }
    }

    /**
     * Applies only on IE and only to HTMLValue; anything else is returned unchanged. It renders
     * the short form, finds the first title="..." attribute and replaces each ", " in it with
     * CRLF, so the tooltip lists one entry per line. For example, title="a, b" becomes
     * title="a\r\nb". If no title or no closing quote is found, the original value is returned.
     */
    private static Object transformTooltip(Object value) {
        if (CydeviaGWTUtil.isIE() && value instanceof HTMLValue) {
            MyBuilder b = new MyBuilder();
            ((HTMLValue) value).renderShort(b, false);
            String html = b.html;
            String t = "title=\"";
            if (html != null) {
                int ix = html.indexOf(t);
                if (ix >= 0) {
                    // Points just past the 7 characters of title=". For <span title="x, y">, ix is
                    // 6 and startTitle is 13.
                    int startTitle = ix + t.length();
                    int endTitle = html.indexOf('"', startTitle);
                    if (endTitle >= 0) {
                        String title = html.substring(startTitle, endTitle);
                        title = title.replaceAll(", ", "\r\n");
                        // substring(endTitle) starts at the closing quote, so the rebuilt markup
                        // keeps the attribute properly closed.
                        String newhtml = html.substring(0, startTitle) + title + html.substring(endTitle);
                        value = new HTMLValue(newhtml);
                    }
                }
            }
        }
        return value;
    }

    /**
     * Async RPC proxy made with GWT.create and passed through CydeviaRPCRB.setTo; all three
     * loading paths below use it.
     */
    private final RepoAMServiceAsync service = (RepoAMServiceAsync) CydeviaRPCRB.setTo(GWT.create(RepoAMService.class));
    /**
     * Optional. It is notified after each top-level query result and after each updateTable call;
     * null means nobody is told.
     */
    private IQueryChangedListener listener;

    /**
     * The default table must exist before init runs, and tree mode is switched on only after both.
     */
    public ResourcesTable() {
        createDefaultTable();
        init();
        setTreeMode(true);
    }

    public void setQueryChangedListener(IQueryChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Map<String, ColumnInfo> getDefaultColumns() {
        if (defaultColumns == null) {
            defaultColumns = new LinkedHashMap<String, JSUIOQueryTable.ColumnInfo>();
            defaultColumns.put("name", new ColumnInfo("name", Localization.getString("definition.name"), true, true, 240, "left")); //$NON-NLS-1$
            defaultColumns.put("rolesAssignment", new ColumnInfo("rolesAssignment", Localization.getString("administration.userManagement.rolesAssignment"), true, true, 360, "left")); //$NON-NLS-1$
            defaultColumns.put("usersAssignment", new ColumnInfo("usersAssignment", Localization.getString("administration.userManagement.usersAssignment"), true, true, 360, "left")); //$NON-NLS-1$
        }
        return defaultColumns;
    }

    /**
     * Handles five keys, with "id" and "name" giving the same column. Every other key goes to the
     * superclass. Each column reads its visibility, width and alignment from the configuration
     * stored under its own id.
     */
    @Override
    protected JSTableColumnModel<JSResource> createColumnModel(@NotNull final String key, @Nullable String label) {

        if ("id".equals(key) || "name".equals(key)) {
            // For the "id" key this also uses the configuration of "name", and getId reports
            // "name", so both keys yield one column.
            return new JSTableColumnModel<JSResource>(columnsModel, getConfiguredColVisible("name"), false, false, getConfiguredColWidth("name"), false, getConfiguredColAlign("name")) {
                @Override
                public String getId() {
                    return "name";
                }

                @Override
                public void renderColumnHeader(final IHTMLJsBuilder builder) {
                    builder.appendText(getColLabel("name"));
                }

                @Override
                public void renderColumnValue(final IHTMLJsBuilder builder, final JSResource data, IHTMLJsContainerWidget container) {
                    boolean isFolder = Boolean.valueOf(data.getFolder());
                    String icon = isFolder ? "/cydevia/ria/images/documents/type_folder.gif" : "/cydevia/ria/images/file.gif"; //$NON-NLS-1$ //$NON-NLS-2$
                    // No tooltip and no extra style are passed, but noWrap is true, so the span
                    // gets only white-space:nowrap.
                    render(builder, data, icon, data.getLabel(), false, null, null, true);
                }
                
                // Writes a span holding a hyperlink with a click handler, an optional icon and the
                // label. Clicking passes the row's resource URI to updateTable as the new query.
                // The closing tags at the end must match the two start calls.
                private void render(IHTMLJsBuilder builder, final JSResource data, String iconUrl, String label, boolean labelIsHTML, String tooltip, String style, boolean noWrap) { 
                    if (noWrap) {
                        // The nowrap rule is put before any caller style, so a later declaration
                        // in style can still override it.
                        if (style == null || style.length() == 0) {
                            style = "white-space:nowrap;";//$NON-NLS-1$
                        } else {
                            style = "white-space:nowrap;" + style;//$NON-NLS-1$
                        }
                    }
                    // An empty or null tooltip stays as it is; otherwise it becomes a complete
                    // title="..." attribute with the text escaped.
                    if (tooltip != null && tooltip.length() > 0) {
                        tooltip = "title=\"" + builder.escapeForAttribute(tooltip) + "\"";//$NON-NLS-1$//$NON-NLS-2$ 
                    }
                    builder.appendElementStart("span", "", style, tooltip);//$NON-NLS-1$//$NON-NLS-2$

                    // A new handler is registered for every rendered cell, and each captures that
                    // row's data.
                    HandlerReference hr = registerEventHandler("click", new IJSEventHandler() {//$NON-NLS-1$    
                        @Override
                        public void handleEvent(Event event, Node target) {
                            updateTable(data.getUri());
                        }
                    }, false);

                    // No href is given; navigation happens only through the registered click
                    // handler, and the pointer cursor marks it as clickable.
                    builder.appendHyperlinkStart((String) null, null, null, "cursor:pointer;", false, Collections.singletonList(hr));//$NON-NLS-1$

                    if (iconUrl != null && iconUrl.length() > 0) {
                        builder.appendImage(iconUrl, "", "vertical-align:middle;border:0px;margin-right:2px;", null);//$NON-NLS-1$
                    }
                    if (labelIsHTML) {
                        builder.appendHTML(label);
                    } else {
                        builder.appendText(label);
                    }
                    // Closing tags go out as raw HTML in the reverse order of the span and link
                    // starts above.
                    builder.appendHTML("</a>");//$NON-NLS-1$
                    builder.appendHTML("</span>");//$NON-NLS-1$
                    
                }

            };
        } else if ("rolesAssignment".equals(key)) {//$NON-NLS-1$
            return new JSTableColumnModel<JSResource>(columnsModel, getConfiguredColVisible("rolesAssignment"), false, false, getConfiguredColWidth("rolesAssignment"), false, getConfiguredColAlign("rolesAssignment")) {
                @Override
                public String getId() {
                    return "rolesAssignment";//$NON-NLS-1$
                }

                @Override
                public void renderColumnHeader(final IHTMLJsBuilder builder) {
                    builder.appendText(getColLabel("rolesAssignment"));//$NON-NLS-1$
                }

                @Override
                public void renderColumnValue(final IHTMLJsBuilder builder, final JSResource data, IHTMLJsContainerWidget container) {

                    // The value passes through transformTooltip first, so on IE a multi-entry
                    // tooltip shows one entry per line before the shared renderer draws it.
                    JSRendererFactory.getInstance().renderShort(builder, transformTooltip(data.getValue("rolesAssignment")), false);//$NON-NLS-1$

                }

            };
        } else if ("usersAssignment".equals(key)) {//$NON-NLS-1$
            return new JSTableColumnModel<JSResource>(columnsModel, getConfiguredColVisible("usersAssignment"), false, false, getConfiguredColWidth("usersAssignment"), false, getConfiguredColAlign("usersAssignment")) {
                @Override
                public String getId() {
                    return "usersAssignment";//$NON-NLS-1$
                }

                @Override
                public void renderColumnHeader(final IHTMLJsBuilder builder) {
                    builder.appendText(getColLabel("usersAssignment"));//$NON-NLS-1$
                }

                @Override
                public void renderColumnValue(final IHTMLJsBuilder builder, final JSResource data, IHTMLJsContainerWidget container) {

                    // Same treatment as the roles column, reading the usersAssignment field.
                    JSRendererFactory.getInstance().renderShort(builder, transformTooltip(data.getValue("usersAssignment")), false);//$NON-NLS-1$

                }

            };
        } else if ("overridenInSubfolders".equals(key)) {//$NON-NLS-1$
            // The cells render exactly like the name column: folder or file icon, label, and a
            // click that re-queries with the resource URI. The overridenInSubfolders value itself
            // is never read.
            return new JSTableColumnModel<JSResource>(columnsModel, getConfiguredColVisible("overridenInSubfolders"), false, false, getConfiguredColWidth("overridenInSubfolders"), false, getConfiguredColAlign("overridenInSubfolders")) {
                @Override
                public String getId() {
                    return "overridenInSubfolders";//$NON-NLS-1$
                }

                @Override
                public void renderColumnHeader(final IHTMLJsBuilder builder) {
                    builder.appendText(getColLabel("overridenInSubfolders"));//$NON-NLS-1$
                }

                @Override
                public void renderColumnValue(final IHTMLJsBuilder builder, final JSResource data, IHTMLJsContainerWidget container) {
                    boolean isFolder = Boolean.valueOf(data.getFolder());
                    String icon = isFolder ? "/cydevia/ria/images/documents/type_folder.gif" : "/cydevia/ria/images/file.gif"; //$NON-NLS-1$ //$NON-NLS-2$
                    render(builder, data, icon, data.getLabel(), false, null, null, true);
                   
                }
                
                private void render(IHTMLJsBuilder builder, final JSResource data, String iconUrl, String label, boolean labelIsHTML, String tooltip, String style, boolean noWrap) { 
                    if (noWrap) {
                        if (style == null || style.length() == 0) {
                            style = "white-space:nowrap;";//$NON-NLS-1$
                        } else {
                            style = "white-space:nowrap;" + style;//$NON-NLS-1$
                        }
                    }
                    if (tooltip != null && tooltip.length() > 0) {
                        tooltip = "title=\"" + builder.escapeForAttribute(tooltip) + "\"";//$NON-NLS-1$//$NON-NLS-2$ 
                    }
                    builder.appendElementStart("span", "", style, tooltip);//$NON-NLS-1$//$NON-NLS-2$

                    HandlerReference hr = registerEventHandler("click", new IJSEventHandler() {//$NON-NLS-1$    
                        @Override
                        public void handleEvent(Event event, Node target) {
                            updateTable(data.getUri());
                        }
                    }, false);

                    builder.appendHyperlinkStart((String) null, null, null, "cursor:pointer;", false, Collections.singletonList(hr));//$NON-NLS-1$

                    if (iconUrl != null && iconUrl.length() > 0) {
                        builder.appendImage(iconUrl, "", "vertical-align:middle;border:0px;margin-right:2px;", null);//$NON-NLS-1$
                    }
                    if (labelIsHTML) {
                        builder.appendHTML(label);
                    } else {
                        builder.appendText(label);
                    }
                    builder.appendHTML("</a>");//$NON-NLS-1$
                    builder.appendHTML("</span>");//$NON-NLS-1$
                    
                }
               

            };
        } else {
            // Any key not matched above falls back to the superclass column model.
            return super.createColumnModel(key, label);
        }
    }

    /**
     * Runs the top-level query with the table's scope, the current actualQuery, the field ids and
     * the visible row count. The wrapped callback hands the result on before reading from it.
     */
    @Override
    protected void queryInstances(RPCCallback<JSUIOTableData> callback) {
        RPCCallback<JSUIOTableData> cb = new RPCRegisteredCallback<JSUIOTableData>(callback) {
            @Override
            public void callback(JSUIOTableData result) {               
                executeParentCallback(result);
                // actualQuery takes the server's moduleRevision, so getActualQuery reports what
                // the reply carried rather than the string that was sent.
                actualQuery =  result.moduleRevision;
                if (listener != null) {
                    listener.queryChanged();
                }
            }
        };
        service.getResources(scope, actualQuery,getFieldIds(), getVisibleRowsCount(), true, cb);
    }
    

    /**
     * Loads full resources for a batch of URIs within the current scope, using the same field ids
     * as the table.
     */
    @Override
    protected void loadNodesData3(ArrayList<String> uris, RPCCallback<ArrayList<IJSUIObject>> callback) {
        service.loadResources(scope, uris, getFieldIds(), true, callback);
    }

    /**
     * Children come from a getResources call with a null scope and the parent's URI as the query.
     * The parent callback always runs, but the tree changes only while the table is still
     * attached.
     */
    @Override
    protected void loadChildren(final JTreeModelNode<JSResource> parent, RPCCallback callback) {


        service.getResources(null, parent.getData().getUri(), getFieldIds(), getVisibleRowsCount(), false, new RPCRegisteredCallback<JSUIOTableData>(callback) {

            @Override
            public void callback(JSUIOTableData data) {
                // Skips the tree update when the widget was detached before the reply arrived, so
                // a dropped table is not modified.
                if (isRegisteredWithParents()) {
                    childrenDataLoaded(parent, data);
                }
                executeParentCallback(data);
            }
        });


    }

    /**
     * Loaded items come first, then placeholder nodes for the remaining URIs. For example, 3
     * loaded items and 2 remaining URIs give 5 children in that order. The parent's child list is
     * replaced, not appended to, and a null fullLoadedItems leaves the tree untouched.
     */
    private void childrenDataLoaded(JTreeModelNode<JSResource> parent, JSUIOTableData data) {
        if (data.fullLoadedItems == null)
            return;

        List<JTreeModelNode<JSResource>> children = new ArrayList<JTreeModelNode<JSResource>>();

        for (IJSUIObject ijsuiObject : data.fullLoadedItems) {
            children.add(createChildNode((JSResource) ijsuiObject, null));
        }

        if (data.remainingItemUris != null)
            for (String string : data.remainingItemUris) {
                children.add(createChildNode(null, string));
            }

        parent.setChildren(children);

        updateStatusRow(false);

    }

    /**
     * Given a resource, the URI comes from it, and a non-folder gets no child loader, so it cannot
     * be expanded. Given only a URI, the data is null and the node keeps the table's child loader.
     * The node is attached to the model before it is returned.
     */
    private JTreeModelNode<JSResource> createChildNode(JSResource resource, String uri) {
        JTreeModelNode.ChildLoader<JSResource> childLdr = this.childLoader;
        if (resource != null) {
            uri = resource.getUri();
            boolean isFolder = Boolean.valueOf(resource.getFolder());
            if (!isFolder) {
                childLdr = null;
            }
        }
        JTreeModelNode<JSResource> modelNode = new JTreeModelNode<JSResource>(uri, "", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                true, null, true, resource, childLdr);
        modelNode.setModel(model);
        return modelNode;

    }

    @Override
    protected JTreeModelNode<JSResource> createNodeForRemaining(String uri) {
        return createChildNode(null, uri);
    }

    /**
     * Only the first fully loaded item becomes a row under the model root, opened. The rest become
     * its children, and folders among them get the child loader. With no loaded items, the root
     * gets an empty row list. remainingItemUris is read here without a null check, so the reply
     * must carry a list, even an empty one.
     */
    @Override
    protected void dataLoaded(JSUIOTableData data) {

        JTreeModelNode<JSResource> root = model.getRootNode();
        List<JTreeModelNode<JSResource>> rows = new ArrayList<JTreeModelNode<JSResource>>();
        List<JTreeModelNode<JSResource>> mychildren = new ArrayList<JTreeModelNode<JSResource>>();

        JTreeModelNode<JSResource> myroot = null;
        for (IJSUIObject wi : data.fullLoadedItems) {

            if (myroot == null) {
                // The top row gets no child loader, so its children come only from this reply and
                // from the lazy batches. Readability follows cannotRead.
                myroot = new JTreeModelNode<JSResource>(wi.getUri(), "", "", !wi.cannotRead(), null, true, createNodeData(wi), null); //$NON-NLS-1$ //$NON-NLS-2$
                myroot.setModel(model);
                rows.add(myroot);
                continue;
            }

            JTreeModelNode.ChildLoader<JSResource> childLdr = Boolean.valueOf(((JSResource) wi).getFolder()) ? childLoader : null;
            mychildren.add(new JTreeModelNode<JSResource>(wi.getUri(), "", "", !wi.cannotRead(), null, true, createNodeData(wi), childLdr)); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (myroot != null) {
            myroot.setChildren(mychildren);
            myroot.setOpen(true);
        }

        // A node data loader is installed only when some URIs remain; it passes node loads on to
        // loadNodesData2.
        if (data.remainingItemUris.size() > 0) {
            model.setDataLoader(new JTreeModel.NodeDataLoader<JSResource>() {
                public void loadNodesData(List<JTreeModelNode<JSResource>> nodes, RPCCallback callback) {
                    loadNodesData2(nodes, callback);
                }
            });
        }

        // Column tooltips from the reply are applied on every load.
        table.setColumnsTooltips(data.columnTooltips);

        root.setChildren(rows);
        // Counts loaded and unloaded rows together. For example, 50 loaded items and 200 remaining
        // URIs give 250.
        itemsCount = data.fullLoadedItems.size()+data.remainingItemUris.size();
        updateStatusRow(true);
        lazyAddRemainingRows(data.remainingItemUris, 0); // be sure to do this as
                                                         // the last (it can do
                                                         // updateTree => nodes
                                                         // needs to be attached
                                                         // to model)

    }

    /**
     * Adds up to blockCount * 25 URIs per call: 500 on IE, otherwise 2500. They all go under the
     * first child of the model root, so the top row from dataLoaded must exist. For 6000 URIs
     * outside IE, the calls cover 0–2500, 2500–5000 and then 5000–6000.
     */
    @Override
    protected boolean lazyAddRemainingRows2(List<String> remainingItemUris, int fromIndex) {
        List<JTreeModelNode<JSResource>> rows = new ArrayList<JTreeModelNode<JSResource>>();

        int blockCount = JSUtil.isMSIE ? 20 : 100;

        int endIndex = Math.min(remainingItemUris.size(), fromIndex + blockCount * 25);
        for (int i = fromIndex; i < endIndex; i++) {
            String uri = remainingItemUris.get(i);
            rows.add(createNodeForRemaining(uri));
        }

        @SuppressWarnings("unchecked")
        JTreeModelNode<JSResource> aroot = model.getRootNode().getChildren().get(0);
        aroot.addChildren(rows);

        if (endIndex < remainingItemUris.size()) {
            // More URIs remain, so the next batch is scheduled from endIndex, and false reports
            // that the work is not finished.
            lazyAddRemainingRows(remainingItemUris, endIndex);
            return false;
        } else {
            // Last batch: the timer reference is cleared before listeners hear that all lazy rows
            // exist.
            lazyAddRowsTimer = null;
            fireLazyRowsCreated();
            return true;
        }
    }

    @Override
    protected boolean hasConfigManager() {
        return false;
    }

    /**
     * Every scope change reloads the table with an empty query string, and updateTable also
     * notifies the listener.
     */
    @Override
    public void setScope(IScope scope) {        
        super.setScope(scope);       
        updateTable("");
    }

    @Override
    protected String getPrototypeName() {
        return "Resource";
    }

    /**
     * The name column is made the tree column on every update, before delegating. If no column has
     * the id "name", the current tree column is kept. The listener is told here right after
     * delegating, and again when the query reply arrives.
     */
    @Override
    public void updateTable(String query) {
        // Use the name column as the tree column before updating.

        JSTableColumnModel<JSResource> colForTree = null;
        for (JSTableColumnModel<JSResource> col : columnsModel.columns()) {
            if ("name".equals(col.getId())) {
                colForTree = col;
                break;
            }
        }

        if (colForTree != null) {
            columnsModel.setColumnForTree(colForTree);
        }

        super.updateTable(query);

        if (listener != null) {
            listener.queryChanged();
        }

    }
    
    /**
     * Returns the value last stored in actualQuery, which the query callback sets from
     * moduleRevision.
     */
    public String getActualQuery() {
        return actualQuery;
    }

}
