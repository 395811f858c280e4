/*
 * Roadmap variant of the tracker-table query panel that adds a time-point component on a second
 * toolbar row. The time point's own search callback triggers the panel's search, its value is
 * saved under "timePoint" in the parameters and restored in setParameters2, and scope changes are
 * forwarded to it. constructQuery puts the time-point query before the inherited query, joined
 * with AND.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Map;

public class QPRoadMap extends QPTrackerTable {

    private QPComponentTimePoint tp;

    public QPRoadMap() {
        super("roadmap", true, true);
        wantSearch = false;

        tp = new QPComponentTimePoint();
        tp.setSearchCallBack(new IJSCallback() {
            @Override
            public void callBack() {
                fireSearchCallback();
            }
        });
        registerChild(tp);
    }

    @Override
    protected String getHelpContextId() {
        return "trc-road_map";
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        renderContainerStart(builder, JSToolbar.css().CssTwoLine());

        builder.appendElementStart("td", css().Cell(), null, null);
        // Drops the cached element because this render emits a new div, found later by the
        // returned id.
        shortcutContainer = null;
        shortcutContainerId = builder.appendElementStart("div", null, null, null, true, null);
        builder.appendElementEnd("div");
        builder.appendElementEnd("td");

        createButtonContainer = null;
        createButtonContainerId = builder.appendElementStart("td", css().Cell(), null, null, true, null);

        // Without a project a plain create button is drawn; with one, the create popup.
        if (getProjectId() == null) {
            createButton.render(builder);
        } else {
            renderCreatePopup(builder);
        }

        builder.appendElementStart("td", css().Cell(), null, null, true, null);
        actionsButton.render(builder);
        builder.appendElementEnd("td");

        renderBlankSpace(builder);

        renderWISearchComponents(builder);

        renderResultRow(builder);

        renderBlankSpace(builder);

        renderTrackerSwitch(builder);
        renderMultiActionButton(builder);

        // On the second row, an empty cell spanning four columns sits before the time-point
        // controls.
        renderContainerNewRow(builder);

        builder.appendElementStart("td", null, null, "colspan=\"4\"");
        builder.appendElementEnd("td");
        renderRoadMapSearchComponents(builder);
        renderContainerEnd(builder);

    }

    private void renderRoadMapSearchComponents(IHTMLJsBuilder builder) {
        // A nested table inside a cell spanning 20 columns holds the label and the time-point
        // component.
        builder.appendElementStart("td", null, null, "colspan=\"20\"");
        builder.appendTable("0", "0", null, null, true, null);

        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart(null, null, "right", "middle", css().Cell(), null);
        builder.appendText(Localization.getString("form.query.timePoint") + Localization.getString("definition.colon"));
        builder.appendElementEnd("td");
        renderQPComponent(builder, tp);

        builder.appendHTML("</td></tr></table>");
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> result = super.getParameters();
        // Adds the time point to the inherited parameters under "timePoint".
        result.put("timePoint", tp.getURLHashParam());
        return result;
    }

    @Override
    public void setScope(IScope newScope) {
        super.setScope(newScope);
        tp.setScope(newScope);
    }

    @Override
    protected void setParameters2(Map<String, String> params) {
        super.setParameters2(params);
        String timePars = null;
        // Null or empty parameters pass null, resetting the time point.
        if (params != null && params.size() > 0) {
            timePars = params.get("timePoint");
        }
        tp.setURLHashParam(timePars);
    }

    @Override
    public String constructQuery() {
        String q = super.constructQuery();
        String tpQuery = tp.getQuery();

        // If the inherited query is empty the time-point query is returned alone; "t" and "q" give
        // "t AND q"; an empty time-point query returns just "q".
        if ((q == null) || (q.length() == 0)) {
            return tpQuery;
        }

        if (tpQuery != null && tpQuery.length() > 0) {
            return tpQuery + " AND " + q;
        }

        return q;
    }

    @Override
    public boolean isLayoutSwitchingSupported() {
        return true;
    }
}
