package com.cydevia.alm.ui.server.plans;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.internal.PlanLinksUtil;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanRecord;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlansUtil {

    /**
     * Falls back to "priority" when the plan sets no field or only whitespace.
     */
    @NotNull
    public static String getPrioritizationField(@NotNull IPlan plan) {
        String field = plan.getPrioritizationField();
        return field != null && !field.trim().isEmpty() ? field : "priority";
    }

    private static String toEncodedUrl(PortalLink portalLink) {
        // Builds a throwaway old-wiki fragment builder only to reach its target, which turns a
        // portal link into an encoded URL string.
        HtmlBuilderTarget target = ServerUiContext.getInstance().createHtmlFragmentBuilderFor().oldWiki().target();
        return ObjectUtils.notNull(target.toEncodedUrl(portalLink));
    }

    @NotNull
    public static String getOpenInTableUrl(@NotNull IPlan plan) {
        return toEncodedUrl(getOpenInTableLink(plan));
    }
    
    @NotNull
    public static PortalLink getOpenInTableLink(@NotNull IPlan plan) {
        return createLinkUtils(plan).getOpenInTableLink();
    }
    
    @NotNull
    static String getOpenInTableUrl(@NotNull IPlan plan, @NotNull Collection<IPlanRecord> records) {
        return getOpenInTableUrl(plan, getWorkIItemsQuery(records));
    }
    
    /**
     * Builds a query matching the work items of the records, e.g. items give "id:A-1
     * OR id:A-2". Records without an item are skipped; returns null when no item remains,
     * including for an empty collection.
     */
    @Nullable
    private static String getWorkIItemsQuery(@NotNull Collection<IPlanRecord> records) {
        if (records.isEmpty()) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            for (IPlanRecord record : records) {
                IWorkItem workItem = record.getItem();
                if (workItem != null) {
                    sb.append("id:" + workItem.getId() + " OR ");
                }
            }
            if (sb.length() == 0) {
                return null;
            }
            // Drops the trailing " OR " (4 characters) left after the last term.
            return sb.substring(0, sb.length() - 4);
        }
    }
    
    @NotNull
    public static String getOpenInTableUrl(@NotNull IPlan plan, @Nullable String query) {
        return toEncodedUrl(getOpenInTableLink(plan, query));
    }
    
    @NotNull
    public static PortalLink getOpenInTableLink(@NotNull IPlan plan, String query) {
        return createLinkUtils(plan).getOpenInTableLink(query);
    }
    
    @NotNull
    public static String getPrioritizationUrl(@NotNull IPlan plan) {
        return toEncodedUrl(createLinkUtils(plan).getPrioritizationLink());
    }

    @NotNull
    private static PlanLinksUtil createLinkUtils(@NotNull IPlan plan) {
        // Links are built from the new API plan object looked up for this old API plan in a
        // read-only transaction.
        return new PlanLinksUtil(new ReadOnlyTransactionImpl().plans().getBy().oldApiObject(plan));
    }

}
