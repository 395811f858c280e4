/*
 * Renders the license usage overview macro as a tree table inside an expanded preview panel. The
 * macro's named type parameter picks the mode: "concurrent" selects concurrent licenses, while any
 * other value, or none, selects the other mode. render builds an empty model, creates the columns
 * and renders the panel, then requests usage rows over RPC. The callback stops the progress
 * display, adds each license as a top-level node with any child rows beneath it, and redraws the
 * table. The mode also changes the columns: concurrent mode adds a peak column and shows negative
 * totals as unlimited, while the other mode highlights configured counts above the total.
 */
package com.cydevia.alm.ui.shared.wiki.license;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WMRLicenseUsageOverview extends DefaultWikiMacroRenderer {
    private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));

    @Override
    public void render(IHTMLBuilder builder, WikiMacro macro) {
        // Calling equals on the literal makes a missing type parameter yield false instead of
        // throwing.
        final boolean isConcurrent = "concurrent".equals(macro.parseParametersAsNamed().get("type"));

        // The empty root is shared by the model and the table; license rows are attached to it
        // later, when the RPC callback runs.
        JTreeModelNode<JSLicenseUsage> root = new JTreeModelNode<JSLicenseUsage>("", "", "", true, null, true, null, null);
        JTreeModel<JSLicenseUsage> model = new JTreeModel<JSLicenseUsage>(root);

        // The table is rendered before data arrives, so the callback fills a table that is already
        // on the page.
        final JSTreeTable<JSLicenseUsage> treeTable = renderAndRegisterPanel(model, builder, isConcurrent);

        loadData(treeTable, model, isConcurrent);
    }

    @NotNull
    private JSTreeTable<JSLicenseUsage> renderAndRegisterPanel(@NotNull JTreeModel<JSLicenseUsage> model, @NotNull IHTMLBuilder builder, boolean isConcurrent) {
        JSTableColumnsModel<JSLicenseUsage> columnsModel = new JSTableColumnsModel<JSLicenseUsage>();
        createColumns(columnsModel, isConcurrent);

        JSPreviewPanel panel = new JSPreviewPanel(Localization.getString("administration.license.usageOverview"), true);
        JSTreeTable<JSLicenseUsage> treeTable = new JSTreeTable<JSLicenseUsage>(model, "/cydevia/ria/images/tree/", columnsModel, true, true);
        treeTable.setTableStyle("border:1px solid #BABABA;padding:1px;");
        treeTable.setAutoresize(true);
        treeTable.setHeight(221);

        panel.setContent(treeTable);
        panel.registerChild(treeTable);

        panel.render(builder);
        builder.getParentWidget().registerChild(panel);
        return treeTable;
    }

    private void loadData(@NotNull final JSTreeTable<JSLicenseUsage> treeTable, @NotNull final JTreeModel<JSLicenseUsage> model, boolean isConcurrent) {
        // The mode is passed to the service, which decides which usage rows come back.
        service.getLicenseUsage(isConcurrent, new RPCRegisteredCallback<List<JSLicenseUsageData>>() {
            @Override
            public void callback(List<JSLicenseUsageData> result) {
                // Progress stops first, even for an empty result; a null result would throw at the
                // loop after progress has already stopped.
                treeTable.stopProgress();
                for (JSLicenseUsageData jsLicenseUsageData : result) {
                    // Each top-level node carries its parent usage row; the tree column shows the
                    // group name if set, otherwise the license name.
                    JTreeModelNode<JSLicenseUsage> child = new JTreeModelNode<JSLicenseUsage>(jsLicenseUsageData.licenseData.license, false, true, jsLicenseUsageData.licenseData);
                    child.setModel(model);
                    if (jsLicenseUsageData.childs != null) {
                        for (JSLicenseUsage childUsage : jsLicenseUsageData.childs) {
                            child.addChild(new JTreeModelNode<JSLicenseUsage>(childUsage.license, false, true, childUsage));
                            // Runs once per child, so only nodes with at least one child are
                            // opened; a null or empty child list leaves the node closed.
                            child.setOpen(true);
                        }
                    }
                    treeTable.getModel().getRootNode().addChild(child);
                }
                // One redraw after all nodes are attached, instead of one per node.
                treeTable.reRenderRows();
            }
        });
    }

    /**
     * Column order is license, total, configured, free, then peak only in concurrent mode; the
     * license column carries the tree.
     */
    private void createColumns(@NotNull JSTableColumnsModel<JSLicenseUsage> columnsModel, boolean isConcurrent) {
        createLicenseColumn(columnsModel);
        createTotalColumn(columnsModel, isConcurrent);
        createConfiguredColumn(columnsModel, isConcurrent);
        createFreeColumn(columnsModel);
        if (isConcurrent) {
            createPeakColumn(columnsModel);
        }
    }

    private void createTotalColumn(@NotNull JSTableColumnsModel<JSLicenseUsage> columnsModel, final boolean isConcurrent) {
        columnsModel.columns().add(new JSTableColumnModel<JSLicenseUsage>(columnsModel, true, false, false, 100, false, null) {
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSLicenseUsage data, IHTMLJsContainerWidget container) {
                String result;
                // Only in concurrent mode does a negative available count mean unlimited; for
                // example, -1 prints the localized unlimited text, while in the other mode it
                // prints "-1".
                if (isConcurrent && data.available < 0) {
                    result = Localization.getString("administration.licenseUsage.license.value.unlimited");
                } else {
                    result = String.valueOf(data.available);
                }
                builder.appendText(result);
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.license.usageOverview.total"));
            }

            @Override
            public String getId() {
                return "total";
            }
        });
    }

    private void createLicenseColumn(@NotNull JSTableColumnsModel<JSLicenseUsage> columnsModel) {
        JSTableColumnModel<JSLicenseUsage> column = new JSTableColumnModel<JSLicenseUsage>(columnsModel, true, false, false, 400, false, null) {
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSLicenseUsage data, IHTMLJsContainerWidget container) {
                // Remaining-license rows show a fixed italic localized label instead of a name.
                if (data.remain) {
                    builder.appendElementStart("span", null, "font-style:italic", null);
                    builder.appendText(Localization.getString("administration.licenseUsage.remainingLicense"));
                    builder.appendElementEnd("span");
                } else {
                    builder.appendText(data.group != null ? data.group : data.license);
                }
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.license.usageOverview.license"));
            }

            @Override
            public String getId() {
                return "license";
            }
        };
        columnsModel.columns().add(column);
        // Makes this column the one that holds the tree hierarchy, so child rows nest under it.
        columnsModel.setColumnForTree(column);
    }

    private void createConfiguredColumn(@NotNull JSTableColumnsModel<JSLicenseUsage> columnsModel, final boolean isConcurrent) {
        columnsModel.columns().add(new JSTableColumnModel<JSLicenseUsage>(columnsModel, true, false, false, 150, false, null) {
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSLicenseUsage data, IHTMLJsContainerWidget container) {
                // In the non-concurrent mode, configured above available is shown in bold red:
                // available 10 with configured 12 highlights "12", while 10 and 10 stays plain.
                // Concurrent mode never highlights.
                if (!isConcurrent && data.configured > data.available) {
                    builder.appendElementStart("span", null, "color:red;font-weight:bold", null);
                    builder.appendText(String.valueOf(data.configured));
                    builder.appendElementEnd("span");
                } else {
                    builder.appendText(String.valueOf(data.configured));
                }
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.license.usageOverview.configured"));
            }

            @Override
            public String getId() {
                return "configured";
            }
        });
    }

    private void createFreeColumn(@NotNull JSTableColumnsModel<JSLicenseUsage> columnsModel) {
        columnsModel.columns().add(new JSTableColumnModel<JSLicenseUsage>(columnsModel, true, false, false, 150, false, null) {
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSLicenseUsage data, IHTMLJsContainerWidget container) {
                builder.appendText(String.valueOf(data.free));
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.license.usageOverview.free"));
            }

            @Override
            public String getId() {
                return "free";
            }
        });
    }

    /**
     * Added only in concurrent mode, by createColumns.
     */
    private void createPeakColumn(@NotNull JSTableColumnsModel<JSLicenseUsage> columnsModel) {
        columnsModel.columns().add(new JSTableColumnModel<JSLicenseUsage>(columnsModel, true, false, false, 150, false, null) {
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSLicenseUsage data, IHTMLJsContainerWidget container) {
                builder.appendText(String.valueOf(data.peak));
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.license.usageOverview.peak"));
            }

            @Override
            public String getId() {
                return "peak";
            }
        });
    }
}
