/*
 * Shows the records of one test run as a lazily loaded table that can be filtered by test result.
 * The constructor builds a toolbar (back button, optional revision label, result filter,
 * show-in-table button), a title and an empty middle container. display must be called afterwards
 * with the run's URI: it fetches the view data and hands it to dataLoaded. dataLoaded fills the
 * filter combo, applies any preselected result and calls reload. reload notifies the listener and
 * replaces the table with one bound to the current filter. The ignore flag keeps combo changes
 * made by code from triggering extra reloads.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.testrecord.TestRecordsViewData;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.testing.TestingDataService;
import com.cydevia.alm.ui.client.testing.TestingDataServiceAsync;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTable;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTableData;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTableLoader;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunRecords extends HTMLJsContainerWidget {

    /**
     * One RPC proxy serves both the title label lookup and every page request of the records
     * table.
     */
    private TestingDataServiceAsync service = CydeviaRPCRB.setTo(GWT.create(TestingDataService.class));
    private HTMLRPCAwareContainer container;
    private HTMLComposite composite;
    private String uri;
    private String projectId;
    private String testRunId;
    /**
     * Only a non-empty revision adds the revision label to the toolbar. Any non-null revision,
     * even an empty one, hides the show-in-table button in reload.
     */
    private final String revision;
    private JComboBox<JSEnumOption> resultCombo;
    /**
     * Only read in dataLoaded, so it must be set before display's data arrives to take effect.
     */
    private String resultEnumFromUrl;
    private Listener callback;
    /**
     * True only while dataLoaded rewrites the combo, so selectionChanged skips its own reload;
     * dataLoaded then reloads once itself.
     */
    private boolean ignore;
    private ToolbarButton showInTable;
    /**
     * Stays null until dataLoaded. It is looked up with the selected result id, which is null for
     * the show-all entry.
     */
    private Map<String, String> showInTableUrlsMap;

    public interface Listener {
        void resultEnumChanged(String value);
    }

    public TestRunRecords(TestRunDetail detail, String projectId, String revision) {
        this.projectId = projectId;
        this.testRunId = detail.getId();
        this.revision = revision;
        container = new HTMLRPCAwareContainer();
        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, null));
        registerChild(composite);
        JSToolbar toolbar = new JSToolbar();
        // Hands control back to the owning detail view, which shows its overview again.
        toolbar.addControl(new ToolbarButton(Localization.getString("form.button.back"), null, null, new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                detail.showOverview();
            }
        }, false));
        if (!JSSharedUtil.isEmptyString(revision)) {
            HTMLSimpleContainer revisionLabel = new HTMLSimpleContainer(Localization.getString("form.documentsAndWiki.label.showingRevision", getRevisionHtml(revision)));
            revisionLabel.setStyles("display: inline;");
            toolbar.addControl(revisionLabel);
            toolbar.addControl(new ToolbarSplitter());
        }

        // Starts with a single loading entry (no item data) until dataLoaded replaces the items,
        // so getResultId returns null meanwhile.
        resultCombo = new JComboBox<JSEnumOption>(null, getLoadingItem(), 130, false, false);
        resultCombo.addListener(new JComboBox.Listener() {
            public void selectionChanged() {
                if (!ignore) {
                    reload();
                }
            }

            public void openChanged() {
                //nothing
            }
        });

        toolbar.addControl(new HTMLTextWidget(Localization.getString("form.testrun.filterByResult") + Localization.getString("definition.colon"), null));
        toolbar.addControl(resultCombo);

        // Clicks before dataLoaded, or for a result without an entry in the map, open nothing.
        showInTable = new ToolbarButton(Localization.getString("form.testrun.button.showInTable"), null, null, new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                String targetUrl = showInTableUrlsMap != null ? showInTableUrlsMap.get(getResultId()) : null;
                if (targetUrl != null) {
                    JSUtil.openInNewWindow(targetUrl);
                }
            }
        }, true);

        toolbar.addControl(showInTable);

        HTMLComposite topComposite = new HTMLComposite();
        topComposite.setLayout(new RowLayout(true, "0", null, null));
        topComposite.addChild(toolbar, null);
        // The run id is shown right away and replaced by the server label when the call succeeds.
        // On failure the id is kept.
        final HTMLSimpleContainer title = new HTMLSimpleContainer(getTitleHtml(detail.getId()));
        topComposite.addChild(title, null);
        service.getTestRunLabel(projectId, detail.getId(), new AsyncCallback<String>() {
            public void onSuccess(String result) {
                title.setHTMLContent(getTitleHtml(result));
            }

            public void onFailure(Throwable caught) {
                title.setHTMLContent(getTitleHtml(detail.getId()));
            }
        });

        composite.addChild(topComposite, new BorderLayout.Data("top"));
        composite.addChild(container, new BorderLayout.Data("middle"));
    }

    private String getRevisionHtml(String revision) {
        IHTMLBuilder builder = new HTMLBuilder();
        builder.appendElementStart("span", null, "font-weight:bold;", null);
        builder.appendText("#" + revision);
        builder.appendElementEnd("span");
        return builder.toString();
    }

    private String getTitleHtml(String label) {
        IHTMLBuilder builder = new HTMLBuilder();
        builder.appendElementStart("h2", null, "color: #0F4B8F;font-size: 32px;font-weight: " +
                "bold;border-bottom: 4px solid #D8EBFF;margin-left: 10px;margin-right: " +
                "10px;padding-top:10px;", null);
        builder.appendText(Localization.getString("form.testrun.selectedTestRun", label));
        builder.appendElementEnd("h2");
        return builder.toString();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    public void setResultEnumFromUrl(String enumId) {
        this.resultEnumFromUrl = enumId;
    }

    public void display(String uri) {
        this.uri = uri;
        // The view data is requested for this project and run. The callback is tied to the middle
        // container, and the result goes to dataLoaded.
        UiContextFactory.getInstance().service().universalService().initialize(new TestRecordsViewData(new TestRunReference(projectId, testRunId)), new RPCWidgetCallback<TestRecordsViewData>(null, container, true) {
            @Override
            public void callback(TestRecordsViewData result) {
                dataLoaded(result);
            }
        });
    }

    /**
     * Stores the URL map and enables the button before touching the combo, so the button works as
     * soon as the first table appears. The finally block resets ignore and reloads even if filling
     * or selecting throws. If resultEnumFromUrl matches no option, the selection is left to the
     * combo.
     */
    protected void dataLoaded(TestRecordsViewData data) {
        this.showInTableUrlsMap = data.getShowInTableUrlsMap();
        showInTable.setDisabled(false);
        try {
            ignore = true;
            fillResultCombo(data.getResultOptions());
            if (resultEnumFromUrl != null) {
                resultCombo.selectByValue(resultEnumFromUrl);
            }
        } finally {
            ignore = false;
            reload();
        }
    }

    /**
     * Raw list, since the placeholder item carries no JSEnumOption.
     */
    private List getLoadingItem() {
        List comboItems = new ArrayList();
        comboItems.add(new JComboBox.ComboBoxItem(Localization.getString("definition.loadingBig"), null, null, null, null, null));
        return comboItems;
    }

    /**
     * A null option list leaves the combo as it was, for example still on the loading entry. The
     * first item is "show all" with null data, which getResultId turns into a null filter.
     */
    protected void fillResultCombo(List<JSEnumOption> result) {
        if (result != null) {
            List comboItems = new ArrayList();
            comboItems.add(new JComboBox.ComboBoxItem(Localization.getString("form.testrun.showAll"), null, null, null, null, null));

            for (JSEnumOption resultOption : result) {
                comboItems.add(new JComboBox.ComboBoxItem(resultOption.getLabel(), resultOption.getId(), resultOption.getIconUrl(), resultOption.getTooltip(), resultOption, null));
            }
            resultCombo.setItems(comboItems);
        }
    }

    /**
     * Each call builds a new table instead of refreshing the old one, and the listener hears of
     * the new filter first.
     */
    private void reload() {
        // Captured once in a final local, so every page this table loads uses the filter chosen
        // when it was built, not later combo changes.
        final String testResultEnumId = getResultId();
        if (callback != null) {
            callback.resultEnumChanged(testResultEnumId);
        }
        LazyLoadedTable table = new LazyLoadedTable(23, new LazyLoadedTableLoader() {
            public void load(@Nullable LazyLoadedTableData prev, @NotNull LazyLoadedTableData.Interval interval, @NotNull AsyncCallback<LazyLoadedTableData> callback) {
                service.renderTestRunRecords(uri, revision, testResultEnumId, prev, interval, callback);
            }
        }, false);
        container.setContent(table);
        // The button appears only for current data, never when viewing a revision.
        showInTable.setVisible(revision == null);
    }

    /**
     * Null for the show-all entry, the loading entry or no selection; otherwise the selected
     * option's id.
     */
    private String getResultId() {
        JSEnumOption selectedItemData = resultCombo.getSelectedItemData();
        final String testResultEnumId = selectedItemData != null ? selectedItemData.getId() : null;
        return testResultEnumId;
    }

    /**
     * A single listener is kept; a later call replaces the earlier one, and null stops
     * notifications.
     */
    public void setChangeParamCallback(Listener callback) {
        this.callback = callback;
    }
}
