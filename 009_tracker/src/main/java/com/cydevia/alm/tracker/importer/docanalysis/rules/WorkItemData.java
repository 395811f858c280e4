/*
 * Mutable holder for one work item produced by document analysis, with its level, layout and the
 * names of skipped fields. The setters fill it and the IWorkItemData getters read it back.
 */
package com.cydevia.alm.tracker.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WorkItemData implements IDocumentAnalyzer.IWorkItemData {
    private IWorkItem workItem;
    /**
     * Level and layout both start at -1 until a setter assigns them.
     */
    private int level = -1;
    private int layout = -1;
    private @NotNull List<String> skippedFields = new ArrayList<>();

    @Override
    public IWorkItem getWorkItem() {
        return workItem;
    }

    public void setWorkItem(IWorkItem workItem) {
        this.workItem = workItem;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    @Override
    public @NotNull List<String> getSkippedFields() {
        return skippedFields;
    }

    /**
     * Stores the given list object itself, so later changes to the caller's list show through
     * getSkippedFields.
     */
    public void setSkippedField(@NotNull List<String> skippedFields) {
        this.skippedFields = skippedFields;
    }

}
