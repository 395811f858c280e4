/*
 * Wraps a plan as an enum option so it can appear in option lists and combo boxes. Every rendering
 * call is passed straight to the wrapped plan.
 */
package com.cydevia.portal.shared;

import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.ShouldBeRenderedInJComboBox;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import org.jetbrains.annotations.NotNull;

public class JSPlanOption extends JSEnumOption implements ShouldBeRenderedInJComboBox {

    public JSPlan plan;

    /**
     * Leaves plan null, and every render method dereferences plan, so it has to be set before
     * rendering.
     */
    public JSPlanOption() {
    }

    public JSPlanOption(@NotNull JSPlan plan) {
        this.plan = plan;
    }

    @Override
    protected void copyValuesTo(IJSListItem dest) {
        // The plan reference is shared with the copy rather than cloned.
        super.copyValuesTo(dest);
        ((JSPlanOption) dest).plan = this.plan;
    }

    @Override
    public Object myClone() {
        // Cloning goes through copyValuesTo, so the base values and the plan reach the new option
        // in one step.
        JSPlanOption target = new JSPlanOption();
        copyValuesTo(target);
        return target;
    }

    @Override
    public void render(IHTMLBuilder b, boolean useLinks, boolean linksTargetBlank) {
        plan.render(b, useLinks, linksTargetBlank);
    }

    @Override
    public void renderShort(IHTMLBuilder b, boolean useLinks) {
        plan.renderShort(b, useLinks);
    }

    @Override
    public void render(IHTMLBuilder b, boolean useLinks, boolean linksTargetBlank, int style) {
        plan.render(b, useLinks, linksTargetBlank, style);
    }

    @Override
    public void renderForJComboBox(IHTMLJsBuilder b) {
        plan.renderForJComboBox(b);
    }

}
