/*
 * Compares the work items of the plan selected in the detail between two revisions and shows the
 * result as HTML. The two pickers map to the navigation parameters "revision" and "revision2",
 * which setParameters reads and getParameters writes. When both revisions are non-blank, update
 * sends a PlanCompareWorkItemsRequest. The reply is shown as an error label or as scrollable HTML.
 * Otherwise the area shows a hint.
 */
package com.cydevia.alm.shared.plans;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.input.picker.RevisionPicker;
import com.cydevia.alm.tracker.web.js.internal.PlanDetail;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PlanWorkItemsCompare extends PlanHistoryViewBase {
    @NotNull
    private final RevisionPicker revisionPicker1;
    @NotNull
    private final RevisionPicker revisionPicker2;

    public PlanWorkItemsCompare(@NotNull final PlanDetail detail, @NotNull final UiContext context) {
        super(detail, context);
        // The detail must already have a selected plan; the reference is checked with
        // ObjectUtils.notNull, and both pickers are bound to it.
        final PlanReference planReference = ObjectUtils.notNull(detail.getSelectedPlanReference());
        // Each picker gets the search trigger, so choosing a revision runs handleChanges.
        revisionPicker1 = new RevisionPicker(planReference, planReference.projectId(), localization().getString("form.plan.compare.revision1"), getSearchTrigger());
        revisionPicker2 = new RevisionPicker(planReference, planReference.projectId(), localization().getString("form.plan.compare.revision2"), getSearchTrigger());
        // Runs after both pickers are assigned, because createToolbar reads them through
        // getPickers.
        initializeWidgets();
    }

    public void setParameters(final PortalSiteContext context, final String subPath, final Map<String, String> parameters) {
        // A null map leaves the pickers and the content as they are; a missing key makes Map.get
        // return null, and that null is passed to setRevision.
        if (parameters != null) {
            revisionPicker1.setRevision(parameters.get("revision"));
            revisionPicker2.setRevision(parameters.get("revision2"));
            // update is called directly rather than handleChanges, so applying incoming parameters
            // does not fire the parameters-changed listener.
            update();
        }
    }

    @NotNull
    private Map<String, String> fillParameters(@NotNull final Map<String, String> parameters) {
        parameters.put("revision", revisionPicker1.getRevision());
        parameters.put("revision2", revisionPicker2.getRevision());
        return parameters;
    }

    public Map<String, String> getParameters() {
        // LinkedHashMap keeps the keys in insertion order: revision, then revision2.
        return fillParameters(new LinkedHashMap<String, String>());
    }

    @Override
    protected void update() {
        // Both revisions must be non-blank; for example, revision1 "12" with revision2 "  " falls
        // through to the hint branch.
        if (!StringUtils.isEmptyTrimmed(revisionPicker1.getRevision()) && !StringUtils.isEmptyTrimmed(revisionPicker2.getRevision())) {
            context.service().universalService().initialize(new PlanCompareWorkItemsRequest(ObjectUtils.notNull(detail.getSelectedPlanReference()),
                    revisionPicker1.getRevision(), revisionPicker2.getRevision()), new RPCWidgetCallback<PlanCompareWorkItemsRequest>(null, area, true) {

                public void callback(final PlanCompareWorkItemsRequest result) {
                    // The reply can arrive after the view was replaced; if the area is no longer
                    // attached, the result is dropped.
                    if (!area.isStillAttached()) {
                        return;
                    }
                    final String errors = result.getErrors();
                    // A non-null error string takes precedence, and the result HTML is then not
                    // shown.
                    if (errors != null) {
                        showError(errors);
                    } else {
                        final SharedScrollPanel scroll = context.create().composite().scroll();
                        scroll.setVerticalScrollbarCanBeVisible(true).setHorizontalScrollbarCanBeVisible(true).setStylePrimaryName(
                                "cydevia-PlanningPage-Compare-Scroll");
                        area.setContent(scroll);
                        scroll.setContent(context.create().simple().htmlLabel(result.getResult()));
                    }
                }
            });
        } else {
            // The hint is given the same localized "form.plan.compare" text that labels the Show
            // button.
            showInfo(localization().getString("form.plan.compare.initialHint", new String[] { localization().getString("form.plan.compare") }));
        }
    }

    private void initializeWidgets() {
        panel.add(createToolbar());
        panel.add(area);
    }

    @Override
    public void updateFocus() {
        revisionPicker1.setFocus();
    }

    @Override
    @NotNull
    protected RevisionPicker[] getPickers() {
        return new RevisionPicker[] { revisionPicker1, revisionPicker2 };
    }

    @Override
    @NotNull
    protected String getShowButtonLabel() {
        return localization().getString("form.plan.compare");
    }
}
