/*
 * Shows the revision history of the current context as a table with revision, author, update time
 * and a Show button for each row. The constructor builds a JSTreeTable whose rows choose CSS
 * classes from each revision's baselineName value and the baseline of NavigationControler's
 * current context, then adds four columns. setParameters calls doQuery, and doQuery2 fetches the
 * revision list through ModulesDataService and hands it to dataLoaded. Show navigates to the
 * current hash with that revision as the query.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTableRow;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.Map;

public class JSModuleHistoryTable extends JSUIOQueryTable<JSRevision> {

    public interface CSS extends CssResource {
        public String button();

        public String baseline();

        public String highlight();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("JSModuleHistoryTable.css")
        public CSS css();
    }

    /**
     * Created on the first css2 call and then reused, so the stylesheet is injected only once.
     */
    private static CssBundle CSSB;

    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    @Override
    protected JTreeModelNode<JSRevision> createNodeForRemaining(String uri) {
        // Placeholder node for a remaining-items row: the uri is its id, its texts are empty and
        // it has no data.
        return new JTreeModelNode<JSRevision>(uri, "", "", true, null, true, null, null);
    }

    @Override
    protected void createDefaultColumns() {
    }

    @Override
    protected String getPrototypeName() {
        return null;
    }

    public JSModuleHistoryTable() {
        // The table uses the shared model and columnsModel, and it overrides row creation so that
        // rows are styled by baseline.
        table = new JSTreeTable<JSRevision>(model, "/cydevia/ria/images/tree/", columnsModel, false, true) {
            @Override
            protected boolean hasTableConfigurationManager() {
                return JSModuleHistoryTable.this.hasConfigManager();
            }

            @Override
            protected JSTreeTableRow<JSRevision> createTableRow(String rowId, JTreeModelNode<JSRevision> node) {
                JSTreeTableRow<JSRevision> row = new JSTreeTableRow<JSRevision>(rowId, node, this) {
                    @Override
                    public String getRowBaseClass() {
                        // Without revision data the row keeps only the base class.
                        String clazz = "JSTreeTableRow";
                        if (getModelNode().getData() instanceof JSRevision) {
                            JTreeModelNode<JSRevision> node = getModelNode();
                            if (node != null) {
                                JSRevision data = node.getData();
                                boolean highlight = false;
                                PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
                                String baseline = context != null ? context.getBaseline() : null;
                                if (baseline != null) {
                                    JTreeModelNode<JSRevision> previous = node.getPreviousSibbling();
                                    // A row is highlighted when the baseline is at or after this
                                    // revision and before the previous sibling's revision. With
                                    // rows 120, 100, 80 and baseline "110": row 120 gives -10, so
                                    // it is not highlighted. Row 100 gives 10 and its previous row
                                    // gives -10, so it is highlighted. Row 80 gives 30, but its
                                    // previous row gives 10, which is not below 0. A missing
                                    // previous sibling counts as below 0.
                                    highlight = compare(baseline, data) >= 0 && (previous == null || compare(baseline, previous.getData()) < 0);
                                }
                                // Baseline classes are added only for rows with a baselineName
                                // that are neither hovered nor selected: "actualBaseline" for the
                                // highlighted row, "baseline" for the rest.
                                if (!isOver() && !isSelected() && node.getData().getValue("baselineName") != null) {
                                    if (highlight) {
                                        clazz += " actualBaseline";
                                    } else {
                                        clazz += " baseline";
                                    }
                                }
                            }
                        }
                        return clazz;
                    }

                    @Override
                    public String getCellBaseClass(JSTableColumnModel<JSRevision> column) {
                        if (column != null) {
                            if (getModelNode().getData() instanceof JSRevision) {
                                JTreeModelNode node = getModelNode();
                                // Adds noDocRevision only in the "id" column, for rows that have a
                                // baselineName but are not a baseline document revision.
                                if (node != null && !((JSRevision) node.getData()).isBaselineDocumentRevision() && ((JSRevision) node.getData()).getValue("baselineName") != null
                                        && column.getId() == "id") {
                                    return "JSTreeTableCell noDocRevision";
                                }
                            }
                        }
                        return "JSTreeTableCell";
                    }
                };
                return row;
            }
        };
        registerChild(table);

        // Revision column, 400 wide. It shows the name followed by any baseline name, with the
        // baseline description as tooltip.
        columnsModel.columns().add(new JSTableColumnModel<JSRevision>(columnsModel, true, false, false, 400, true, "left") {
            @Override
            public String getId() {
                return "id";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("form.documentsAndWiki.label.revisionNumber"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSRevision data, IHTMLJsContainerWidget container) {
                String text = data.getName();
                String baselineName = (String) data.getValue("baselineName");
                if (baselineName != null) {
                    // E.g. name "42" with baselineName "Release" renders "42 Release".
                    text += " " + baselineName;
                }
                HTMLTextWidget widget = new HTMLTextWidget(text);
                String description = (String) data.getValue("baselineDescription");
                if (description != null) {
                    widget.setTooltip(description);
                }
                widget.render(builder);
            }

        });

        // Author column, 200 wide, drawn by the shared renderer factory.
        columnsModel.columns().add(new JSTableColumnModel<JSRevision>(columnsModel, true, false, false, 200, true, "left") {

            @Override
            public String getId() {
                return "updatedBy";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("form.documentsAndWiki.label.updatedBy"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSRevision data, IHTMLJsContainerWidget container) {
                JSRendererFactory.getInstance().render(builder, data.getAuthor(), false, false);
            }

        });

        columnsModel.columns().add(new JSTableColumnModel<JSRevision>(columnsModel, true, false, false, 200, true, "left") {

            @Override
            public String getId() {
                return "updated";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.updated"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSRevision data, IHTMLJsContainerWidget container) {
                // Renders as the timeDifference value followed by the creation time in
                // parentheses.
                builder.appendText(data.getValue("timeDifference") + " (");
                JSRendererFactory.getInstance().render(builder, data.getCreated(), false, false);
                builder.appendText(")");
            }

        });

        // Actions column, 60 wide, holding a Show button for the row's revision.
        columnsModel.columns().add(new JSTableColumnModel<JSRevision>(columnsModel, true, false, false, 60, true, "left") {

            @Override
            public String getId() {
                return "actions";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.actions"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSRevision data, IHTMLJsContainerWidget container) {

                JButton show = new JButton(Localization.getString("form.documentsAndWiki.button.show"), null,
                        Localization.getString("form.documentsAndWiki.tooltip.showRevisionInDetail"), new IJSEventHandler() {

                            @Override
                            public void handleEvent(Event event, Node target) {
                                // data is final so the handler can use the revision of the row
                                // being rendered.
                                handleShow(data);
                            }

                        }, false, css2().button());
                // The button is registered as a child of the table before its markup is written.
                registerChild(show);
                show.render(builder);

            }

        });
        // Rows can be selected several at a time.
        getModel().setMultiselectable(true);
    }

    /**
     * Navigates to the current page with any baseline removed and the revision set as the query.
     * Any query already in the hash is replaced.
     */
    private void handleShow(JSRevision data) {
        NavigationControler instance = NavigationControler.getInstance();
        String urlHash = instance.getUrlHash();
        urlHash = BaselineHelper.removeBaselineFromURI(urlHash);
        // E.g. revision "12" with deletedInHead "5" gives "?revision=12&deletedInHead=5".
        String parameters = "?revision=" + data.getName();
        instance.getCurrentPage().getParameters();
        String dih = data.getDeletedInHead();
        if (dih != null) {
            parameters += "&deletedInHead=" + dih;
        }
        int query = urlHash.indexOf('?');
        // Everything from the first '?' of the hash on is dropped before the new query is added,
        // e.g. "docs/home?revision=7" becomes "docs/home?revision=12".
        instance.navigate((query >= 0 ? urlHash.substring(0, query) : urlHash) + parameters);
    }

    /**
     * Returns baseline minus revision as integers, so a positive value means the baseline is after
     * the revision. A null revision gives -1 and a null name gives 1; a non-numeric value gives 0,
     * which counts as reached but not below.
     */
    private static int compare(String baseline, JSRevision jsr) {
        if (jsr == null) {
            return -1;
        }
        String rev = jsr.getName();
        if (rev == null) {
            return 1;
        }
        try {
            return Integer.parseInt(baseline) - Integer.parseInt(rev);
        } catch (NumberFormatException e) {
            return 0;
        }

    }

    @Override
    protected boolean hasConfigManager() {
        return false;
    }

    private final ModulesDataServiceAsync service = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));

    @Override
    protected void doQuery2() {
        // Loads revisions for the current navigation context; dataLoaded gets the result
        // asynchronously.
        service.getRevisionList(NavigationControler.getInstance().getCurrentContext(), new RPCRegisteredCallback<JSUIOTableData>() {
            @Override
            public void callback(JSUIOTableData result) {
                dataLoaded(result);
            }
        });

    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
    }

    /**
     * Any parameter change reloads the table; the context, sub path and map are not read here.
     */
    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        doQuery();
    }

    @Override
    protected Map<String, ColumnInfo> getDefaultColumns() {
        return null;
    }

}
