/*
 * Shows a tracker overview report: the next time point, the count of unscheduled work items and a
 * table of recently created work items. runReportRefresh asks the reports service for the scope's
 * overview data and hands the callback straight through. show casts the received ReportData to
 * TrackerOverviewData, writes the generated HTML into mainDiv and then passes the data to the
 * superclass. The footer's callback navigates to the project's work items route.
 */
package com.cydevia.alm.reports.web.js;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.reports.shared.TrackerOverviewData;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.reports.ReportsDataService;
import com.cydevia.alm.ui.client.reports.ReportsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.treetable.ITableCss;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.Date;
import java.util.Iterator;

public class TrackerOverviewPanel extends SimplePanel {

    private final ReportsDataServiceAsync service = (ReportsDataServiceAsync) CydeviaRPCRB
            .setTo(GWT.create(ReportsDataService.class));

    /**
     * Builds the panel for the scope and adds a status footer whose action navigates to the
     * project's work items. The footer is given the inherited policyChecker.
     */
    public TrackerOverviewPanel(final IScope scope) {
        super(scope, "tracker-analysis", false);
        footer = new ReportStatusFooter(null, null, new IJSCallback() {
            @Override
            public void callBack() {
                // For example, a project id "p" gives the navigation hash "/project/p/workitems".
                String hash = "/project/"+scope.getProjectId()+"/workitems";
                NavigationControler.getTopInstance().navigate(hash);
            }
          }, policyChecker, null);
        addChild(footer, null);
    }

    @Override
    public void show(ReportData data) {
        // show expects TrackerOverviewData. Any other ReportData subtype fails this cast with a
        // ClassCastException.
        TrackerOverviewData dt = (TrackerOverviewData) data;

        HTMLBuilder builder = new HTMLBuilder();

        // The outer table has a bold label in the left cell and the value in the right cell of
        // each row. Rows that span both cells use colspan 2.
        builder.appendTable("2","0",null,"height:100%;width:100%;");

        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart(null, null, "left", null, null,
                "font-weight:bold;padding-top:3px;");
        builder.appendText(Localization.getString("report.testing.nextTimePoint")
                + Localization.getString("definition.colon"));
        builder.appendElementEnd("td");
        builder.appendCellStart(null, null, "left", null, null, null);
        // When there is no next time point, the "not available" text is shown instead of a name
        // and date.
        if (dt.nextTimePoint != null) {
            builder.appendText((String)dt.nextTimePoint.getValue("name"));
            builder.appendText(" "+ Localization.getString("definition.openBracket"));
            // The "time" value is cast to Date, converted to a JSDateOnly and rendered inside the
            // localized brackets after the name.
            JSDateOnly.parseDate((Date) dt.nextTimePoint.getValue("time")).render(builder, false, true);
            builder.appendText(Localization.getString("definition.closeBracket"));
        } else {
            builder.appendText(Localization.getString("report.testing.notAvailable"));
        }
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");

        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart(null, null, "left", null, null,
                "font-weight:bold;padding-top:3px;");
        builder.appendText(Localization.getString("report.testing.unresolvedWI")
                + Localization.getString("definition.colon"));
        builder.appendElementEnd("td");
        builder.appendCellStart(null, null, "left", null, null, null);
        // Prefixing "" turns the numeric count into text.
        builder.appendText(""+dt.unsheduledWorkItems);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");

        // With work items, a heading row and a nested table spanning both columns are added.
        // Otherwise a single label row says "not available".
        if (!dt.workitems.fullLoadedItems.isEmpty()) {


            builder.appendElementStart("tr", null, null, null);
            builder.appendCellStart("2", null, "left", null, null,
                    "font-weight:bold;padding-top:3px;");
            builder.appendText(Localization.getString("report.testing.lastFiveCreatedWI")
                    + Localization.getString("definition.colon"));
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");

            builder.appendElementStart("tr", null, null, null);
            builder.appendCellStart("2", null, "left", null, null, null);


            // The nested table uses a fixed layout. Created is 110px wide, author is 100px, and
            // the work item column takes the remaining width.
            builder.appendTable("0","3",ITableCss.css().MainTable(),"table-layout:fixed");
            builder.appendElementStart("tr", null, ITableCss.css().Headers(), null);
            builder.appendCellStart(null, null, null, null, ITableCss.css().HeadersCell(),
                    "white-space:nowrap;");
            builder.appendElementStart("div", null, "overflow:hidden;width:100%;", null);
            builder.appendText(Localization.getString("definition.workItem"));
            builder.appendElementEnd("div");
            builder.appendElementEnd("td");
            builder.appendCellStart(null, null, null, null, ITableCss.css().HeadersCell(),
                    "white-space:nowrap;width:110px;");
            builder.appendText(Localization.getString("definition.created"));
            builder.appendElementEnd("td");
            builder.appendCellStart(null, null, null, null, ITableCss.css().HeadersCell(),
                    "white-space:nowrap;width:100px;");
            builder.appendText(Localization.getString("definition.author"));
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");



            String cellStyle = ITableCss.css().Cell();
            String cellSecondStyle = ITableCss.css().CellSecond();
            String currentStyle = cellStyle;

            // rows alternate between the two cell styles
            boolean fisrt = true;
            // The first row uses Cell, the second CellSecond, the third Cell again, and so on.
            for (Iterator iterator = dt.workitems.fullLoadedItems.iterator(); iterator.hasNext();) {
                if (fisrt) {
                    currentStyle = cellStyle;
                } else {
                    currentStyle = cellSecondStyle;
                }
                fisrt = !fisrt;
                JSWorkItem wi = (JSWorkItem) iterator.next();
                builder.appendElementStart("tr", null, currentStyle.toString(), null);
                builder.appendCellStart(null, null, null, null, currentStyle.toString(),
                        "white-space:nowrap;");
                builder.appendElementStart("div", null, "overflow:hidden;", null);
                // Each work item renders its id, title and icon as a link without wrapping,
                // clipped by the overflow-hidden div around it.
                wi.idTitleIconRenderer(builder).withLink(true).noWrap(true).render();
                builder.appendElementEnd("div");
                builder.appendElementEnd("td");
                builder.appendCellStart(null, null, null, null, currentStyle.toString(),
                        "white-space:nowrap;");
                builder.appendElementStart("div", null, "overflow:hidden;width:100%;", null);
                // The created and author values go through the shared renderer factory. Only the
                // second boolean argument differs between the two calls.
                JSRendererFactory.getInstance().render(builder, wi.getValue("created"), false, true);
                builder.appendElementEnd("div");
                builder.appendElementEnd("td");
                builder.appendCellStart(null, null, null, null, currentStyle.toString(),
                        "white-space:nowrap;");
                builder.appendElementStart("div", null, "overflow:hidden;width:100%;", null);
                JSRendererFactory.getInstance().render(builder, wi.getValue("author"), true, true);
                builder.appendElementEnd("div");
                builder.appendElementEnd("td");
                builder.appendElementEnd("tr");
            }
            builder.appendElementEnd("table");

            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
        } else {
            builder.appendElementStart("tr", null, null, null);
            builder.appendCellStart(null, null, "left", null, null,
                    "font-weight:bold;padding-top:3px;");
            builder.appendText(Localization.getString("report.testing.lastFiveCreatedWI")
                    + Localization.getString("definition.colon"));
            builder.appendElementEnd("td");
            builder.appendCellStart(null, null, "left", null, null, null);
            builder.appendText(Localization.getString("report.testing.notAvailable"));
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
        }

        // This closes the outer table opened at the top of show.
        builder.appendElementEnd("table");

        // The whole content of mainDiv is replaced on every show call, so earlier output does not
        // accumulate.
        mainDiv.setInnerHTML(builder.toString());

        // The superclass show is called only after mainDiv holds the new HTML.
        super.show(data);
    }

    @Override
    protected void runReportRefresh(RPCRegisteredCallback<ReportData> callback) throws Exception {
        service.getTrackerOverviewData(scope, callback);
    }

}
