/*
 * Serves paragraph conditions, table conditions and value extractors by id from lists of
 * contributions handed in by the setters. Each setter rebuilds an id map for lookups and a
 * descriptor list sorted by name with the default-locale Collator, then wraps that list
 * unmodifiable so callers cannot reorder it. The condition and extractor getters read fields that
 * exist only after setConditions and setExtractors have run. The table fields start empty, so
 * table lookups work before setTableConditions.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphConditionDescriptor;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IRuleComponentFactory;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractor;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractorDescriptor;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RuleFactory implements IRuleComponentFactory {
    /**
     * Maps condition id to contribution; null until setConditions is called.
     */
    private Map<String, ParagraphConditionContribution> conditionsMap;
    /**
     * Holds the same contributions as conditionsMap, sorted by display name.
     */
    private List<IParagraphConditionDescriptor> conditionDescriptors;
    @NotNull
    private Map<String, ParagraphConditionContribution> tableConditionsMap = new HashMap<>();
    @NotNull
    private List<IParagraphConditionDescriptor> tableConditionDescriptors = new ArrayList<>();
    /**
     * Maps extractor id to contribution; null until setExtractors is called.
     */
    private Map<String, ValueExtractorContribution> extractorsMap;
    private List<IValueExtractorDescriptor> extractorDescriptors;

    /**
     * Replaces any earlier set rather than merging with it. When two contributions share an id,
     * the later one wins in the map, yet both stay in the descriptor list.
     */
    public void setConditions(List<ParagraphConditionContribution> contributions) {
        conditionsMap = new HashMap<String, ParagraphConditionContribution>();
        conditionDescriptors = new ArrayList<IParagraphConditionDescriptor>();

        for (ParagraphConditionContribution contribution : contributions) {
            conditionsMap.put(contribution.getId(), contribution);
            conditionDescriptors.add(contribution);
        }

        // Sorting uses the collator, so names follow locale rules rather than raw char values.
        Collections.sort(conditionDescriptors, conditionDescriptorComparator);
        conditionDescriptors = Collections.unmodifiableList(conditionDescriptors);
    }

    public void setTableConditions(List<ParagraphConditionContribution> tableContributions) {
        tableConditionsMap = new HashMap<>();
        tableConditionDescriptors = new ArrayList<>();

        for (ParagraphConditionContribution contribution : tableContributions) {
            tableConditionsMap.put(contribution.getId(), contribution);
            tableConditionDescriptors.add(contribution);
        }
        Collections.sort(tableConditionDescriptors, conditionDescriptorComparator);
        tableConditionDescriptors = Collections.unmodifiableList(tableConditionDescriptors);
    }

    public void setExtractors(List<ValueExtractorContribution> contributions) {
        extractorsMap = new HashMap<String, ValueExtractorContribution>();
        extractorDescriptors = new ArrayList<IValueExtractorDescriptor>();

        for (ValueExtractorContribution contribution : contributions) {
            extractorsMap.put(contribution.getId(), contribution);
            extractorDescriptors.add(contribution);
        }

        Collections.sort(extractorDescriptors, extractorDescriptorComparator);
        extractorDescriptors = Collections.unmodifiableList(extractorDescriptors);
    }

    /**
     * Unknown ids fail with IllegalArgumentException, while getParagraphConditionDescriptor
     * returns null for them.
     */
    @Override
    public IParagraphCondition getParagraphCondition(String name) {
        ParagraphConditionContribution contribution = conditionsMap.get(name);
        if (contribution == null) {
            throw new IllegalArgumentException("Unknown condition: " + name);
        }
        return contribution.getCondition();
    }

    @Override
    public List<IParagraphConditionDescriptor> getParagraphConditionDescriptors() {
        return conditionDescriptors;
    }

    @Override
    public IParagraphConditionDescriptor getParagraphConditionDescriptor(String name) {
        return conditionsMap.get(name);
    }

    @NotNull
    @Override
    public List<IParagraphConditionDescriptor> getTableConditionDescriptors() {
        return tableConditionDescriptors;
    }

    @Nullable
    @Override
    public IParagraphConditionDescriptor getTableConditionDescriptor(@NotNull String id) {
        return tableConditionsMap.get(id);
    }

    @NotNull
    @Override
    public IParagraphCondition getTableCondition(@NotNull String id) {
        ParagraphConditionContribution contribution = tableConditionsMap.get(id);
        if (contribution == null) {
            throw new IllegalArgumentException("Unknown condition: " + id);
        }
        return contribution.getCondition();
    }

    /**
     * As with the condition lookups, getValueExtractor throws on an unknown id and
     * getValueExtractorDescriptor returns null.
     */
    @Override
    public IValueExtractor getValueExtractor(String name) {
        ValueExtractorContribution contribution = extractorsMap.get(name);
        if (contribution == null) {
            throw new IllegalArgumentException("Unknown extractor: " + name);
        }
        return contribution.getExtractor();
    }

    @Override
    public List<IValueExtractorDescriptor> getValueExtractorDescriptors() {
        return extractorDescriptors;
    }

    @Override
    public IValueExtractorDescriptor getValueExtractorDescriptor(String name) {
        return extractorsMap.get(name);
    }

    /**
     * Both comparators read this field when they compare, not when they are created.
     */
    private Collator collator = Collator.getInstance();

    /**
     * Orders condition descriptors by getName, not by id.
     */
    private Comparator<IParagraphConditionDescriptor> conditionDescriptorComparator = new Comparator<IParagraphConditionDescriptor>() {
        @Override
        public int compare(IParagraphConditionDescriptor c1, IParagraphConditionDescriptor c2) {
            String s1 = c1.getName();
            String s2 = c2.getName();
            return collator.compare(s1, s2);
        }
    };

    /**
     * Orders extractor descriptors by getName with the same collator.
     */
    private Comparator<IValueExtractorDescriptor> extractorDescriptorComparator = new Comparator<IValueExtractorDescriptor>() {
        @Override
        public int compare(IValueExtractorDescriptor e1, IValueExtractorDescriptor e2) {
            String s1 = e1.getName();
            String s2 = e2.getName();
            return collator.compare(s1, s2);
        }
    };

}
