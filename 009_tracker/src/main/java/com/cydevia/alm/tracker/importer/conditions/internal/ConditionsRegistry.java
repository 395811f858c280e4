package com.cydevia.alm.tracker.importer.conditions.internal;

import com.cydevia.alm.tracker.importer.conditions.IConditionsRegistry;
import com.cydevia.alm.tracker.importer.conditions.ITextCondition;
import com.cydevia.alm.tracker.importer.conditions.ITextConditionDescriptor;
import com.cydevia.platform.i18n.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the text conditions by id in registration order; the start registers the built-in ones.
 * Names and tooltips are looked up under "core.import.condition.&lt;id&gt;.name", ".tooltip",
 * ".negativeName" and ".negativeTooltip".
 */
public class ConditionsRegistry implements IConditionsRegistry {

    /**
     * LinkedHashMap keeps registration order for lookups; the descriptors list keeps the same
     * order for display.
     */
    private final Map<String, ITextCondition> conditions = new LinkedHashMap<String, ITextCondition>();
    private final List<ITextConditionDescriptor> descriptors = new ArrayList<ITextConditionDescriptor>();

    /**
     * id and hasArgument are final because the anonymous descriptor captures them.
     */
    public void addTextCondition(final String id, final boolean hasArgument, ITextCondition condition) {
        conditions.put(id, condition);
        descriptors.add(new ITextConditionDescriptor() {
            public String getId() {
                return id;
            }

            public boolean hasArgument() {
                return hasArgument;
            }

            // Looked up on each call, so the text follows the current localization, e.g. key
            // "core.import.condition.containsWords.name".
            public String getName() {
                return Localization.getString("core.import.condition." + id + ".name");
            }

            public String getTooltip() {
                return Localization.getString("core.import.condition." + id + ".tooltip");
            }

            public String getNegativeName() {
                return Localization.getString("core.import.condition." + id + ".negativeName");
            }

            public String getNegativeTooltip() {
                return Localization.getString("core.import.condition." + id + ".negativeTooltip");
            }
        });
    }

    public ITextCondition getTextCondition(String id) {
        return conditions.get(id);
    }

    /**
     * Returns the live list, so later registrations show up in a list fetched earlier.
     */
    public List<ITextConditionDescriptor> getTextConditionDescriptors() {
        return descriptors;
    }
}
