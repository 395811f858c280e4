/*
 * Renders a traceability matrix in the browser. Row and column objects come from two queries
 * loaded through an RPC service, and each cell shows the link and suspect state between its row
 * object and its column object. A data map keyed by URI holds the loaded objects, and two tree
 * models, one for rows and one for columns, refer to those same objects. In editing mode a click
 * on a cell toggles a link or a suspect flag, or opens a details dialog, according to the toolbar.
 * The edits stay on the objects until save sends clones of them, or until revert undoes them. In
 * variant mode there is no toolbar and no comment panel, rows form a tree built from feature-model
 * links, and cells show include or exclude icons. Call setScope, setListener and
 * setSelectionCallback before update, because loading, status reporting and header clicks read
 * those fields.
 */
package com.cydevia.alm.tracker.web.js.internal.matrix;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.UniversalService;
import com.cydevia.alm.shared.UniversalServiceAsync;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantConstants;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.matrix.IJSTrMatrixModelObject;
import com.cydevia.alm.tracker.web.internal.shared.matrix.JSMatrixRevision;
import com.cydevia.alm.tracker.web.internal.shared.matrix.JSTrMatrixWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixData;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.alm.tracker.web.js.internal.forms.ExportDialog;
import com.cydevia.alm.tracker.web.js.internal.querypanel.IActionExecuter;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.TrMatrixDataService;
import com.cydevia.alm.ui.client.tracker.TrMatrixDataServiceAsync;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.alm.ui.shared.HTMLValue;
import com.cydevia.java2js.js.client.widgets.JSPanel;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.AbstractActionDelegate;
import com.cydevia.portal.js.viewers.ITableAndQP;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.IEditorWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JTextArea;
import com.cydevia.reina.web.js.widgets.matrix.JSMatrix;
import com.cydevia.reina.web.js.widgets.matrix.JSMatrixRowColModel;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.IJSRenderer;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A composite widget that implements IEditorWidget, so its host can ask about unsaved changes, and
 * IActionExecuter, of which only print and export are supported. Its mutable state is spread
 * across the toolbar, the current mode, the direction, the role and the data map, and the click,
 * role, revert and save handlers all read and change that state.
 */
public class TrMatrix extends HTMLJsContainerWidget implements IEditorWidget, IActionExecuter {
    private static CssBundle CSSB;
    /**
     * Cell arrow backgrounds, indexed as [column-to-row link state][row-to-column link state] in
     * renderCellContent2, so both states must stay within 0 to 3. The null entry at [0][0] means
     * the cell gets no arrow background and therefore no suspect marker either.
     */
    private static String[][] arrowImages =
            new String[][] {{ null, "/cydevia/ria/images/tr_matrix/arrow_0_1.gif", "/cydevia/ria/images/tr_matrix/arrow_0_2.gif",
                                    "/cydevia/ria/images/tr_matrix/arrow_0_3.gif"}, //
                                    {"/cydevia/ria/images/tr_matrix/arrow_1_0.gif", "/cydevia/ria/images/tr_matrix/arrow_1_1.gif",
                                            "/cydevia/ria/images/tr_matrix/arrow_1_2.gif", "/cydevia/ria/images/tr_matrix/arrow_1_3.gif"}, //
                                    {"/cydevia/ria/images/tr_matrix/arrow_2_0.gif", "/cydevia/ria/images/tr_matrix/arrow_2_1.gif",
                                            "/cydevia/ria/images/tr_matrix/arrow_2_2.gif", "/cydevia/ria/images/tr_matrix/arrow_2_3.gif"}, //
                                    {"/cydevia/ria/images/tr_matrix/arrow_3_0.gif", "/cydevia/ria/images/tr_matrix/arrow_3_1.gif",
                                            "/cydevia/ria/images/tr_matrix/arrow_3_2.gif", "/cydevia/ria/images/tr_matrix/arrow_3_3.gif"}};
    /**
     * The tick and cross images replace the arrow in variant mode: the tick when the column item
     * has an "included" feature link to the row, and the cross when it has an "excluded" one.
     */
    private static String includesImg = "/cydevia/ria/images/actions/tick.png";
    private static String excludesImg = "/cydevia/ria/images/actions/cross.png";
    /**
     * Suspect marker HTML, indexed as [row-to-column suspect state][column-to-row suspect state].
     * Each entry calls css() while the class is being initialised, so loading this class also
     * creates and injects the stylesheet. A null entry draws no marker.
     */
    private static String[][] suspectImages = new String[][] {{ null,
            "<img class=\"" + TrMatrix.css().SuspectImg() + "\" src=\"/cydevia/ria/images/tr_matrix/suspect_0_1.gif\"/>",
            "<img class=\"" + TrMatrix.css().SuspectImg() + "\" src=\"/cydevia/ria/images/tr_matrix/suspect_0_1.gif\"/>", null},
            {"<img class=\"" + TrMatrix.css().SuspectImg() + "\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_0.gif\"/>",
                    "<img class=\"" + TrMatrix.css().SuspectImg() + "\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_1.gif\"/>",
                    "<img class=\"" + TrMatrix.css().SuspectImg() + "\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_1.gif\"/>",
                    "<img class=\"" + TrMatrix.css().SuspectImg() + "\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_0.gif\"/>"},
            {"<img class=\"" + TrMatrix.css().SuspectImg() + "\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_0.gif\"/>",
                    "<img class=\"" + TrMatrix.css().SuspectImg() + "\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_1.gif\"/>",
                    "<img class=\"" + TrMatrix.css().SuspectImg() + "\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_1.gif\"/>",
                    "<img class=\"" + TrMatrix.css().SuspectImg() + "\" src=\"/cydevia/ria/images/tr_matrix/suspect_1_0.gif\"/>"},
            {null, "<img class=\"" + TrMatrix.css().SuspectImg() + "\" src=\"/cydevia/ria/images/tr_matrix/suspect_0_1.gif\"/>",
                    "<img class=\"" + TrMatrix.css().SuspectImg() + "\" src=\"/cydevia/ria/images/tr_matrix/suspect_0_1.gif\"/>",
                    null}};
    /**
     * Backgrounds for diagonal cells, where the row and column objects share a URI. The array is
     * indexed by the object's link state to itself, and only states 1 and 3 have an image.
     */
    private static String[] cycleArrowImages = new String[] {null, "/cydevia/ria/images/tr_matrix/cycle_arrow_1.gif", null,
            "/cydevia/ria/images/tr_matrix/cycle_arrow_3.gif"};
    /**
     * Click modes read by cellClicked2. Only MODE_INFO is tested by name; any other value is
     * handled as a link toggle when it equals MODE_TOGGLE_LINK and as a suspect toggle otherwise.
     */
    private static final int MODE_INFO = 0;
    private static final int MODE_TOGGLE_LINK = 1;
    private static final int MODE_TOGGLE_SUSPECT = 2;

    /**
     * Creates the resource bundle with GWT.create on the first call and injects its stylesheet
     * once. Later calls return the cached CSS, so the static image strings and every renderer
     * share one injected stylesheet.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }

        return CSSB.css();
    }

    private HTMLComposite composite;
    private JSMatrix<IJSTrMatrixModelObject, IJSTrMatrixModelObject> matrix;
    /**
     * The matrix model that pairs the row tree with the column tree. It is the anonymous subclass
     * built in the constructor, and both fireCellChanged and the tree visitors in this class go
     * through it.
     */
    JSMatrixRowColModel<IJSTrMatrixModelObject, IJSTrMatrixModelObject> model;
    private JSToolbar toolbar;
    ToolbarButton modeInfoButton;
    ToolbarButton modeToggleLinkButton;
    ToolbarButton modeToggleSuspectButton;
    ToolbarButton directionRowColButton;
    ToolbarButton directionColRowButton;
    private JComboBox<JSLinkRoleOpt> roleCombo;
    private ToolbarButton saveButton;
    private ToolbarButton revertButton;
    private ToolbarButton refreshButton;
    private Set<JSLinkRoleOpt> roles;
    /**
     * Starts in link-toggle mode to match the pressed state that createToolbar sets on the link
     * button. updateToolbar forces this same mode again after each load.
     */
    int currentMode = MODE_TOGGLE_LINK;
    /**
     * True means the row object is the source passed to toggleLink or toggleSuspect, and false
     * makes the column object the source.
     */
    boolean currentDirectionRowCol = true;
    /**
     * The role used for every state lookup and toggle. It is read back from the combo's selection,
     * and the all-roles item passes null in the slot where the other items pass their role.
     */
    private JSLinkRoleOpt currentRole;
    /**
     * Loaded objects keyed by URI. dataLoaded fills it, updateAfterSave overwrites entries with
     * the objects the server returns, and createTrees looks up every URI in rowUris and columnUris
     * here, so each listed URI must have an entry.
     */
    private Map<String, IJSTrMatrixModelObject> data;
    private List<String> rowUris;
    private List<String> columnUris;
    /**
     * The details dialog from the most recent info click. It is unregistered and replaced on each
     * such click and closed after a save; updateDialogCellHTML writes to it.
     */
    private TrMatrixDetailsDialog dialog;
    private JSUIOQueryTable.Listener listener;
    private ITableAndQP.ISelectionCallback selectionCallback;
    private IScope scope;
    /**
     * Created on the first save and reused after that, so it stays registered as a child for the
     * widget's lifetime.
     */
    private ProgressWindow progressWindow;
    /**
     * The RPC-aware container passed to every RPCWidgetCallback used for loading matrix data and
     * link roles.
     */
    private IRPCAwareWidget rpcWidget = new HTMLRPCAwareContainer();
    private TrMatrixActionDelegate actionDelegate = new TrMatrixActionDelegate();
    private TrMatrixDataServiceAsync service = (TrMatrixDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(TrMatrixDataService.class));
    @NotNull
    private UniversalServiceAsync universalService = (UniversalServiceAsync) CydeviaRPCRB.setTo(GWT.create(UniversalService.class));
    private JTextArea commentEditor;
    private Map<String, String> repositories; //repositories for revisions
    /**
     * Fixed at construction. It decides whether the toolbar, the comment panel, editing on click,
     * save-button updates and the role loading exist, and whether rows are flat or tree-shaped.
     */
    private final boolean isForVariants;

    /**
     * Builds the row and column trees, each with a root node that has no data, then wraps them in
     * the rendering model. It also registers the listener, creates the matrix widget and, outside
     * variant mode, the toolbar, and finally lays everything out in a border-layout composite.
     */
    public TrMatrix(boolean isForVariants) {
        this.isForVariants = isForVariants;

        JTreeModelNode<IJSTrMatrixModelObject> rowRoot = new JTreeModelNode<IJSTrMatrixModelObject>("", "", "", true,
                null, true, null, null);
        JTreeModel<IJSTrMatrixModelObject> rowModel = new JTreeModel<IJSTrMatrixModelObject>(rowRoot);
        JTreeModelNode<IJSTrMatrixModelObject> colRoot = new JTreeModelNode<IJSTrMatrixModelObject>("", "", "", true,
                null, true, null, null);
        JTreeModel<IJSTrMatrixModelObject> colModel = new JTreeModel<IJSTrMatrixModelObject>(colRoot);

        // Cell rendering is delegated to renderCellContent2, so the matrix and the details dialog
        // draw a cell from the same code.
        model = new JSMatrixRowColModel<IJSTrMatrixModelObject, IJSTrMatrixModelObject>(rowModel, colModel) {
            @Override
            public void renderCellContent(IHTMLJsBuilder builder, JTreeModelNode<IJSTrMatrixModelObject> rowNode,
                    JTreeModelNode<IJSTrMatrixModelObject> columnNode) {
                renderCellContent2(builder, rowNode.getData(), columnNode.getData());
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder, JTreeModelNode<IJSTrMatrixModelObject> columnNode) {
                // The root node carries no data, so a null check keeps header rendering from
                // failing on it. Column labels are drawn vertically, and the MSIE flag is passed
                // on to the renderer.
                IJSTrMatrixModelObject data = columnNode.getData();
                if (data != null) {
                    data.renderVertical(builder, JSUtil.isMSIE);
                }
            }

            @Override
            public void renderRowHeader(IHTMLJsBuilder builder, JTreeModelNode<IJSTrMatrixModelObject> rowNode) {
                // Headers rendered without an explicit level are treated as top-level, with no
                // indentation.
                renderRowHeader(builder, rowNode, 0);
            }

            @Override
            public void renderRowHeader(@NotNull IHTMLJsBuilder builder,
                    @NotNull JTreeModelNode<IJSTrMatrixModelObject> rowNode, int level) {
                // Work items get one blank spacer image per tree level, an optional variation-type
                // icon in variant mode, and an id/title/icon label without a link. Any other
                // object, such as a revision, uses its own render method.
                if (rowNode.getData() != null) {
                    if (rowNode.getData() instanceof JSWorkItem) {
                        JSWorkItem wi = (JSWorkItem) rowNode.getData();
                        for (int i = 0; i < level; i++) {
                            builder.appendImage("/cydevia/ria/images/blank.gif", TrMatrix.css().TreeExpand(), null, null);
                        }
                        if (isForVariants) {
                            renderFeatureTypeIcon(builder, wi);
                        }

                        wi.idTitleIconRenderer(builder).withLink(false).noWrap(true).render();
                    } else {
                        rowNode.getData().render(builder, false, true);
                    }
                }
            }

            // Adds an icon only for items whose "type" option id equals the FEATURE constant. An
            // enum value supplies its icon URL and label directly. An HTMLValue has its markup cut
            // from the first "<img" up to and including the first "/>"; the +2 keeps both closing
            // characters. The cut is made only when "<img" is found at an index above zero and
            // "/>" comes after it.
            private void renderFeatureTypeIcon(@NotNull IHTMLJsBuilder builder, @NotNull JSWorkItem workItem) {
                JSTypeOption option = (JSTypeOption) workItem.getValue("type");
                if (VariantConstants.FEATURE.equals(option.id)) {
                    Object obj = workItem.getValue(VariantConstants.VARIATION_TYPE);
                    if (obj != null) {
                        if (obj instanceof JSEnumOption) {
                            JSEnumOption opt = (JSEnumOption) obj;
                            builder.appendImage(opt.iconURL, "cydevia-variants-variationTypeIcon", null, opt.getLabel());
                        } else if (obj instanceof HTMLValue) {
                            HTMLValue val = (HTMLValue) obj;
                            String html = val.getHtml();
                            int imgStart = html.indexOf("<img");
                            int imgEnd = html.indexOf("/>");
                            if (imgStart > 0 && imgEnd > imgStart) {
                                HTMLValue htmlValue = new HTMLValue(html.substring(imgStart, imgEnd + 2));
                                htmlValue.renderShort(builder, false);
                            }
                        }
                    }
                }
            }
        };
        // Cell changes and cell clicks are ignored in variant mode, where no save buttons exist
        // and editing is off. Header clicks are forwarded in both modes.
        model.addListener(new JSMatrixRowColModel.IListener<IJSTrMatrixModelObject, IJSTrMatrixModelObject>() {
            @Override
            public void cellChanged(JTreeModelNode<IJSTrMatrixModelObject> row, JTreeModelNode<IJSTrMatrixModelObject> col) {
                if (!isForVariants) {
                    updateSaveButtons();
                }
            }

            @Override
            public void cellClicked(JTreeModelNode<IJSTrMatrixModelObject> row, JTreeModelNode<IJSTrMatrixModelObject> col) {
                if (!isForVariants) {
                    cellClicked2(row.getData(), col.getData());
                }
            }

            @Override
            public void headerColClicked(JTreeModelNode<IJSTrMatrixModelObject> node) {
                headerClicked2(node);
            }

            @Override
            public void headerRowClicked(JTreeModelNode<IJSTrMatrixModelObject> node) {
                headerClicked2(node);
            }
        });

        // The variant flag is passed to the matrix widget, and variant mode widens the row headers
        // to 200 so the indented tree labels fit.
        matrix = new JSMatrix<IJSTrMatrixModelObject, IJSTrMatrixModelObject>(model, null, isForVariants);
        if (isForVariants) {
            matrix.setRowHeadersWidth(200);
        }

        if (!isForVariants) {
            createToolbar();
        }

        // The composite is the only child registered for layout. render and getJDOM both delegate
        // to it, and the toolbar, matrix and optional comment panel sit in its top, middle and
        // bottom regions.
        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, "table-layout:fixed"));
        registerChild(composite);

        composite.addChild(toolbar, new BorderLayout.Data("top"));
        composite.addChild(matrix, new BorderLayout.Data("middle"));

        // Created in both modes because handleSave reads it, but it is shown inside a panel only
        // outside variant mode.
        commentEditor = new JTextArea("", null, 30, 5, css().CommentEditor());

        if (!isForVariants) {
            JSPanel panel = new JSPanel(Localization.getString("form.matrix.addComments"), commentEditor, false, false,
                    css().CommentArea());
            composite.addChild(panel, new BorderLayout.Data("bottom", null, null));
        }
    }

    /**
     * Print and export are passed to the action delegate, which uses the last loaded queries and
     * the current role.
     */
    @Override
    public void executePrintAction() {
        actionDelegate.print();
    }

    @Override
    public void executeExportAction() {
        actionDelegate.export();
    }

    /**
     * The remaining IActionExecuter actions throw, so callers must not offer them for this widget.
     */
    @Override
    public void executeCustomizeTableAction() {
        throw new UnsupportedOperationException("CustomizeTable action not supported.");
    }

    @Override
    public void executeCancelAction() {
        throw new UnsupportedOperationException("Cancel action not supported.");
    }

    @Override
    public void executeCleanAction() {
        throw new UnsupportedOperationException("Clean action not supported.");
    }

    /**
     * Header rows and columns with no data are ignored. External revisions are handed to the
     * selection callback only when they have a view URL, and they never reach instancesSelected.
     * Every other object is reported as a one-element URI set, so selectionCallback must have been
     * set before any header is clicked.
     */
    private void headerClicked2(JTreeModelNode<IJSTrMatrixModelObject> node) {
        if (node == null || node.getData() == null) {
            return;
        }

        if (node.getData() instanceof JSMatrixRevision) {
            JSMatrixRevision revision = (JSMatrixRevision) node.getData();
            if (revision.isExternal()) {
                if (revision.viewURL != null) {
                    // this is external link -> just open it
                    selectionCallback.displayExternalRevision(revision.viewURL);
                }
                return;
            }
        }

        Set<String> uris = new HashSet<String>();
        uris.add(node.getData().getUri());
        selectionCallback.instancesSelected(uris);
    }

    /**
     * Enables save and revert together whenever any loaded object reports modifications. It is
     * only reached outside variant mode, the only mode in which createToolbar creates these
     * buttons.
     */
    private void updateSaveButtons() {
        boolean modified = isModified();
        saveButton.setEnabled(modified);
        revertButton.setEnabled(modified);
    }

    /**
     * Searches the row tree first and then the column tree for any node whose data reports
     * isModified. The roots have no data and are skipped. One match on either axis makes the
     * matrix count as modified.
     */
    private boolean isModified() {
        JTreeModelNode.ISelector<IJSTrMatrixModelObject> modificationSelector = new JTreeModelNode.ISelector<IJSTrMatrixModelObject>() {
            @Override
            public boolean select(JTreeModelNode<IJSTrMatrixModelObject> node) {
                if (node.getData() != null && node.getData().isModified()) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        if (model.getRowModel().getRootNode().find(modificationSelector) == null
                && model.getColumnModel().getRootNode().find(modificationSelector) == null) {
            return false;
        }

        return true;
    }

    /**
     * In info mode the click opens the dialog. Otherwise the current direction picks the source:
     * with row-to-column, rowData.toggleLink(colData, role) or rowData.toggleSuspect(...) is
     * called, and the reverse direction swaps the two. A non-null result is a message to show, and
     * the cells are then left unrefreshed.
     */
    private void cellClicked2(IJSTrMatrixModelObject rowData, IJSTrMatrixModelObject colData) {
        if (rowData == null || colData == null) {
            return;
        }

        if (currentMode == MODE_INFO) {
            displayInfo(rowData, colData);
        } else {
            String toggleResult;
            if (currentMode == MODE_TOGGLE_LINK) {
                if (currentDirectionRowCol) {
                    toggleResult = rowData.toggleLink(colData, currentRole);
                } else {
                    toggleResult = colData.toggleLink(rowData, currentRole);
                }
            } else {
                // currentMode == MODE_TOGGLE_SUSPECT
                if (currentDirectionRowCol) {
                    toggleResult = rowData.toggleSuspect(colData, currentRole);
                } else {
                    toggleResult = colData.toggleSuspect(rowData, currentRole);
                }
            }

            // A null result means the toggle succeeded. Both orientations are refreshed because
            // the same objects can appear on both axes, and the mirrored cell draws the reversed
            // arrow pair.
            if (toggleResult == null) {
                refreshCell(rowData, colData);
                refreshCell(colData, rowData);
            } else {
                JSSharedUtil.alert(toggleResult);
            }
        }
    }

    /**
     * Finds every row node whose URI matches rowData, which may be more than one, and for each of
     * them refreshes the matching column cells through refreshCell2. The visitor returns true so
     * the whole tree is walked instead of stopping at the first match.
     */
    private void refreshCell(IJSTrMatrixModelObject rowData, final IJSTrMatrixModelObject colData) {
        final String rowUri = rowData.getUri();

        model.getRowModel().getRootNode().accept(new JTreeModelNode.IVisitor<IJSTrMatrixModelObject>() {
            @Override
            public boolean visit(JTreeModelNode<IJSTrMatrixModelObject> node) {
                IJSTrMatrixModelObject nodeData = node.getData();
                if (nodeData != null && rowUri.equals(nodeData.getUri())) {
                    refreshCell2(node, colData);
                }

                return true;
            }
        });
    }

    /**
     * Fires cellChanged for each column node whose URI equals colData's URI, paired with the given
     * row node, so duplicated columns are redrawn too.
     */
    private void refreshCell2(final JTreeModelNode<IJSTrMatrixModelObject> rowNode, final IJSTrMatrixModelObject colData) {
        final String colUri = colData.getUri();

        model.getColumnModel().getRootNode().accept(new JTreeModelNode.IVisitor<IJSTrMatrixModelObject>() {
            @Override
            public boolean visit(JTreeModelNode<IJSTrMatrixModelObject> node) {
                IJSTrMatrixModelObject nodeData = node.getData();
                if (nodeData != null && colUri.equals(nodeData.getUri())) {
                    model.fireCellChanged(rowNode, node);
                }

                return true;
            }
        });
    }

    /**
     * The previous dialog is unregistered before a new one is registered, so only one dialog is
     * attached at a time. Its refresh callback redraws both orientations of the cell and the
     * dialog's own preview. The casts mean both objects must be matrix work items.
     */
    private void displayInfo(final IJSTrMatrixModelObject rowData, final IJSTrMatrixModelObject colData) {
        if (dialog != null) {
            unRegisterChild(dialog);
        }

        dialog = new TrMatrixDetailsDialog();
        registerChild(dialog);

        dialog.setRefreshCallback(new IJSCallback() {
            @Override
            public void callBack() {
                refreshCell(rowData, colData);
                refreshCell(colData, rowData);
                updateDialogCellHTML(rowData, colData);
            }
        });

        // Must run after the new dialog is assigned to the field, because updateDialogCellHTML
        // writes to that field.
        updateDialogCellHTML(rowData, colData);

        dialog.setData((JSTrMatrixWorkItem) rowData, (JSTrMatrixWorkItem) colData);
        dialog.show();
    }

    /**
     * Renders the cell into a detached HTML builder with the same code the matrix uses, and passes
     * the markup string to the dialog.
     */
    private void updateDialogCellHTML(IJSTrMatrixModelObject rowData, IJSTrMatrixModelObject colData) {
        IHTMLJsBuilder builder = new HTMLBuilder();
        renderCellContent2(builder, rowData, colData);
        dialog.setCellHTML(builder.toString());
    }

    /**
     * Builds the editing toolbar: save, revert and refresh buttons, the role combo, three mode
     * buttons that behave as a radio group, and two direction buttons that behave as a second
     * radio group. Each handler sets its state field first and then updates the pressed state of
     * its group.
     */
    private void createToolbar() {
        toolbar = new JSToolbar();
        registerChild(toolbar);

        saveButton = new ToolbarButton(Localization.getString("definition.save"), "/cydevia/ria/images/actions/save.gif", null,
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        save();
                    }
                }, true);
        toolbar.addControl(saveButton);

        revertButton = new ToolbarButton(Localization.getString("definition.revert"), "/cydevia/ria/images/actions/revert.gif",
                null, new IJSEventHandler() {

                    @Override
                    public void handleEvent(Event event, Node target) {
                        handleRevert();
                    }
                }, true);
        toolbar.addControl(revertButton);

        refreshButton = new ToolbarButton(Localization.getString("definition.refresh"),
                "/cydevia/ria/images/actions/refresh.gif", null, new IJSEventHandler() {

                    @Override
                    public void handleEvent(Event event, Node target) {
                        handleRefresh();
                    }
                }, false);
        toolbar.addControl(refreshButton);

        // Selecting a combo item triggers roleChanged, which redraws only the cells whose state
        // differs between the old role and the new one.
        roleCombo = new JComboBox<JSLinkRoleOpt>("roles", null, 175, false, false);
        toolbar.addControl(roleCombo);
        roleCombo.addListener(new JComboBox.Listener() {
            @Override
            public void openChanged() {
            }

            @Override
            public void selectionChanged() {
                roleChanged();
            }
        });

        modeInfoButton = new ToolbarButton(Localization.getString("definition.info"), "/cydevia/ria/images/actions/info.gif",
                null, new IJSEventHandler() {

                    @Override
                    public void handleEvent(Event event, Node target) {
                        currentMode = MODE_INFO;
                        modeInfoButton.setToggle(true);
                        modeToggleLinkButton.setToggle(false);
                        modeToggleSuspectButton.setToggle(false);
                    }
                }, false);
        toolbar.addControl(modeInfoButton);

        modeToggleLinkButton = new ToolbarButton(Localization.getString("definition.link"),
                "/cydevia/ria/images/actions/toggle_link.gif", null, new IJSEventHandler() {

                    @Override
                    public void handleEvent(Event event, Node target) {
                        currentMode = MODE_TOGGLE_LINK;
                        modeToggleLinkButton.setToggle(true);
                        modeInfoButton.setToggle(false);
                        modeToggleSuspectButton.setToggle(false);
                    }
                }, false);
        // Pressed at creation to match the default link-toggle mode.
        modeToggleLinkButton.setToggle(true);
        toolbar.addControl(modeToggleLinkButton);

        modeToggleSuspectButton = new ToolbarButton(Localization.getString("definition.suspect"),
                "/cydevia/ria/images/actions/suspect.gif", null, new IJSEventHandler() {

                    @Override
                    public void handleEvent(Event event, Node target) {
                        currentMode = MODE_TOGGLE_SUSPECT;
                        modeToggleSuspectButton.setToggle(true);
                        modeInfoButton.setToggle(false);
                        modeToggleLinkButton.setToggle(false);
                    }
                }, false);
        toolbar.addControl(modeToggleSuspectButton);

        // Row-to-column is the default direction, so it is pressed below. Its sibling sets the
        // flag to false and swaps the pressed states.
        directionRowColButton = new ToolbarButton(null, "/cydevia/ria/images/actions/link_top.gif", null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                currentDirectionRowCol = true;
                directionRowColButton.setToggle(true);
                directionColRowButton.setToggle(false);
            }
        }, false);
        directionRowColButton.setToggle(true);
        toolbar.addControl(directionRowColButton);

        directionColRowButton = new ToolbarButton(null, "/cydevia/ria/images/actions/link_left.gif", null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                currentDirectionRowCol = false;
                directionRowColButton.setToggle(false);
                directionColRowButton.setToggle(true);
            }
        }, false);
        toolbar.addControl(directionColRowButton);
    }

    /**
     * Reads the new role from the combo, and returns early when it is the same object as the old
     * one (an identity comparison). Otherwise every row node with data is paired with every column
     * node, and only the cells whose link or suspect state differs between the two roles are
     * redrawn.
     */
    private void roleChanged() {
        final JSEnumOption oldRole = currentRole;

        currentRole = roleCombo.getSelectedItem().getData();

        if (oldRole == currentRole) {
            return;
        }

        model.getRowModel().getRootNode().accept(new JTreeModelNode.IVisitor<IJSTrMatrixModelObject>() {
            @Override
            public boolean visit(JTreeModelNode<IJSTrMatrixModelObject> node) {
                if (node.getData() != null) {
                    roleChanged2(oldRole, node);
                }

                return true;
            }
        });
    }

    private void roleChanged2(final JSEnumOption oldRole, final JTreeModelNode<IJSTrMatrixModelObject> rowNode) {
        // Each row and column pair is checked in both orientations: the row as source with fromRow
        // true, and the column as source with fromRow false.
        JTreeModelNode.IVisitor<IJSTrMatrixModelObject> visitor = new JTreeModelNode.IVisitor<IJSTrMatrixModelObject>() {
            @Override
            public boolean visit(JTreeModelNode<IJSTrMatrixModelObject> colNode) {
                roleChanged3(oldRole, rowNode, colNode, true);
                roleChanged3(oldRole, colNode, rowNode, false);
                return true;
            }
        };

        model.getColumnModel().getRootNode().accept(visitor);
    }

    /**
     * Compares the state under the old role with the state under currentRole, which is already
     * updated. The link states are compared first, and the suspect states only when the link
     * states are equal. Example: link state 1 under both roles but suspect state 0 versus 2 still
     * counts as a change. Pairs in which either node has no data are skipped.
     */
    private void roleChanged3(JSEnumOption oldRole, JTreeModelNode<IJSTrMatrixModelObject> fromNode,
            JTreeModelNode<IJSTrMatrixModelObject> toNode, boolean fromRow) {
        IJSTrMatrixModelObject fromData = fromNode.getData();
        IJSTrMatrixModelObject toData = toNode.getData();
        if (fromData == null || toData == null) {
            return;
        }

        int oldLinkState = fromData.getLinkState(toData, oldRole);
        int newLinkState = fromData.getLinkState(toData, currentRole);

        if (oldLinkState == newLinkState) {
            oldLinkState = fromData.getSuspectState(toData, oldRole);
            newLinkState = fromData.getSuspectState(toData, currentRole);
        }

        if (oldLinkState != newLinkState) {
            // With the row as source the direct cell can be fired, and the mirrored cell is found
            // by URI. With the column as source, fromNode is a column node, so both orientations
            // are located by URI through refreshCell.
            if (fromRow) {
                model.fireCellChanged(fromNode, toNode);
                refreshCell(toData, fromData);
            } else {
                refreshCell(fromData, toData);
                refreshCell(toData, fromData);
            }
        }
    }

    /**
     * The first item is the localized all-roles entry, which carries no role. After it comes one
     * item per role in the set's iteration order, labelled and iconed by the renderer registered
     * for that role. setItems replaces the previous list.
     */
    private void fillRolesCombo(Set<JSLinkRoleOpt> roles) {
        List<JComboBox.ComboBoxItem<JSLinkRoleOpt>> items = new ArrayList<JComboBox.ComboBoxItem<JSLinkRoleOpt>>();
        items.add(new JComboBox.ComboBoxItem<JSLinkRoleOpt>(Localization.getString("form.matrix.roles.allRoles"), null, null, null, null,
                null));

        for (JSLinkRoleOpt element : roles) {
            IJSRenderer renderer = JSRendererFactory.getInstance().getRenderer(element);
            items.add(new JComboBox.ComboBoxItem<JSLinkRoleOpt>(renderer.getLabel(element), null, renderer.getIconUrl(element), null, element,
                    null));
        }

        roleCombo.setItems(items);
    }

    /**
     * Collects save clones of every modified object, and asks for confirmation only when there is
     * at least one. The count is passed into the confirmation message, and handleSave runs only
     * when the user confirms.
     */
    protected void save() {
        final ArrayList<IJSTrMatrixModelObject> modifiedObjects = getModifiedObjects();
        if (modifiedObjects.size() > 0) {
            ConfirmDialog.confirm(Localization.getString("form.message.save.confirm.title"), Localization
                    .getString("form.matrix.saveChangedObjects", modifiedObjects.size() + ""), Localization
                    .getString("form.message.save.confirm.button"), "formSaveDialog", new IJSCallback() {
                @Override
                public void callBack() {
                    handleSave(modifiedObjects);
                }
            });
        }
    }

    /**
     * Attaches the comment text, when the editor holds any, as a new comment on each matrix work
     * item being saved. It then starts the progress window and sends everything to the server
     * along with the revision flag and the current context role. The list being changed is the
     * clone list from getModifiedObjects.
     */
    private void handleSave(ArrayList<IJSTrMatrixModelObject> modifiedObjects) {
        /**comments*/
        for (IJSTrMatrixModelObject trMatrixObject : modifiedObjects) {
            if (trMatrixObject instanceof JSTrMatrixWorkItem) {
                JSTrMatrixWorkItem trMWI = (JSTrMatrixWorkItem) trMatrixObject;
                // Each comment is marked as added and authored by the current user. A missing
                // "comments" value starts a new list, which is stored back with setValue.
                if (commentEditor.getValue() != null && commentEditor.getValue().length() > 0) {
                    @SuppressWarnings("unchecked")
                    ArrayList<JSComment> comments = (ArrayList<JSComment>) trMWI.getValue("comments");
                    if (comments == null) {
                        comments = new ArrayList<JSComment>();
                    }
                    JSComment comment = new JSComment();
                    comment.setAdded(true);
                    comment.setAuthor(NavigationControler.getInstance().getCurrentUser());
                    comment.setText(commentEditor.getValue());
                    comments.add(comment);
                    trMWI.setValue("comments", comments);
                }
            }
        }
        // Runs after the loop, so every object received the original text. The editor then shows a
        // localized count, and a click handler that removes itself clears that message on the
        // first click.
        if (commentEditor.getValue() != null && commentEditor.getValue().length() > 0) {
            commentEditor.setValue(Localization.getString("form.matrix.workItemCommented", modifiedObjects.size() + ""));
            commentEditor.setHandler("click", new IJSEventHandler() {

                @Override
                public void handleEvent(Event event, Node target) {
                    commentEditor.setHandler("click", null, true);
                    commentEditor.setValue("");
                }
            }, true);
        }

        /**save WIs*/
        if (progressWindow == null) {
            progressWindow = new ProgressWindow();
            registerChild(progressWindow);
        }
        progressWindow.startProgress();

        String role = NavigationControler.getInstance().getCurrentContext().getRole();
        // Both callbacks first check that this widget is still registered. When it is not,
        // handleError returns false and leaves the error unhandled here, and a successful result
        // is ignored.
        service.save(modifiedObjects, isToRevisions(), role, new RPCRegisteredCallback<ArrayList<IJSTrMatrixModelObject>>() {
            @Override
            public boolean handleError(Throwable error) {
                if (!isRegisteredWithParents()) {
                    return false;
                }

                progressWindow.displayError(error);
                return true;
            }

            @Override
            public void callback(ArrayList<IJSTrMatrixModelObject> data) {
                if (!isRegisteredWithParents()) {
                    return;
                }

                progressWindow.stopProgress(Localization.getString("definition.saved"));
                updateAfterSave(data);
            }
        });
    }

    /**
     * True when either query targets revisions. Both query fields are set only by a successful
     * load, so callers must run after update has completed at least once.
     */
    private boolean isToRevisions() {
        if (!rowQuery.revisions && !columnQuery.revisions) {
            return false;
        }

        return true;
    }

    /**
     * Closes any open dialog. It then replaces the entries in the data map with the objects the
     * server returned, matched by URI, and rebuilds both trees from the existing URI lists, so
     * objects that were not saved keep their current instances.
     */
    private void updateAfterSave(List<IJSTrMatrixModelObject> list) {
        if (dialog != null) {
            dialog.close();
        }

        Map<String, IJSTrMatrixModelObject> modifiedMap = new HashMap<String, IJSTrMatrixModelObject>();

        for (IJSTrMatrixModelObject object : list) {
            data.put(object.getUri(), object);
            modifiedMap.put(object.getUri(), object);
        }

        createTrees();
    }

    /**
     * Walks the data map rather than the trees, so an object that appears on both axes is sent
     * only once. Each modified object contributes its cloneForSave copy.
     */
    private ArrayList<IJSTrMatrixModelObject> getModifiedObjects() {
        ArrayList<IJSTrMatrixModelObject> result = new ArrayList<IJSTrMatrixModelObject>();

        for (IJSTrMatrixModelObject object : data.values()) {
            if (object.isModified()) {
                result.add(object.cloneForSave());
            }
        }

        return result;
    }

    /**
     * After confirmation, reverts every object reached from the row tree and then every object
     * reached from the column tree, refreshing the cells whose links changed.
     */
    protected void handleRevert() {
        if (JSSharedUtil.confirm(Localization.getString("form.matrix.revertChanges"), true)) {
            handleRevert2(true);
            handleRevert2(false);
        }
    }

    /**
     * Calls revert on each node's data in one tree. The returned set names the URIs of the
     * counterparts whose links were restored, and refreshReverted redraws those cells.
     */
    protected void handleRevert2(final boolean fromRows) {
        JTreeModelNode.IVisitor<IJSTrMatrixModelObject> visitor = new JTreeModelNode.IVisitor<IJSTrMatrixModelObject>() {
            @Override
            public boolean visit(JTreeModelNode<IJSTrMatrixModelObject> node) {
                IJSTrMatrixModelObject nodeData = node.getData();
                if (nodeData != null) {
                    refreshReverted(node, nodeData.revert(), fromRows);
                }

                return true;
            }
        };

        if (fromRows) {
            model.getRowModel().getRootNode().accept(visitor);
        } else {
            model.getColumnModel().getRootNode().accept(visitor);
        }
    }

    /**
     * An empty set of reverted URIs needs no redraw. Otherwise the opposite tree is walked for
     * nodes whose URI is in the set. Each match fires the direct cell in the correct row and
     * column order and refreshes the mirrored orientation by URI.
     */
    protected void refreshReverted(final JTreeModelNode<IJSTrMatrixModelObject> fromNode, final Set revertedLinksTo,
            final boolean fromRow) {
        if (revertedLinksTo.size() == 0) {
            return;
        }

        JTreeModelNode.IVisitor<IJSTrMatrixModelObject> visitor = new JTreeModelNode.IVisitor<IJSTrMatrixModelObject>() {
            @Override
            public boolean visit(JTreeModelNode<IJSTrMatrixModelObject> node) {
                IJSTrMatrixModelObject nodeData = node.getData();

                if (nodeData != null && revertedLinksTo.contains(nodeData.getUri())) {
                    if (fromRow) {
                        model.fireCellChanged(fromNode, node);
                        refreshCell(node.getData(), fromNode.getData());
                    } else {
                        model.fireCellChanged(node, fromNode);
                        refreshCell(fromNode.getData(), node.getData());
                    }
                }
                return true;
            }
        };

        if (fromRow) {
            model.getColumnModel().getRootNode().accept(visitor);
        } else {
            model.getRowModel().getRootNode().accept(visitor);
        }
    }

    /**
     * Reloads the last loaded queries. Because of the short-circuit, confirmation is asked only
     * when there are unsaved changes, and declining keeps the current matrix.
     */
    protected void handleRefresh() {
        if (!isModified()
                || JSSharedUtil.confirm(Localization.getString("form.matrix.cancelChangesAndRefreshMatrix"), true)) {
            update(rowQuery, columnQuery);
        }

    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    @Override
    public Element getJDOM() {
        return composite.getJDOM();
    }

    /**
     * Assigned only inside the load callback, so print, export, save, refresh and the toolbar
     * state always use the queries of the last successful load.
     */
    private TrMatrixQuery rowQuery;
    private TrMatrixQuery columnQuery;

    /**
     * Empties both trees and clears the status line right away, then asks the server for data with
     * the third argument false. When the server reports too many elements, or elements that cannot
     * be displayed, the status is set to an empty string and the user is asked what to do.
     * Otherwise the data is loaded into the trees.
     */
    public void update(final TrMatrixQuery rowQuery, final TrMatrixQuery columnQuery) {
        model.getRowModel().getRootNode().setChildren(new ArrayList<JTreeModelNode<IJSTrMatrixModelObject>>());
        model.getColumnModel().getRootNode().setChildren(new ArrayList<JTreeModelNode<IJSTrMatrixModelObject>>());
        fireListener(null);

        final String role = NavigationControler.getInstance().getCurrentContext().getRole();
        service.loadMatrixData(rowQuery, columnQuery, false, role, isForVariants, scope, new RPCWidgetCallback<TrMatrixData>(
                null, rpcWidget, true) {
            @Override
            public void callback(TrMatrixData data) {
                TrMatrix.this.rowQuery = rowQuery;
                TrMatrix.this.columnQuery = columnQuery;
                if (data.tooManyElements || data.impossibleToDisplayElements) {
                    fireListener("");
                    displayInfoMessage(data, TrMatrix.this.scope, rowQuery, columnQuery);
                } else {
                    dataLoaded(data);
                }
            }
        });
    }

    /**
     * When display is possible and the user accepts the localized question, which takes the column
     * count first and the row count second, the data is requested again with the third argument
     * true and then loaded. Otherwise both trees stay empty, link roles are still loaded for the
     * combo outside variant mode, and an alert appears only in the impossible case.
     */
    protected void displayInfoMessage(final TrMatrixData matrixData, final IScope scope, final TrMatrixQuery rowQuery,
            final TrMatrixQuery columnQuery) {
        boolean impossible = matrixData.impossibleToDisplayElements;
        if (!impossible
                && JSSharedUtil.confirm(
                        Localization.getString("form.timesheet.manyItemsSelected", matrixData.colsCount + "", matrixData.rowsCount
                                + ""), true)) {
            String role = NavigationControler.getInstance().getCurrentContext().getRole();
            service.loadMatrixData(rowQuery, columnQuery, true, role, isForVariants, scope, new RPCWidgetCallback<TrMatrixData>(
                    null, rpcWidget, true) {
                @Override
                public void callback(TrMatrixData data) {
                    dataLoaded(data);
                }
            });
        } else {
            ArrayList<JTreeModelNode<IJSTrMatrixModelObject>> emptyChildren = new ArrayList<JTreeModelNode<IJSTrMatrixModelObject>>();
            model.getRowModel().getRootNode().setChildren(emptyChildren);
            model.getColumnModel().getRootNode().setChildren(emptyChildren);

            if (!isForVariants) {
                loadLinkRoles(scope);
            }

            if (impossible) {
                JSSharedUtil.alert(Localization.getString("form.matrix.imposibleManyItemsSelectedMatrix", matrixData.colsCount
                        + "", matrixData.rowsCount + ""));
            }
        }
    }

    /**
     * Loads the roles asynchronously. The result is merged into the existing role set, or adopted
     * when there is none yet, the combo is refilled, and currentRole is read again from the combo
     * after its items are replaced.
     */
    private void loadLinkRoles(@NotNull IScope scope) {
        service.loadLinkRoles(scope, new RPCWidgetCallback<LinkedHashSet<JSLinkRoleOpt>>(null, rpcWidget, true) {
            @Override
            public void callback(LinkedHashSet<JSLinkRoleOpt> data) {
                if (roles != null) {
                    roles.addAll(data);
                } else {
                    roles = data;
                }

                TrMatrix.this.fillRolesCombo(roles);
                currentRole = roleCombo.getSelectedItem().getData();
            }
        });
    }

    /**
     * Marks the matrix empty when either URI list is null or empty. It rebuilds the role set and
     * the URI-keyed data map from the loaded objects, and stores the revision repositories.
     * Outside variant mode, the combo is filled at once from the roles found in the data while the
     * server's role list loads in the background, and the toolbar is reset. Status and trees are
     * built last.
     */
    private void dataLoaded(TrMatrixData matrixData) {
        model.setEmpty(matrixData.rowUris == null || matrixData.rowUris.size() == 0 || matrixData.columnUris == null
                || matrixData.columnUris.size() == 0);

        roles = new LinkedHashSet<JSLinkRoleOpt>();
        data = new HashMap<String, IJSTrMatrixModelObject>();
        repositories = matrixData.repositories;

        for (IJSTrMatrixModelObject object : matrixData.data) {
            object.addRoles(roles);
            data.put(object.getUri(), object);
        }

        if (!isForVariants) {
            loadLinkRoles(scope);

            fillRolesCombo(roles);
            currentRole = roleCombo.getSelectedItem().getData();

            updateToolbar();
        }
        rowUris = matrixData.rowUris;
        columnUris = matrixData.columnUris;

        fireListener(generateStatusHTML(rowUris.size(), columnUris.size()));
        createTrees();
    }

    /**
     * The listener is optional. update passes null while loading, an empty string when the load is
     * refused, and the status HTML after a successful load.
     */
    protected void fireListener(String htmlText) {
        if (listener != null) {
            listener.resultChanged(htmlText, false);
        }
    }

    /**
     * Example: 12 rows and 5 columns give a bold "12 x 5", then a space and the localized
     * items-found text. The counts go through appendText, while the closing tag is appended as raw
     * HTML.
     */
    private static String generateStatusHTML(int rowCount, int columnCount) {
        HTMLBuilder builder = new HTMLBuilder();
        builder.appendElementStart("span", null, "font-weight:bold", null);
        builder.appendText(rowCount + "");
        builder.appendText(" x ");
        builder.appendText(columnCount + "");
        builder.appendHTML("</span>");
        builder.appendText(" ");
        builder.appendText(Localization.getString("form.matrix.itemsFound"));
        return builder.toString();
    }

    /**
     * When either query targets revisions, every editing control is disabled. The mode is always
     * reset to link toggling. With revisions the direction follows the row query: true when the
     * rows are revisions, false when only the columns are. Without revisions the direction is
     * row-to-column.
     */
    private void updateToolbar() {
        boolean toRevisions = isToRevisions();

        modeInfoButton.setDisabled(toRevisions);
        modeToggleLinkButton.setDisabled(toRevisions);
        modeToggleSuspectButton.setDisabled(toRevisions);
        directionRowColButton.setDisabled(toRevisions);
        directionColRowButton.setDisabled(toRevisions);
        roleCombo.setDisabled(toRevisions);

        currentMode = MODE_TOGGLE_LINK;
        modeInfoButton.setToggle(false);
        modeToggleLinkButton.setToggle(true);
        modeToggleSuspectButton.setToggle(false);

        if (toRevisions) {
            currentDirectionRowCol = rowQuery.revisions;
        } else {
            currentDirectionRowCol = true;
        }
        directionRowColButton.setToggle(currentDirectionRowCol);
        directionColRowButton.setToggle(!currentDirectionRowCol);
    }

    /**
     * Outside variant mode the rows form a flat list in rowUris order. In variant mode they come
     * from buildVariantsTree. The columns are always flat, in columnUris order. Each node uses its
     * object's URI as id and the object from the data map as data.
     */
    private void createTrees() {
        List<JTreeModelNode<IJSTrMatrixModelObject>> rowNodes = new ArrayList<JTreeModelNode<IJSTrMatrixModelObject>>();

        if (!isForVariants) {
            for (String string : rowUris) {
                IJSTrMatrixModelObject object = data.get(string);
                rowNodes.add(new JTreeModelNode<IJSTrMatrixModelObject>(object.getUri(), "", "", true, null, true, object, null));
            }
        } else {
            rowNodes = buildVariantsTree();
        }
        model.getRowModel().getRootNode().setChildren(rowNodes);

        List<JTreeModelNode<IJSTrMatrixModelObject>> colNodes = new ArrayList<JTreeModelNode<IJSTrMatrixModelObject>>();
        for (String uri : columnUris) {
            IJSTrMatrixModelObject object = data.get(uri);
            colNodes.add(new JTreeModelNode<IJSTrMatrixModelObject>(object.getUri(), "", "", true, null, true, object, null));
        }

        model.getColumnModel().getRootNode().setChildren(colNodes);
    }

    /**
     * Creates one top-level node for each URI from getRootNodes and registers it by URI. The
     * remaining row URIs are then attached beneath registered nodes through feature-model links,
     * and the result is sorted. With no roots at all, the matrix is marked empty and no rows are
     * shown.
     */
    @NotNull
    private List<JTreeModelNode<IJSTrMatrixModelObject>> buildVariantsTree() {
        List<JTreeModelNode<IJSTrMatrixModelObject>> rowNodes = new ArrayList<JTreeModelNode<IJSTrMatrixModelObject>>();

        List<String> rootUris = getRootNodes();
        if (rootUris.isEmpty()) {
            model.setEmpty(true);
            return rowNodes;
        }

        StrictMap<String, JTreeModelNode<IJSTrMatrixModelObject>> roots = new StrictMapImpl<String, JTreeModelNode<IJSTrMatrixModelObject>>();

        for (String uri : rootUris) {
            IJSTrMatrixModelObject object = data.get(uri);
            JTreeModelNode<IJSTrMatrixModelObject> node = createNewChildNode(roots, object.getUri(), (JSWorkItem) object);

            new JTreeModelNode<IJSTrMatrixModelObject>(object.getUri(), "", "", true, null, true, object, null);
            node.setModel(model.getRowModel());

            roots.put(uri, node);
            rowNodes.add(node);
        }

        // The candidates for nesting are all row URIs that did not become roots.
        List<String> childUris = new ArrayList<String>(rowUris);
        childUris.removeAll(rootUris);

        getChildren(childUris, roots); // put children into parents
        sortNodes(rowNodes);
        for (JTreeModelNode<IJSTrMatrixModelObject> node : rowNodes) {
            if (node.hasChildren()) {
                sortNodes(node.getChildren());
            }
        }
        return rowNodes;
    }

    /**
     * Sorts one level and then recurses into each node's children. When SORT_BY_OUTLINENUMBER is
     * set, outline numbers are compared first as plain strings, so "1.10" sorts before "1.2". Ties
     * then go to the variation-type sorting number, in ascending order. Nodes without a variation
     * type compare as equal, and the stable sort keeps them in place.
     */
    private void sortNodes(@NotNull List<JTreeModelNode<IJSTrMatrixModelObject>> children) {
        final boolean sortByOutline = VariantConstants.SORT_BY_OUTLINENUMBER;
        Collections.sort(children, new Comparator<JTreeModelNode<IJSTrMatrixModelObject>>() {
            @Override
            public int compare(JTreeModelNode<IJSTrMatrixModelObject> o1, JTreeModelNode<IJSTrMatrixModelObject> o2) {
                if (sortByOutline) {
                    int sort = sortByOutline(o1, o2);
                    if (sort != 0) {
                        return sort;
                    }
                }
                JSEnumOption type1 = (JSEnumOption) o1.getData().getValue(VariantConstants.VARIATION_TYPE);
                JSEnumOption type2 = (JSEnumOption) o2.getData().getValue(VariantConstants.VARIATION_TYPE);
                if (type1 != null && type2 != null) {
                    int sort1 = type1.getSortingNumber();
                    int sort2 = type2.getSortingNumber();
                    // Only when outline sorting is off and both sorting numbers are equal is the
                    // outline number used, and then in reversed order.
                    if (!sortByOutline && sort1 == sort2) {
                        return sortByOutline(o2, o1); // reverse ordering
                    }
                    return sort1 - sort2;
                } else {
                    return 0;
                }
            }
        });
        for (JTreeModelNode<IJSTrMatrixModelObject> node : children) {
            if (node.hasChildren()) {
                sortNodes(node.getChildren());
            }
        }
    }

    /**
     * Returns 0 when either node has no outline number, so the caller's remaining comparison rules
     * decide the order.
     */
    private int sortByOutline(@NotNull JTreeModelNode<IJSTrMatrixModelObject> o1, @NotNull JTreeModelNode<IJSTrMatrixModelObject> o2) {
        String outlineNumber1 = (String) o1.getData().getValue("outlineNumber");
        String outlineNumber2 = (String) o2.getData().getValue("outlineNumber");
        if (outlineNumber1 != null && outlineNumber2 != null) {
            return outlineNumber1.compareTo(outlineNumber2);
        }
        return 0;
    }

    /**
     * Chooses root rows in rowUris order. A URI is appended for each feature-model link it has to
     * an item whose type is not FEATURE. An item with no linked items is also a root. While the
     * root list is still empty, a FEATURE item is also taken as a root. Every row must hold a
     * non-null linkedWorkItems list.
     */
    @NotNull
    private List<String> getRootNodes() {
        List<String> rootUris = new ArrayList<String>();

        for (String uri : rowUris) {
            JSWorkItem wi = (JSWorkItem) data.get(uri);

            @SuppressWarnings("unchecked") List<JSLinkedWorkItem> linkedItems = (ArrayList<JSLinkedWorkItem>) wi
                    .getValue("linkedWorkItems");
            for (JSLinkedWorkItem linkedItem : linkedItems) {
                if (VariantConstants.FEATURE_MODEL_LINK_TYPE.equals(linkedItem.role.id)) {
                    JSWorkItem linkedWI = linkedItem.workitem;
                    if (!VariantConstants.FEATURE.equals(linkedWI.getType().getId())) {
                        rootUris.add(uri);
                    }
                }
            }
            if (linkedItems.isEmpty()) {
                rootUris.add(uri);
            }
            if (rootUris.isEmpty() && VariantConstants.FEATURE.equals(wi.getType().getId())) {
                rootUris.add(uri);
            }
        }
        return rootUris;
    }

    /**
     * In each pass a URI is attached under every registered node that it reaches through a
     * feature-model link. The new node is registered too, so later URIs can nest under it. After
     * the pass, all registered URIs are removed, and the method recurses on the rest only if
     * something was removed. Example: A is a root, B links to A, C links to B, and the list is [C,
     * B]. The first pass attaches only B; the second attaches C. URIs that never find a registered
     * parent are left out of the tree.
     */
    @NotNull
    private List<String> getChildren(@NotNull List<String> childUris,
            @NotNull StrictMap<String, JTreeModelNode<IJSTrMatrixModelObject>> roots) {
        List<String> children = new ArrayList<String>();

        for (String uri : childUris) {
            JSWorkItem wi = (JSWorkItem) data.get(uri);

            @SuppressWarnings("unchecked") List<JSLinkedWorkItem> linkedItems = (ArrayList<JSLinkedWorkItem>) wi
                    .getValue("linkedWorkItems");
            for (JSLinkedWorkItem o : linkedItems) {
                if (VariantConstants.FEATURE_MODEL_LINK_TYPE.equals(o.role.id)) {
                    JSWorkItem linkedWorkItem = o.workitem;

                    if (roots.keySet().contains(linkedWorkItem.getUri())) {
                        JTreeModelNode<IJSTrMatrixModelObject> parent = roots.get(linkedWorkItem.getUri());
                        if (parent != null) {
                            JTreeModelNode<IJSTrMatrixModelObject> node = createNewChildNode(roots, uri, wi);
                            parent.addChild(node);
                        }
                    }
                }
            }
        }

        List<String> childUris2 = new ArrayList<String>(childUris);

        if (childUris2.removeAll(roots.keySet())) {
            children.addAll(getChildren(childUris2, roots));
        }

        return children;
    }

    /**
     * Creates a row node bound to the row model and registers it under its URI, so that
     * getChildren can use it as a parent in later passes.
     */
    @NotNull
    private JTreeModelNode<IJSTrMatrixModelObject> createNewChildNode(
            @NotNull StrictMap<String, JTreeModelNode<IJSTrMatrixModelObject>> roots, @NotNull String uri,
            @NotNull JSWorkItem wi) {
        JTreeModelNode<IJSTrMatrixModelObject> node = new JTreeModelNode<IJSTrMatrixModelObject>(uri, "", "", true, null, true,
                (IJSTrMatrixModelObject) wi, null);
        node.setModel(model.getRowModel());

        roots.put(uri, node);
        return node;
    }

    /**
     * Draws the marker for one cell. Public so that both the matrix model and the details dialog
     * can call it. It draws nothing when either side is null, and it reads currentRole, so a role
     * change must be followed by a redraw.
     */
    public void renderCellContent2(IHTMLJsBuilder builder, IJSTrMatrixModelObject rowData, IJSTrMatrixModelObject colData) {
        if (rowData == null || colData == null) {
            return;
        }

        int rowColLinkState = rowData.getLinkState(colData, currentRole);

        // Diagonal cell: only the object's link state to itself is shown, through
        // cycleArrowImages, with no title and no suspect marker.
        if (rowData.getUri().equals(colData.getUri())) {
            String arrowImg = cycleArrowImages[rowColLinkState];
            if (arrowImg != null) {
                builder.appendElementStart("div", css().ArrowDiv(), "background:url('" + arrowImg + "') no-repeat;", null);
            } else {
                builder.appendElementStart("div", css().ArrowDiv(), null, null);
            }
            builder.appendHTML("</div>");
        } else {
            // Example: a row-to-column state of 2 and a column-to-row state of 0 select
            // arrowImages[0][2]. In variant mode this choice is replaced by the tick, the cross,
            // or no image, according to the column item's feature link to the row.
            int colRowLinkState = colData.getLinkState(rowData, currentRole);
            String arrowImg = arrowImages[colRowLinkState][rowColLinkState];
            if (isForVariants) {
                if (((JSTrMatrixWorkItem) colData).hasLinkedFeature(rowData, "included")) {
                    arrowImg = includesImg;
                } else if (((JSTrMatrixWorkItem) colData).hasLinkedFeature(rowData, "excluded")) {
                    arrowImg = excludesImg;
                } else {
                    arrowImg = null;
                }
            }
            // The labels are HTML-escaped before being placed in the tooltip attribute, so quotes
            // or angle brackets in a label cannot end the attribute early.
            String title = "title=\"" + SafeHtmlUtils.htmlEscape(rowData.getLabel() + "<->" + colData.getLabel()) + "\"";
            if (arrowImg == null) {
                builder.appendElementStart("div", css().ArrowDiv(), null, title);
            } else {
                builder.appendElementStart("div", css().ArrowDiv(), "background:url('" + arrowImg + "') no-repeat;", title);

                // Suspect markers are drawn only over a cell that has a background image. The
                // row-to-column suspect state picks the outer array index and the column-to-row
                // state picks the inner one.
                int rowColSuspectState = rowData.getSuspectState(colData, currentRole);
                int colRowSuspectState = colData.getSuspectState(rowData, currentRole);

                String suspectImg = suspectImages[rowColSuspectState][colRowSuspectState];

                if (suspectImg != null) {
                    builder.appendHTML(suspectImg);
                }
            }
            builder.appendHTML("</div>");
        }
    }

    /**
     * Returns true when there is nothing to lose or the user agrees to discard the changes.
     * Returns false only when modifications exist and the user declines.
     */
    @Override
    public boolean checkDiscardChanges() {
        if (areThereUnsavedChanges()
                && !JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true)) {
            return false;
        }

        return true;
    }

    /**
     * Based on the same tree search as the save buttons, so the answer covers edits on both axes.
     */
    @Override
    public boolean areThereUnsavedChanges() {
        return isModified();
    }

    public void setListener(JSUIOQueryTable.Listener listener) {
        this.listener = listener;
    }

    /**
     * Required before any header click, since headerClicked2 calls this callback without a null
     * check.
     */
    public void setSelectionCallback(ITableAndQP.ISelectionCallback selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

    /**
     * Binds the stylesheet file to the CSS accessor. Instantiated only through css().
     */
    protected interface CssBundle extends ClientBundle {
        @ClientBundle.Source("TrMatrix.css")
        CSS css();
    }

    /**
     * Class-name accessors for the CSS resource. They style the comment editor and panel, the
     * suspect marker, the cell container and the tree indentation spacer.
     */
    public interface CSS extends CssResource {
        String CommentEditor();

        String SuspectImg();

        String ArrowDiv();

        String CommentArea();

        String TreeExpand();
    }

    /**
     * The scope is sent with every data and link-role request, so it must be set before update is
     * called.
     */
    public void setScope(IScope scope) {
        this.scope = scope;
    }

    /**
     * Handles print and export for the last loaded queries and the current role, with the
     * surrounding widget as the delegate's owner.
     */
    private class TrMatrixActionDelegate extends AbstractActionDelegate {
        private ExportDialog exportDialog;

        public TrMatrixActionDelegate() {
            super(TrMatrix.this);
        }

        /**
         * Requests print data from the server for the last loaded queries, the current role and
         * the MSIE flag, and hands the result to the callback provided by the base delegate.
         */
        public void print() {
            RPCRegisteredCallback<String> callback = getPrintCallback();
            service.getPrintData(rowQuery, columnQuery, currentRole, JSUtil.isMSIE, callback);
        }

        /**
         * Replaces any earlier export dialog so that only one stays registered, and registers the
         * new one as a child of the matrix widget.
         */
        private void ensureExportDialog() {
            if (exportDialog != null) {
                TrMatrix.this.unRegisterChild(exportDialog);
            }

            exportDialog = new ExportDialog();
            TrMatrix.this.registerChild(exportDialog);
        }

        /**
         * Creates a fresh dialog, gives it the matrix filters and the current role, and selects
         * the matrix export type before showing it.
         */
        public void export() {
            ensureExportDialog();
            exportDialog.getPage().setMatrixFilters(rowQuery, columnQuery, currentRole);
            exportDialog.getPage().setExportType(JSExporter.EXPORT_TYPE_MATRIX);
            exportDialog.show();
        }
    }

    /**
     * Null while the all-roles entry is selected.
     */
    public JSEnumOption getActualRole() {
        return currentRole;
    }

    public boolean isForVariants() {
        return isForVariants;
    }
}
