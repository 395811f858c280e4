/*
 * Portlet that shows a Live Plan chart made for a wiki page. The constructor creates the chart and
 * registers it as a child of the top-level window. renderView writes the chart's markup into the
 * container and then calls update on the chart. cleanUp unregisters the chart and drops it before
 * the base cleanup runs.
 */
package com.cydevia.alm.tracker.web.js.internal.liveplan;

import com.cydevia.portal.js.portlet.JSClientPortlet;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.widgets.JWindow;

public class LivePlanPortlet extends JSClientPortlet {

    private LivePlanFlash lp;

    public LivePlanPortlet() {
        this.lp = LivePlanFlash.forWikiPage();
        JWindow.getTopLevelWindow().registerChild(lp);
    }

    @Override
    protected void renderView() {
        HTMLBuilder builder = new HTMLBuilder();
        // The portlet's current mode is passed on before render, so the markup reflects it.
        this.lp.setMode(this.mode);
        this.lp.render(builder);

        this.container.setInnerHTML(builder.toString());
        // Called only after the markup has been placed in the container.
        this.lp.update("HAS_VALUE:plannedStart");
    }

    @Override
    public void cleanUp() {
        // The null check makes repeated cleanUp calls skip the unregister step.
        if (this.lp != null) {
            JWindow.getTopLevelWindow().unRegisterChild(this.lp);
            this.lp = null;
        }
        super.cleanUp();
    }

}
