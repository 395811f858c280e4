/*
 * Shows the index of pages and documents in one wiki space as a sortable, multi-select tree table,
 * with a toolbar for creating, reusing, moving, deleting and exporting entries. setParameters
 * works out the space id and calls loadData. Its RPC callback first copies the permission flags
 * and dialog configuration from the result, then rebuilds the whole layout through createContent,
 * so the toolbar is built from those fresh flags. Row nodes are created with only an id label, and
 * the tree model's data loader fills in each row's data from the tableData map. The selection
 * listener turns the toolbar buttons on and off, and the delete and move flows ask the server
 * about derived documents before they confirm.
 */
package com.cydevia.alm.tracker.web.js.internal.wiki;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.tracker.create.NewArtifactDialog;
import com.cydevia.alm.shared.tracker.create.NewArtifactDialogConfiguration;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.forms.MoveDocumentDialog;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiIndexData;
import com.cydevia.alm.ui.shared.wiki.WikiIndexDataNode;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.internal.shared.navigation.WikiNavigationHelper;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.treetable.ResultCountRow;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiIndexPage extends JSPageWidget {

    /**
     * Column ids returned by each column's getId(). sort() picks its comparator by matching the
     * first sorting column's id against these same constants, so a column whose id matches none of
     * them cannot be sorted.
     */
    private static final String UPDATED = "updated";
    private static final String CREATED = "created";
    private static final String UPDATED_BY = "updatedBy";
    private static final String AUTHOR = "author";
    private static final String SPACE = "space";
    private static final String REVISION = "revision";
    private static final String NAME = "name";
    private static final String TITLE = "title";
    private static final String TYPE = "type";

    /**
     * Holds the toolbar (top), table (middle) and count row (bottom). A new one is built and
     * handed to container on every successful loadData.
     */
    private HTMLComposite composite;
    private JSToolbar toolbar;
    private JTreeModel<WikiIndexDataNode> tableModel;
    /**
     * One RPC proxy shared by every instance and by the static helper
     * hasModifyPermissionForDerivedModules.
     */
    private static final WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
    private JSTableColumnsModel<WikiIndexDataNode> cModel;
    private PortalSiteContext context;
    private String spaceId;
    private Dialog newPage;
    private JSTreeTable<WikiIndexDataNode> table;
    private ToolbarButton reuseDocumentButton;
    /**
     * Maps an entry id to its data. Rows are created with the id as their label and no data, and
     * the data loader looks the data up here by that label.
     */
    private Map<String, WikiIndexDataNode> tableData = new LinkedHashMap<String, WikiIndexDataNode>();
    private ResultCountRow countRow;
    private ToolbarButton deleteButton;
    private ExportButton exportButton;
    /**
     * Registered as a child in the constructor and used as the whole rendered output; loadData's
     * callback is bound to it and createContent swaps its content.
     */
    private final HTMLRPCAwareContainer container = new HTMLRPCAwareContainer();
    /**
     * These three flags come from the last WikiIndexData result. They are set before createContent
     * runs, so the actions menu and selectionChanged see the current values.
     */
    private boolean canChangeSpaceTitle;
    private boolean canDeleteSpace;
    private boolean canReadDocuments;
    private NewArtifactDialogConfiguration newArtifactDialogConfiguration;
    /**
     * Copied from the load result and passed to ExportButton when that button is created.
     */
    @Nullable
    protected String cannotUseReqIfExportReason;
    @Nullable
    protected String cannotUseReqIfImportReason;
    private ToolbarButton moveDocumentButton;
    /**
     * The last move dialog opened. It is unregistered before a new one replaces it, so only one
     * stays registered.
     */
    private MoveDocumentDialog renameDocumentDialog;

    public WikiIndexPage(JSPageWidgetEnum twd) {
        super(twd);
        registerChild(container);
    }

    /**
     * The table must be built before the toolbar, because createToolbarButtons gives the table
     * model to ExportButton. Each call builds new widgets, so table, tableModel and the buttons
     * all refer to the latest build afterwards.
     */
    private void createContent() {
        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, null));
        createTable();
        createToolbar();
        container.setContent(composite);
    }

    /**
     * True only for a plain wiki page whose id is exactly "Home". A module with that id gives
     * false. The result marks the row in the title column and adds a warning to the delete
     * confirmation.
     */
    private boolean isWikiHome(@NotNull WikiIndexDataNode data) {
        if ("Home".equals(data.id) && !data.isModule) {
            return true;
        }
        return false;
    }

    private void createTable() {
        // Hidden root. Its children are replaced wholesale in loadData and in
        // handleSortingChanged.
        this.tableModel = new JTreeModel<WikiIndexDataNode>(new JTreeModelNode<WikiIndexDataNode>("", null, null, true, null, true, null, null));
        cModel = new JSTableColumnsModel<WikiIndexDataNode>();
        // Title column: a link to "/cydevia/#" plus the row's url hash, with the icon shown only
        // when iconUrl is set. The name is the link text, and a localized "(Home)" marker is added
        // after the link for the space home page.
        JSTableColumnModel<WikiIndexDataNode> column = new JSTableColumnModel<WikiIndexDataNode>(cModel, true, true, true, 250, false, "left") {
            @Override
            public String getId() {
                return TITLE;
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.title"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, WikiIndexDataNode data, IHTMLJsContainerWidget container) {

                builder.appendHyperlinkStart("/cydevia/#" + data.urlHash, null, null, null);

                if (data.iconUrl != null) {
                    String iconUrl = getWikiIcon(data);
                    builder.appendImage(iconUrl, null, "vertical-align:middle;margin-right:2px;border:0px;", null);
                }
                builder.appendText(data.name);

                builder.appendElementEnd("a");

                if (isWikiHome(data)) {
                    builder.appendHTML(" <i>" + Localization.getString("definition.openBracket") + Localization.getString("definition.home")
                            + Localization.getString("definition.closeBracket") + "</i>");
                }

            }
        };
        cModel.columns().add(column);
        // Kept so it can be set as the first sorting column once all the columns exist.
        JSTableColumnModel<WikiIndexDataNode> titleColumn = column;

        // Shows the raw id, which is also the row's tree label and its tableData key.
        column = new JSTableColumnModel<WikiIndexDataNode>(cModel, true, true, true, 250, false, "left") {
            @Override
            public String getId() {
                return NAME;
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.nameId"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, WikiIndexDataNode data, IHTMLJsContainerWidget container) {
                builder.appendText(data.id);
            }
        };
        cModel.columns().add(column);

        // Shows only the icon, through getWikiIcon, and no text. sort() orders this column by the
        // raw iconUrl string.
        column = new JSTableColumnModel<WikiIndexDataNode>(cModel, false, true, true, 50, false, "left") {
            @Override
            public String getId() {
                return TYPE;
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.type"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, WikiIndexDataNode data, IHTMLJsContainerWidget container) {
                if (data.iconUrl != null) {
                    String iconUrl = getWikiIcon(data);
                    builder.appendImage(iconUrl, null, "vertical-align:middle;border:0px;", null);
                }
            }
        };
        cModel.columns().add(column);

        // Shows the space title, or its name, as returned by getSpaceTitleOrName.
        column = new JSTableColumnModel<WikiIndexDataNode>(cModel, false, true, true, 150, false, "left") {
            @Override
            public String getId() {
                return SPACE;
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.space"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, WikiIndexDataNode data, IHTMLJsContainerWidget container) {
                builder.appendText(data.getSpaceTitleOrName());
            }
        };
        cModel.columns().add(column);

        // Revision is rendered as text as it comes from the server. It is parsed as a number only
        // when sorting.
        column = new JSTableColumnModel<WikiIndexDataNode>(cModel, true, true, true, 150, false, "left") {
            @Override
            public String getId() {
                return REVISION;
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.revision"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, WikiIndexDataNode data, IHTMLJsContainerWidget container) {
                if (data.revision != null) {
                    builder.appendText(data.revision);
                }
            }
        };
        cModel.columns().add(column);

        // Author and updatedBy render themselves into the builder; both are skipped when null.
        column = new JSTableColumnModel<WikiIndexDataNode>(cModel, true, true, true, 150, false, "left") {
            @Override
            public String getId() {
                return AUTHOR;
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.author"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, WikiIndexDataNode data, IHTMLJsContainerWidget container) {
                if (data.author != null) {
                    data.author.render(builder, true, true);
                }
            }
        };
        cModel.columns().add(column);

        // Dates go through the shared renderer factory, and an empty cell is left when the value
        // is null.
        column = new JSTableColumnModel<WikiIndexDataNode>(cModel, true, true, true, 150, false, "left") {
            @Override
            public String getId() {
                return CREATED;
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.created"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, WikiIndexDataNode data, IHTMLJsContainerWidget container) {
                if (data.created != null) {
                    JSRendererFactory.getInstance().render(builder, data.created, true, true);
                }
            }
        };
        cModel.columns().add(column);

        column = new JSTableColumnModel<WikiIndexDataNode>(cModel, true, true, true, 150, false, "left") {
            @Override
            public String getId() {
                return UPDATED_BY;
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("field.docAndWiki.updatedBy.label"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, WikiIndexDataNode data, IHTMLJsContainerWidget container) {
                if (data.updatedBy != null) {
                    data.updatedBy.render(builder, true, true);
                }
            }
        };
        cModel.columns().add(column);

        column = new JSTableColumnModel<WikiIndexDataNode>(cModel, true, true, true, 150, false, "left") {
            @Override
            public String getId() {
                return UPDATED;
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.updated"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, WikiIndexDataNode data, IHTMLJsContainerWidget container) {
                if (data.updated != null) {
                    JSRendererFactory.getInstance().render(builder, data.updated, true, true);
                }
            }
        };
        cModel.columns().add(column);

        // The table starts out sorted by title. sort() only ever looks at the first entry in this
        // list.
        cModel.sortingColumns().add(titleColumn);
        // Of all the sorting events, only sortingChanged re-orders the rows; the other events are
        // ignored.
        cModel.addModelSortingListener(new JSTableColumnsModel.ITableColumnSortingListener<WikiIndexDataNode>() {

            public void columnSortingDirectionChanged(JSTableColumnModel<WikiIndexDataNode> columnModel) {
            }

            public void columnRemoved(JSTableColumnModel<WikiIndexDataNode> columnModel) {
            }

            public void columnAdded(JSTableColumnModel<WikiIndexDataNode> columnModel) {
            }

            public void sortingChanged() {
                handleSortingChanged();
            }
        });

        // Of all the tree events, only the selection change is used. It keeps the toolbar buttons'
        // enabled state in step with what is selected.
        this.tableModel.addModelListener(new JTreeModel.ITreeModelListener<WikiIndexDataNode>() {

            public void filterChanged() {
            }

            public void nodeVisibilityChanged(JTreeModelNode<WikiIndexDataNode> node) {
            }

            public void nodeSelectableChanged(JTreeModelNode<WikiIndexDataNode> node) {
            }

            public void nodesMultiSelectableChanged() {
            }

            public void nodesSelected(Set<JTreeModelNode<WikiIndexDataNode>> nodes) {
            }

            public void nodesDeselected(Set<JTreeModelNode<WikiIndexDataNode>> nodes) {
            }

            public void nodesDropped(Set<JTreeModelNode<WikiIndexDataNode>> nodes, Node targetNode) {
            }

            public void nodesMoved(Set<JTreeModelNode<WikiIndexDataNode>> nodes, JTreeModelNode<WikiIndexDataNode> moveBeforeNode) {
            }

            public void nodeOpenChanged(JTreeModelNode<WikiIndexDataNode> node) {
            }

            public void nodeLabelChanged(JTreeModelNode<WikiIndexDataNode> node) {
            }

            public void nodeIconsChanged(JTreeModelNode<WikiIndexDataNode> node) {
            }

            public void nodeHasVisibleAndNotFilteredOutChildrenChanged(JTreeModelNode<WikiIndexDataNode> node) {
            }

            public void nodeDisabledChanged(JTreeModelNode<WikiIndexDataNode> node) {
            }

            public void nodeDataChanged(JTreeModelNode<WikiIndexDataNode> node) {
            }

            public void nodeCustomHTMLChanged(JTreeModelNode<WikiIndexDataNode> node) {
            }

            public void nodeAdded(JTreeModelNode<WikiIndexDataNode> node) {
            }

            public void childrenSet(JTreeModelNode<WikiIndexDataNode> parentNode, List<JTreeModelNode<WikiIndexDataNode>> oldChildrens) {
            }

            public void childrenAdded(JTreeModelNode<WikiIndexDataNode> parentNode, List<JTreeModelNode<WikiIndexDataNode>> addedChildrens) {
            }

            public void nodeRemoved(JTreeModelNode<WikiIndexDataNode> node, JTreeModelNode<WikiIndexDataNode> parentNode, JTreeModelNode<WikiIndexDataNode> previousNode) {
            }

            public void selectedNodesChanged(Set<JTreeModelNode<WikiIndexDataNode>> selectedNodes) {
                selectionChanged(selectedNodes);
            }
        });
        // Delete and reuse work on several rows at once. Move needs exactly one, which
        // selectionChanged and renameDocument both check.
        this.tableModel.setMultiselectable(true);

        this.table = new JSTreeTable<WikiIndexDataNode>(tableModel, null, cModel, false, true);
        // The data is already on the client, so each node without data is filled in at once from
        // tableData, keyed by its label (the entry id).
        tableModel.setDataLoader(new JTreeModel.NodeDataLoader<WikiIndexDataNode>() {

            public void loadNodesData(List<JTreeModelNode<WikiIndexDataNode>> nodesToLoadData, RPCCallback callback) {
                for (JTreeModelNode<WikiIndexDataNode> node : nodesToLoadData) {
                    if (node.getData() == null) {
                        node.setData(tableData.get(node.getLabel()));
                    }
                }
            }
        });
        this.countRow = new ResultCountRow();
        composite.addChild(this.table, new BorderLayout.Data("middle"));
        composite.addChild(this.countRow, new BorderLayout.Data("bottom"));
    }

    /**
     * Works out which toolbar buttons apply to the selection. Modules, rich pages and wiki pages
     * are tracked separately, and each per-kind permission is AND-ed over the selected items.
     * Example: one module with canManageDoc true but canBeDeleted false, plus one wiki page.
     * Delete is disabled because the module cannot be deleted. Move and reuse are disabled because
     * a wiki page is selected. Export is told that documents are selected.
     */
    protected void selectionChanged(Set<JTreeModelNode<WikiIndexDataNode>> selectedNodes) {

        boolean moduleSelected = false;
        boolean richPageSelected = false;
        boolean wikiSelected = false;
        // These start true and can only drop to false. An empty selection is caught by
        // noSelection, not by these flags.
        boolean canManageDoc = true;
        boolean canDeleteModules = true;
        boolean canDeleteRichPages = true;
        boolean canDeleteWikiPages = true;

        if (selectedNodes != null && selectedNodes.size() > 0) {
            for (JTreeModelNode<WikiIndexDataNode> node : selectedNodes) {
                // A node whose data is not loaded yet is skipped. If every selected node is like
                // that, the selection counts as empty.
                if (node.getData() != null) {
                    if (node.getData().isModule) {
                        moduleSelected = true;
                        // Only modules affect canManageDoc, so rich pages and wiki pages never
                        // block a move on permission grounds; they block it by kind.
                        canManageDoc = canManageDoc && node.getData().canManageDoc;
                        canDeleteModules = canDeleteModules && node.getData().canBeDeleted;
                    } else {
                        if (node.getData().isRichPage) {
                            richPageSelected = true;
                            canDeleteRichPages = canDeleteRichPages && node.getData().canBeDeleted;
                        } else {
                            wikiSelected = true;
                            canDeleteWikiPages = canDeleteWikiPages && node.getData().canBeDeleted;
                        }
                    }
                }
            }

        }

        boolean noSelection = !moduleSelected && !wikiSelected && !richPageSelected;
        if (deleteButton != null) {
            boolean deleteDisabled = noSelection || (moduleSelected && !canDeleteModules) || (wikiSelected && !canDeleteWikiPages) || (richPageSelected && !canDeleteRichPages);
            deleteButton.setDisabled(deleteDisabled);
        }

        if (moveDocumentButton != null) {
            // The size check counts selected nodes even when their data is not loaded, so two
            // nodes with one of them unloaded still disable move.
            boolean moveDisabled = noSelection || wikiSelected || richPageSelected || (selectedNodes != null && selectedNodes.size() > 1) || !canManageDoc;
            moveDocumentButton.setDisabled(moveDisabled);
        }

        if (reuseDocumentButton != null) {
            // Rich pages do not disable reuse, but reuseModules only sends the selected modules.
            boolean reuseDisabled = noSelection || wikiSelected || !canReadDocuments;
            reuseDocumentButton.setDisabled(reuseDisabled);
        }

        // The export button gets only a flag saying whether any module is in the selection.
        if (exportButton != null) {
            exportButton.setDocumentsSelected(moduleSelected);
        }
    }

    /**
     * The comparators read getData() on every node, so the data of all current rows is loaded
     * first. The root's children are then replaced with the sorted copy.
     */
    private void handleSortingChanged() {
        JTreeModelNode<WikiIndexDataNode> root = tableModel.getRootNode();
        List<JTreeModelNode<WikiIndexDataNode>> children = new ArrayList<JTreeModelNode<WikiIndexDataNode>>();
        children.addAll(root.getChildren());
        tableModel.loadNodesData(children, null);
        List<JTreeModelNode<WikiIndexDataNode>> sortedNodes = sort(children);
        if (sortedNodes != null) {
            root.setChildren(sortedNodes);
        }
    }

    /**
     * Returns the list unchanged when there is no sorting column or the column id is unknown;
     * otherwise it returns a sorted copy. Descending order is done by swapping the two arguments
     * at the start of each comparator. After the swap, a null value on the left side returns -1
     * before the right side is looked at, so in ascending order entries without a value come
     * first.
     */
    private List<JTreeModelNode<WikiIndexDataNode>> sort(List<JTreeModelNode<WikiIndexDataNode>> nodes) {
        List<JSTableColumnModel<WikiIndexDataNode>> sortingColumns = cModel.sortingColumns();
        if (sortingColumns.size() == 0) {
            return nodes;
        }
        JSTableColumnModel<WikiIndexDataNode> col = sortingColumns.get(0);
        final boolean ascending = col.isAscendingSort();
        String colId = col.getId();

        Comparator<JTreeModelNode<WikiIndexDataNode>> comparator = null;
        if (TITLE.equals(colId)) {
            comparator = new Comparator<JTreeModelNode<WikiIndexDataNode>>() {

                public int compare(JTreeModelNode<WikiIndexDataNode> o1, JTreeModelNode<WikiIndexDataNode> o2) {
                    if (!ascending) {
                        JTreeModelNode<WikiIndexDataNode> node = o1;
                        o1 = o2;
                        o2 = node;
                    }
                    // Title and id are compared in lower case, so "alpha" sorts before "Beta".
                    return o1.getData().name.toLowerCase().compareTo(o2.getData().name.toLowerCase());
                }
            };
        } else if (NAME.equals(colId)) {
            comparator = new Comparator<JTreeModelNode<WikiIndexDataNode>>() {

                public int compare(JTreeModelNode<WikiIndexDataNode> o1, JTreeModelNode<WikiIndexDataNode> o2) {
                    if (!ascending) {
                        JTreeModelNode<WikiIndexDataNode> node = o1;
                        o1 = o2;
                        o2 = node;
                    }
                    return o1.getData().id.toLowerCase().compareTo(o2.getData().id.toLowerCase());
                }
            };
        } else if (AUTHOR.equals(colId)) {
            comparator = new Comparator<JTreeModelNode<WikiIndexDataNode>>() {

                public int compare(JTreeModelNode<WikiIndexDataNode> o1, JTreeModelNode<WikiIndexDataNode> o2) {
                    if (!ascending) {
                        JTreeModelNode<WikiIndexDataNode> node = o1;
                        o1 = o2;
                        o2 = node;
                    }
                    // An author with no name counts the same as having no author.
                    if (o1.getData().author == null || o1.getData().author.getName() == null) {
                        return -1;
                    }
                    if (o2.getData().author == null || o2.getData().author.getName() == null) {
                        return 1;
                    }
                    return o1.getData().author.getName().toLowerCase().compareTo(o2.getData().author.getName().toLowerCase());
                }
            };
        } else if (UPDATED.equals(colId)) {
            comparator = new Comparator<JTreeModelNode<WikiIndexDataNode>>() {

                public int compare(JTreeModelNode<WikiIndexDataNode> o1, JTreeModelNode<WikiIndexDataNode> o2) {
                    if (!ascending) {
                        JTreeModelNode<WikiIndexDataNode> node = o1;
                        o1 = o2;
                        o2 = node;
                    }
                    if (o1.getData().updated == null) {
                        return -1;
                    }
                    if (o2.getData().updated == null) {
                        return 1;
                    }
                    return o1.getData().updated.compareTo(o2.getData().updated);
                }
            };
        } else if (UPDATED_BY.equals(colId)) {
            comparator = new Comparator<JTreeModelNode<WikiIndexDataNode>>() {

                public int compare(JTreeModelNode<WikiIndexDataNode> o1, JTreeModelNode<WikiIndexDataNode> o2) {
                    if (!ascending) {
                        JTreeModelNode<WikiIndexDataNode> node = o1;
                        o1 = o2;
                        o2 = node;
                    }
                    if (o1.getData().updatedBy == null) {
                        return -1;
                    }
                    if (o2.getData().updatedBy == null) {
                        return 1;
                    }
                    // Only the updatedBy object is checked for null here; its name is used as it
                    // is.
                    return o1.getData().updatedBy.getName().toLowerCase().compareTo(o2.getData().updatedBy.getName().toLowerCase());
                }
            };
        } else if (CREATED.equals(colId)) {
            comparator = new Comparator<JTreeModelNode<WikiIndexDataNode>>() {

                public int compare(JTreeModelNode<WikiIndexDataNode> o1, JTreeModelNode<WikiIndexDataNode> o2) {
                    if (!ascending) {
                        JTreeModelNode<WikiIndexDataNode> node = o1;
                        o1 = o2;
                        o2 = node;
                    }
                    if (o1.getData().created == null) {
                        return -1;
                    }
                    if (o2.getData().created == null) {
                        return 1;
                    }
                    return o1.getData().created.compareTo(o2.getData().created);
                }
            };
        } else if (SPACE.equals(colId)) {
            comparator = new Comparator<JTreeModelNode<WikiIndexDataNode>>() {

                public int compare(JTreeModelNode<WikiIndexDataNode> o1, JTreeModelNode<WikiIndexDataNode> o2) {
                    if (!ascending) {
                        JTreeModelNode<WikiIndexDataNode> node = o1;
                        o1 = o2;
                        o2 = node;
                    }
                    String space1 = o1.getData().getSpaceTitleOrName();
                    if (space1 == null) {
                        return -1;
                    }
                    String space2 = o2.getData().getSpaceTitleOrName();
                    if (space2 == null) {
                        return 1;
                    }
                    // The space name is compared case-sensitively, unlike title and id.
                    return space1.compareTo(space2);
                }
            };
        } else if (TYPE.equals(colId)) {
            comparator = new Comparator<JTreeModelNode<WikiIndexDataNode>>() {

                public int compare(JTreeModelNode<WikiIndexDataNode> o1, JTreeModelNode<WikiIndexDataNode> o2) {
                    if (!ascending) {
                        JTreeModelNode<WikiIndexDataNode> node = o1;
                        o1 = o2;
                        o2 = node;
                    }
                    if (o1.getData().iconUrl == null) {
                        return -1;
                    }
                    if (o2.getData().iconUrl == null) {
                        return 1;
                    }
                    // The type is sorted by the raw iconUrl string, so entries with the same icon
                    // end up next to each other.
                    return o1.getData().iconUrl.compareTo(o2.getData().iconUrl);
                }
            };
        } else if (REVISION.equals(colId)) {
            comparator = new Comparator<JTreeModelNode<WikiIndexDataNode>>() {

                public int compare(JTreeModelNode<WikiIndexDataNode> o1, JTreeModelNode<WikiIndexDataNode> o2) {
                    if (!ascending) {
                        JTreeModelNode<WikiIndexDataNode> node = o1;
                        o1 = o2;
                        o2 = node;
                    }
                    if (o1.getData().revision == null) {
                        return -1;
                    }
                    if (o2.getData().revision == null) {
                        return 1;
                    }
                    // Revisions are compared as numbers: "9" comes before "10", while a plain
                    // string compare would put "10" first. The revision text must parse as a long.
                    Long r1 = Long.valueOf(o1.getData().revision);
                    Long r2 = Long.valueOf(o2.getData().revision);
                    return r1.compareTo(r2);
                }
            };
        } else {
            return nodes;
        }
        // Sorts a copy, so the list the caller passed in keeps its order. Collections.sort is
        // stable, so equal keys keep their earlier relative order.
        List<JTreeModelNode<WikiIndexDataNode>> result = new ArrayList<JTreeModelNode<WikiIndexDataNode>>(nodes);
        Collections.sort(result, comparator);
        return result;
    }

    /**
     * In a baseline the create button, actions menu and splitter are left out. The remaining
     * buttons are added only when createToolbarButtons made them, always in the order reuse, move,
     * delete, export.
     */
    private void createToolbar() {
        toolbar = new JSToolbar();
        boolean inBaseline = context.getBaseline() != null;
        boolean inProject = context.getScope().getProjectId() != null;
        createToolbarButtons();
        if (!inBaseline) {
            toolbar.addControl(createNewArtifactButton());
            toolbar.addControl(createActionsMenuButton(createActionItems(inProject)));
            toolbar.addControl(new ToolbarSplitter());
        }

        if (reuseDocumentButton != null) {
            toolbar.addControl(reuseDocumentButton);
        }

        if (moveDocumentButton != null) {
            toolbar.addControl(moveDocumentButton);
        }

        if (deleteButton != null) {
            toolbar.addControl(deleteButton);
        }

        if (exportButton != null) {
            toolbar.addControl(exportButton);
        }

        composite.addChild(toolbar, new BorderLayout.Data("top"));
    }

    /**
     * The button fields are reset to null first, so a rebuild without a project or module support
     * drops buttons created by an earlier load. Example: in a global, non-baseline scope, only the
     * delete button is created. In a project with modules inside a baseline, reuse and export are
     * created, but not move or delete.
     */
    private void createToolbarButtons() {
        reuseDocumentButton = null;
        moveDocumentButton = null;
        deleteButton = null;
        exportButton = null;

        InitData data = Workbench.getInstance().getInitData();

        boolean inProject = context.getScope().getProjectId() != null;
        boolean inBaseline = context.getBaseline() != null;

        if (inProject && data.canUseModules) {
            reuseDocumentButton = createReuseDocumentButton();
            if (!inBaseline) {
                moveDocumentButton = createMoveDocumentButton();
            }
        }

        if (!inBaseline) {
            deleteButton = createDeleteButton();
        }

        if (inProject && data.canUseModules) {
            exportButton = new ExportButton(context.getScope().getProjectId(), spaceId, tableModel, cannotUseReqIfExportReason);
        }
    }

    /**
     * Change space title is offered only inside a project and when the server allowed it. Delete
     * space needs only canDeleteSpace.
     */
    @NotNull
    private List<IContextMenuItem> createActionItems(boolean inProject) {
        ArrayList<IContextMenuItem> menuItems = new ArrayList<IContextMenuItem>();

        if (inProject) {
            if (canChangeSpaceTitle) {
                menuItems.add(createChangeSpaceTitleMenuItem());
            }
        }

        if (canDeleteSpace) {
            menuItems.add(createDeleteSpaceMenuItem());
        }

        return menuItems;
    }

    @NotNull
    private ContextMenuItem createChangeSpaceTitleMenuItem() {
        return new ContextMenuItem(Localization.getString("wiki.toolbar.menuItem.changeSpaceTitle"), "/cydevia/wiki/skins/sidecar/textfield_rename.png", Localization.getString("wiki.indexPage.index.changeSpaceTitle.tooltip"), new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node source) {
                Workbench.changeWikiTitle(spaceId, "Home", "false");

            }
        });
    }

    @NotNull
    private static ToolbarPopupButton createActionsMenuButton(@NotNull List<IContextMenuItem> actionItems) {
        boolean disabled = false;
        if (actionItems.isEmpty()) {
            disabled = true;
        }
        return new ToolbarPopupButton(null, "/cydevia/ria/images/actions/actions.png", Localization.getString("definition.actions"), actionItems, null, null, disabled);
    }

    @NotNull
    private ToolbarButton createNewArtifactButton() {
        // Reads newArtifactDialogConfiguration, so loadData has to set it before createContent.
        // The button is disabled when that configuration says the dialog should not be shown.
        return new ToolbarButton(null, "/cydevia/ria/images/actions/create_artifact.png",
                ClientUiContext.getInstance().localization().getString("wiki.toolbar.menuItem.createNew.tooltip"), new IJSEventHandler() {

                    @Override
                    public void handleEvent(Event event, Node source) {
                            new NewArtifactDialog(UiContextFactory.getInstance(), newArtifactDialogConfiguration).show();
                    }
                }, !newArtifactDialogConfiguration.shouldBeShown());
    }

    @NotNull
    private ToolbarButton createReuseDocumentButton() {
        // This button and the move and delete buttons start disabled and only become enabled
        // through selectionChanged.
        return new ToolbarButton(Localization.getString("dialog.reuseDocuments.reuseDocuments"), "/cydevia/ria/images/actions/duplicate_module.gif", null, new IJSEventHandler() {

            public void handleEvent(Event event, Node source) {
                reuseModules();
            }

        }, true);
    }

    @NotNull
    private ToolbarButton createMoveDocumentButton() {
        return new ToolbarButton(Localization.getString("dialog.renamedocument.moveRenameDocument"), "/cydevia/ria/images/actions/move.gif", null, new IJSEventHandler() {

            public void handleEvent(Event event, Node source) {
                renameDocument();
            }

        }, true);
    }

    @NotNull
    private ToolbarButton createDeleteButton() {
        return new ToolbarButton(Localization.getString("dialog.delete.delete"), "/cydevia/ria/images/actions/delete.gif", null, new IJSEventHandler() {

            public void handleEvent(Event event, Node source) {
                delete();
            }

        }, true);
    }

    /**
     * The entries are deleted only after the user accepts the confirm dialog; if the user cancels,
     * nothing happens.
     */
    private void showConfirmDialogForDelete(@NotNull String message, @NotNull final ProgressWindow progressWindow, @NotNull final ArrayList<WikiIndexDataNode> toDelete) {
        ConfirmDialog.confirm(Localization.getString("dialog.delete.deleteModule"), message, Localization.getString("form.button.delete.label"), "deleteModuleDialog", new IJSCallback() {

            public void callBack() {
                deleteModule(progressWindow, toDelete);
            }

        });
    }

    @NotNull
    private ContextMenuItem createDeleteSpaceMenuItem() {
        return new ContextMenuItem(Localization.getString("dialog.delete.deleteSpace"), "/cydevia/ria/images/actions/delete.gif", null, new IJSEventHandler() {

            public void handleEvent(Event event, Node source) {
                deleteSpace();
            }
        });
    }

    /**
     * Gathers every row of the current space, not just the selected ones, and records whether any
     * row has derived documents or is a module. Local values are read by the RPC callback, so the
     * one-element array is needed for a value that is built up in the loop. The server permission
     * check runs only when modules are present.
     */
    protected void deleteSpace() {
        final ProgressWindow progressWindow = new ProgressWindow();
        registerChild(progressWindow);

        final boolean[] hasDerived = new boolean[1];

        final ArrayList<WikiIndexDataNode> toDelete = new ArrayList<WikiIndexDataNode>();
        List<JTreeModelNode<WikiIndexDataNode>> allNodes = tableModel.getRootNode().getChildren();

        boolean containsModules = false;
        for (JTreeModelNode<WikiIndexDataNode> node : allNodes) {
            WikiIndexDataNode data = node.getData();
            if (data != null) {
                hasDerived[0] |= data.hasDerived;
                containsModules |= data.isModule;
            }
            // Added even when the data is null, unlike in delete(), so the list matches the row
            // count.
            toDelete.add(data);
        }

        if (containsModules) {
            // The result lists the derived documents the user may not modify. If it is empty the
            // flow continues; otherwise those names are shown and nothing is deleted.
            hasModifyPermissionForDerivedModules(context.getScope(), toDelete, new RPCRegisteredCallback<ArrayList<String>>() {

                @Override
                public void callback(ArrayList<String> result) {
                    if (result.isEmpty()) {
                        deleteSpace2(progressWindow, hasDerived[0]);
                    } else {
                        alertUnmodifiableDerivedModules(result);
                    }
                }
            });
        } else {
            deleteSpace2(progressWindow, hasDerived[0]);
        }
    }

    /**
     * Uses a browser-style confirm, with the derived-documents note placed first when it applies.
     * After the server deletes the space, the page moves to the home page of the "_default" space,
     * in the project when there is one and otherwise in the global wiki, and then refreshes the
     * navigator.
     */
    private void deleteSpace2(final ProgressWindow progressWindow, boolean hasDerived) {

        String confirm = Localization.getString("dialog.delete.confirmDeleteSpace");

        if (hasDerived) {
            confirm = Localization.getString("form.documentsAndWiki.message.derivedDocumentsNote") + "\n\n" + confirm;

        }

        if (JSSharedUtil.confirm(confirm, true)) {
            progressWindow.startProgress();
            service.deleteSpace(context.getScope().getProjectId(), spaceId, new RPCRegisteredCallback<Boolean>() {

                public void callback(Boolean result) {
                    progressWindow.stopProgress(Localization.getString("dialog.delete.spaceDeleted"));
                    String hash = "";
                    if (context.getScope().getProjectId() != null) {
                        hash = PortalService.getPortal().createProjectWikiUrlHash(context.getScope().getProjectId(), "_default", "home", null, null);
                    } else {
                        hash = PortalService.getPortal().createGlobalWikiUrlHash(null, "_default", "home", null, null);
                    }
                    NavigationControler.getInstance().navigate(hash);

                    Navigator.getInstance().refresh();
                }
            });
        }
    }

    /**
     * Collects the data of the selected rows and a comma-joined list of their names for the
     * message. With rows named A and B, the list reads "A, B", using the localized separator. If
     * nothing with data is selected, an alert is shown and the method returns before any server
     * call.
     */
    protected void delete() {
        final ProgressWindow progressWindow = new ProgressWindow();
        registerChild(progressWindow);

        Set<JTreeModelNode<WikiIndexDataNode>> selected = tableModel.getSelectedNodes();
        final ArrayList<WikiIndexDataNode> toDelete = new ArrayList<WikiIndexDataNode>();
        final String[] toDeleteString = new String[1];

        final boolean[] hasDerived = new boolean[1];

        boolean containsModules = false;
        for (JTreeModelNode<WikiIndexDataNode> node : selected) {
            WikiIndexDataNode data = node.getData();
            if (data != null) {
                toDelete.add(data);
                if (toDeleteString[0] == null) {
                    toDeleteString[0] = data.name;
                } else {
                    toDeleteString[0] = toDeleteString[0] + Localization.getString("definition.commaSpace") + data.name;
                }
                hasDerived[0] |= data.hasDerived;
                containsModules |= data.isModule;
            }
        }

        if (toDelete.size() == 0) {
            JSSharedUtil.alert(Localization.getString("form.documentsAndWiki.message.pleaseSelectToDelete"));
            return;
        }

        if (containsModules) {
            hasModifyPermissionForDerivedModules(context.getScope(), toDelete, new RPCRegisteredCallback<ArrayList<String>>() {

                @Override
                public void callback(ArrayList<String> result) {
                    if (result.isEmpty()) {
                        delete2(progressWindow, toDelete, hasDerived[0], toDeleteString[0], true);
                    } else {
                        alertUnmodifiableDerivedModules(result);
                    }
                }
            });
        } else {
            delete2(progressWindow, toDelete, hasDerived[0], toDeleteString[0], false);
        }
    }

    /**
     * Builds the confirmation message in layers. The base text names the items, with a variant for
     * modules that mentions work items. The derived-documents note goes in front of it, and the
     * space-home warning goes in front of that. So when both apply, the home warning is read
     * first, then the derived note, then the base text.
     */
    private void delete2(@NotNull final ProgressWindow progressWindow, @NotNull final ArrayList<WikiIndexDataNode> toDelete, boolean hasDerived, @NotNull final String toDeleteString,
            boolean containsModules) {

        boolean hasHomePage = false;

        for (WikiIndexDataNode wikiIndexDataNode : toDelete) {
            if (isWikiHome(wikiIndexDataNode)) {
                hasHomePage = true;
                break;
            }
        }

        String confirmMessage;
        if (containsModules) {
            confirmMessage = Localization.getString("dialog.delete.confirmDeleteWithWorkItems", toDeleteString);
        } else {
            confirmMessage = Localization.getString("dialog.delete.confirmDelete", toDeleteString);
        }

        if (hasDerived) {
            confirmMessage = Localization.getString("form.documentsAndWiki.message.derivedDocumentsNote") + "\n\n" + confirmMessage;

        }

        if (hasHomePage) {
            confirmMessage = Localization.getString("dialog.delete.confirmDeleteSpaceHome") + "\n\n" + confirmMessage;

        }

        showConfirmDialogForDelete(confirmMessage, progressWindow, toDelete);

    }

    /**
     * After the server deletes the entries, the table is reloaded, the progress window shows the
     * server's message, and the navigator is refreshed. Once the wiki page list is refreshed, the
     * browser goes to the index of the first deleted entry's space. For example, a url hash
     * "a/b/Page" becomes "a/b/_index".
     */
    private void deleteModule(@NotNull final ProgressWindow progressWindow, @NotNull final ArrayList<WikiIndexDataNode> toDelete) {
        progressWindow.startProgress();
        if (toDelete.size() > 0) {
            service.deleteWikiIndexData(toDelete, new RPCExtendedCallback<String>() {

                public void callback(String result) {
                    table.startProgress();
                    loadData(context, spaceId);
                    progressWindow.stopProgress(result);
                    Navigator.getInstance().refresh();
                    Navigator.getInstance().refreshWikiPages(new RPCCallback<Boolean>() {

                        public void callback(Boolean result) {
                            String oldUrlHash = toDelete.get(0).urlHash;
                            String spaceUrl = oldUrlHash.substring(0, oldUrlHash.lastIndexOf('/'));
                            spaceUrl = spaceUrl + "/_index";
                            NavigationControler.getInstance().navigate(spaceUrl);
                        }
                    });
                }
            });
        }
    }

    /**
     * Any earlier new-page dialog is unregistered before the available spaces are fetched; the new
     * dialog is created only when they arrive.
     */
    protected void showAddPageDialog() {
        if (newPage != null) {
            unRegisterChild(newPage);
        }
        service.getAvailableSpaces(context.getScope(), new RPCRegisteredCallback<ArrayList<SharedModelEntityItem<SpaceReference>>>() {

            public void callback(ArrayList<SharedModelEntityItem<SpaceReference>> spaces) {
                spacesLoaded(spaces);
            }
        });
    }

    /**
     * The dialog gets the project id, the current space and the space list from the server, and is
     * registered so that it is released along with this page.
     */
    private void spacesLoaded(ArrayList<SharedModelEntityItem<SpaceReference>> spaces) {
        newPage = new Dialog<NewWikiDialogPage>(new NewWikiDialogPage(context.getScope().getProjectId(), spaceId, null, spaces), Localization.getString("form.documentsAndWiki.button.newPage"),
                true);
        registerChild(newPage);
        newPage.show();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        container.render(builder);
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> extendedParameters) {
    }

    /**
     * The space id comes from the current page's path rather than from pageId or parameters. Any
     * id the helper treats as the default space becomes "_default", which is the id the server
     * calls and the url hashes below use.
     */
    @Override
    public void setParameters(PortalSiteContext context, String pageId, Map<String, String> parameters) {
        this.context = context;
        IPage page = NavigationControler.getInstance().getCurrentPage();
        String parentPath = page.getFullPath();
        spaceId = WikiNavigationHelper.getSpaceIdFromPagePath(parentPath);
        spaceId = WikiNavigationHelper.isDefaultSpace(spaceId) ? "_default" : spaceId;
        loadData(context, spaceId);
    }

    /**
     * The callback returns early if this page is no longer registered with its parents, so a late
     * reply does not rebuild a page that has already closed. Otherwise it copies the flags,
     * rebuilds the layout, fills the rows, starts the table's dynamic data loading and updates the
     * count.
     */
    private void loadData(PortalSiteContext scope, String spaceId) {
        service.loadWikiIndexData(scope, spaceId, new RPCWidgetCallback<WikiIndexData>(null, container, false) {

            public void callback(WikiIndexData result) {

                if (!isRegisteredWithParents()) {
                    return;
                }

                canChangeSpaceTitle = result.canChangeSpaceTitle;
                canReadDocuments = result.canReadDocuments;
                canDeleteSpace = result.canDeleteSpace;
                cannotUseReqIfExportReason = result.cannotUseReqIfExportReason;
                cannotUseReqIfImportReason = result.cannotUseReqIfImportReason;
                newArtifactDialogConfiguration = result.newArtifactDialogConfiguration;

                createContent();
                tableModel.getRootNode().setChildren(createChildNodes(result.nodes));
                table.dynamiclyLoadData();
                updateCountRow(result.nodes.size());
            }
        });
    }

    /**
     * The count is shown in bold before a localized label: 0 and any number above 1 use the plural
     * key, and only 1 uses the singular key. For example, 5 becomes "<b>5</b>" followed by the
     * plural text.
     */
    protected void updateCountRow(int size) {
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendHTML("<div style='padding-bottom:4px;padding-left:4px;'>");

        if (size == 0) {
            builder.appendHTML("<b>0</b> " + Localization.getString("wiki.indexPage.itemsFound"));
        } else {
            if (size == 1) {
                builder.appendHTML("<b>1</b> " + Localization.getString("wiki.indexPage.itemFound"));
            } else {
                builder.appendHTML("<b>" + size + "</b> " + Localization.getString("wiki.indexPage.itemsFound"));
            }
        }

        builder.appendElementEnd("div");
        countRow.setText(builder.toString());
    }

    /**
     * Sends only the selected modules and skips pages. Each entry carries the current baseline as
     * its revision, or null outside a baseline, so reuse takes the version being viewed.
     */
    private void reuseModules() {
        List<ReuseModuleDetails> modules = new ArrayList<ReuseModuleDetails>();
        Set<JTreeModelNode<WikiIndexDataNode>> selectedNodes = tableModel.getSelectedNodes();
        for (JTreeModelNode<WikiIndexDataNode> node : selectedNodes) {
            WikiIndexDataNode data = node.getData();
            if (data != null && data.isModule) {
                ReuseModuleDetails details = new ReuseModuleDetails(context.getScope().getProjectId(), data.id, spaceId);
                details.moduleTitleOrName = data.name;
                details.moduleSpaceTitleOrName = data.getSpaceTitleOrName();
                PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
                String baseline = currentContext != null ? currentContext.getBaseline() : null;
                details.revision = baseline;
                modules.add(details);
            }
        }

        Workbench.getInstance().reuseModules(modules, true);
    }

    /**
     * Works only when exactly one row is selected. The server check uses that entry's own scope.
     * The move dialog is opened only when no derived document blocks the move, and it gets
     * "_index" as its last argument.
     */
    private void renameDocument() {
        Set<JTreeModelNode<WikiIndexDataNode>> selectedNodes = tableModel.getSelectedNodes();
        if (selectedNodes.size() != 1) {
            return;
        }
        if (renameDocumentDialog != null) {
            unRegisterChild(renameDocumentDialog);
        }
        final JTreeModelNode<WikiIndexDataNode> next = selectedNodes.iterator().next();
        final WikiIndexDataNode node = next.getData();
        final ArrayList<WikiIndexDataNode> sourceModules = new ArrayList<WikiIndexDataNode>();
        sourceModules.add(node);
        hasModifyPermissionForDerivedModules(node.scope, sourceModules, new RPCRegisteredCallback<ArrayList<String>>() {

            @Override
            public void callback(ArrayList<String> result) {
                if (result.isEmpty()) {
                    renameDocumentDialog = new MoveDocumentDialog(node.scope, node.space, node.id, "_index");
                    registerChild(renameDocumentDialog);
                    renameDocumentDialog.show();
                } else {
                    alertUnmodifiableDerivedModules(result);
                }
            }
        });

    }

    /**
     * Public and static so other pages can show the same message. The names are joined with the
     * localized separator into one alert.
     */
    public static void alertUnmodifiableDerivedModules(ArrayList<String> modules) {
        StringBuilder sb = new StringBuilder();
        for (String s : modules) {
            if (sb.length() > 0) {
                sb.append(Localization.getString("definition.commaSpace"));
            }
            sb.append(s);
        }
        JSSharedUtil.alert(Localization.getString("form.documentsAndWiki.message.unmodifiableDerivedDocumentsNote", sb.toString()));
    }

    /**
     * Lets code without an instance of this page use the shared service for the derived-documents
     * check. The callback receives the names of the documents that cannot be modified.
     */
    public static void hasModifyPermissionForDerivedModules(IScope scope, ArrayList<WikiIndexDataNode> sourceModules, RPCRegisteredCallback<ArrayList<String>> callBack) {
        service.hasModifyPermissionForDerivedModules(scope, sourceModules, callBack);
    }

    /**
     * Each node is labelled with the entry id and stored in tableData under that id, which is how
     * the data loader finds it later. If two entries share an id, the later one replaces the
     * earlier in the map, and both rows show it.
     */
    protected List<JTreeModelNode<WikiIndexDataNode>> createChildNodes(ArrayList<WikiIndexDataNode> nodes) {
        ArrayList<JTreeModelNode<WikiIndexDataNode>> result = new ArrayList<JTreeModelNode<WikiIndexDataNode>>();
        for (WikiIndexDataNode node : nodes) {
            JTreeModelNode<WikiIndexDataNode> data = new JTreeModelNode<WikiIndexDataNode>(node.id, true, true, null);
            data.setModel(tableModel);
            tableData.put(node.id, node);
            result.add(data);
        }
        return result;
    }

    /**
     * Swaps the large generic documents-and-wiki icon for the small page icon. Any other URL is
     * returned as it is. Only the rendered cells use this; sorting by type uses the raw iconUrl.
     */
    private String getWikiIcon(WikiIndexDataNode data) {
        String iconUrl = data.iconUrl;
        if ("/cydevia/ria/images/details/documentsWiki.png".equals(iconUrl)) {
            iconUrl = "/cydevia/ria/images/details/wiki_page_small.png";
        }
        return iconUrl;
    }

    public String getShortcutIcon() {
        return "/cydevia/ria/images/topicIcons/index.png";
    }
}
