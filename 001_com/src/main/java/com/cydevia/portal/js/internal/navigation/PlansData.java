/*
 * Builds the plans navigation tree from a read-only transaction. initialize searches all plans of
 * the project when they are readable and narrows them with
 * PlanRequestUtil.getOpenPlansWithParents. It then turns each plan into a Folder whose default
 * page is a JSPage linking to that plan. A folder whose parent plan also has a folder goes into
 * node2children under that parent; every other folder becomes a top node. Both getters return null
 * until initialize has run.
 */
package com.cydevia.portal.js.internal.navigation;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.shared.wiki.plans.PlanRequestUtil;
import com.cydevia.portal.internal.shared.navigation.Folder;
import com.cydevia.portal.internal.shared.navigation.JSPage;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.navigation.FontIcon;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"squid:S1700"}) // initialize method should be called before using
class PlansData implements IPlansTreeData {
    private static final long serialVersionUID = 9036136930506413032L;

    // Only the project id is set here; topNodes and node2children stay null until initialize fills
    // them.
    public PlansData(@NotNull final String projectId) {
        this.projectId = projectId;
    }

    private String projectId;
    private ArrayList<INode> topNodes;
    private Map<INode, ArrayList<INode>> node2children;

    @NotNull
    @Override
    public ArrayList<INode> getTopNodes() {
        return topNodes;
    }

    @Nullable
    @Override
    public Map<INode, ArrayList<INode>> getChildNodesMap() {
        return node2children;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // Both collections are replaced, so a repeated call rebuilds the tree from scratch instead
        // of appending to it.
        topNodes = new ArrayList<>();
        node2children = new HashMap<>();
        Iterable<InternalPlan> plans;
        if (transaction.plans().canReadPlans(projectId)) {
            plans = transaction.plans().search()
                               .query(PlanRequestUtil.getAllPlansQuery(projectId));
        } else {
            // Without read permission the tree is simply empty rather than failing.
            plans = Collections.emptyList();
        }
        transform(PlanRequestUtil.getOpenPlansWithParents(plans), transaction.context());
    }

    // Works in two passes: first every plan gets a folder, so the second pass finds a parent's
    // folder whatever order the plans come in. The plans iterable is walked twice, so it must be
    // re-iterable.
    private void transform(@NotNull Iterable<Plan> plans, @NotNull UiContext uiContext) {
        Map<Plan, Folder> plan2folder = createFolders(plans, uiContext);

        for (Plan plan : plans) {
            Folder folder = plan2folder.get(plan);
            // A null parent, or one missing from the map, gives a null parentFolder, and
            // getChildren(null) then files the folder under the top nodes. Nesting relies on the
            // parent plan matching a listed plan as a map key.
            Folder parentFolder = plan2folder.get(plan.fields().parent().get());
            getChildren(parentFolder).add(folder);
            plan.forget();
        }
    }

    @NotNull
    private static Map<Plan, Folder> createFolders(@NotNull Iterable<Plan> plans, @NotNull UiContext uiContext) {
        HashMap<Plan, Folder> plan2folder = new HashMap<>();
        for (Plan plan : plans) {
            String icon = ((InternalPlan) plan).asSharedItem().getIconHtml(uiContext, FontIcon.Size.Small);
            Folder folder = new Folder(
                    plan.getReferenceToCurrent().id(),
                    icon,
                    plan.label(),
                    null,
                    null,
                    true,
                    createPage(plan, uiContext));
            plan2folder.put(plan, folder);
            plan.forget();
        }
        return plan2folder;
    }

    @NotNull
    private ArrayList<INode> getChildren(@Nullable INode node) {
        if (node == null) {
            return topNodes;
        }
        ArrayList<INode> children = node2children.get(node);
        if (children == null) {
            children = new ArrayList<>();
            node2children.put(node, children);
        }
        return children;
    }

    @NotNull
    private static IPage createPage(@NotNull Plan plan, @NotNull UiContext uiContext) {
        // LinkedHashMap keeps the parameter order stable for both the hash and the page.
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("id", plan.getReferenceToCurrent().id());

        PortalSiteContext context = new PortalSiteContext(
                false,
                null,
                "projects",
                null,
                new ProjectScope(plan.getReferenceToCurrent().projectId()),
                uiContext.baselineRevision());

        String urlHash = PortalService.getPortal().createUrlHash(context, "plan", parameters);
        String path = createPlanPath(plan.label(), plan);
        return new JSPage("plan", null, path, urlHash, null, parameters, null, null, false, false, JSPageWidgetEnum.Plan, false);
    }

    @NotNull
    private static String createPlanPath(@NotNull String label, @NotNull Plan plan) {
        Plan parent = plan.fields().parent().get();
        if (parent == null || parent.isUnresolvable()) {
            return label + " < " + Localization.getString("navigation.topic.plans"); //$NON-NLS-1$
        }
        return createPlanPath(label + " < " + parent.label(), parent); //$NON-NLS-1$
    }

    // Gives a case-insensitive substring position, or -1 when either argument is null.
    private static int getFilterIndex(String text, String filter) {
        if (text != null && filter != null) {
            return text.toLowerCase().indexOf(filter.toLowerCase());
        }
        return -1;
    }

    // An empty filter matches any non-null text, because indexOf of "" is 0.
    public static boolean passesFilter(String text, String filter) {
        if (getFilterIndex(text, filter) >= 0) {
            return true;
        }
        return false;
    }

    private PlansData() {
    }
}
