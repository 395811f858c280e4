/*
 * Builds the enumerated bubble for the "priority" enumeration, labelling each option with its
 * numeric value and ordering items by that value. getName stores each label's value in
 * floatValuesCache, and the sort comparator later reads values back from it by item label.
 * Priority options are identified by their "standardOptionId" property. instatiate wraps a single
 * project id into the enum-to-projects map the superclass constructor takes.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubleItem;
import com.cydevia.alm.shared.tracker.query.impl.priority.PriorityBubbleModel;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.platform.persistence.IEnumOption;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PriorityBubbleFactory extends EnumerationBubbleFactory {

    public PriorityBubbleFactory(BubbleQueryContext context, @NotNull Map<String, ? extends Set<String>> enumId2ProjectIds) {
        super("priority", context, enumId2ProjectIds);
    }

    @Override
    @NotNull
    protected String getId(IEnumOption option) {
        // Priority options report their id from the "standardOptionId" property rather than the
        // superclass id.
        if (option instanceof IPriorityOpt) {
            IPriorityOpt priorityOpt = (IPriorityOpt) option;
            return priorityOpt.getProperty("standardOptionId");
        }
        return super.getId(option);
    }

    /**
     * Maps each full display label, including its " [value]" suffix, to its priority value.
     * getName fills it and sortItems reads it. Since it is keyed by label, two options that
     * produce the same label share one entry, and the last one written wins.
     */
    private Map<String, Float> floatValuesCache = new HashMap<String, Float>();

    @Override
    protected String getShortLabel(IEnumOption option) {
        String label = option.getName();
        // A blank or whitespace-only name falls back to the option id.
        if (StringUtils.isEmptyTrimmed(label)) {
            label = getId(option);
        }
        return label;
    }

    @Override
    @NotNull
    protected String getName(IEnumOption option) {
        String label = getShortLabel(option);
        if (option instanceof IPriorityOpt) {
            IPriorityOpt priorityOpt = (IPriorityOpt) option;
            // For example, an option named "High" with value 75.0 gets the label "High [75.0]",
            // which is also its cache key.
            label += " [" + priorityOpt.getFloat() + "]";
            floatValuesCache.put(label, priorityOpt.getFloat());
        }
        return label;
    }

    @Override
    protected void sortItems() {
        // Sorting runs only when the context has no control key; otherwise the items keep their
        // existing order.
        if (context.getControlKey() == null) {
            @SuppressWarnings("null")
            Comparator<EnumeratedBubleItem> comparator = new Comparator<EnumeratedBubleItem>() {
                @Override
                public int compare(EnumeratedBubleItem o1, EnumeratedBubleItem o2) {
                    // An item with a null label on the left is placed after a labelled one, and
                    // two null labels compare equal.
                    if (o1.getLabel() == null) {
                        return o2.getLabel() == null ? 0 : 1;
                    }
                    Float float1 = getFloatValue(o1);
                    Float float2 = getFloatValue(o2);
                    // The operands are swapped to give descending order, so 75.0 comes before
                    // 50.0.
                    return float2.compareTo(float1);
                }

                protected Float getFloatValue(EnumeratedBubleItem item) {
                    Float floatValue = floatValuesCache.get(item.getLabel());
                    // A label missing from the cache ranks as 0, so such items sort after positive
                    // priorities.
                    if (floatValue == null) {
                        floatValue = 0f;
                    }
                    return floatValue;
                }
            };
            Collections.sort(result, comparator);
        }
    }

    @SuppressWarnings("nls")
    public static PriorityBubbleFactory instatiate(BubbleQueryContext context, String projectId) {
        // Builds the one-entry map "priority" -> {projectId} that the constructor expects.
        LinkedHashMap<String, HashSet<String>> enumIds = new LinkedHashMap<>();
        HashSet<String> projectIds = new HashSet<>();
        projectIds.add(projectId);
        enumIds.put("priority", projectIds);
        return new PriorityBubbleFactory(context, enumIds);
    }

    @Override
    protected EnumeratedBubbleModel createModel(List<EnumeratedBubleItem> items) {
        // Uses the priority-specific model instead of the plain enumerated one.
        return new PriorityBubbleModel(items);
    }

}
