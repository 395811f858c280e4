/*
 * Keeps the work item form's layout as a lazily compiled view: the source layout, a user filter,
 * an on/off switch for that filter and a bulk-edit filter go in, and a processed root section plus
 * a set of read-only field ids come out. Setters store the new input and mark the compiled result
 * old. Most of them also notify listeners with layoutChanged. The next call to
 * compileLayoutIfRequired, or to either debug getter, rebuilds the section and the read-only set.
 * That rebuild also produces an HTML debug text and a short note label, then pushes the read-only
 * set to listeners.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.alm.portal.web.shared.layouts.FieldIdHelper;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutFilter;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceLayout;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.filter.CompiledFiltering;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.filter.CompositeLayoutFilter;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.filter.IFilteringCompositeModel;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WorkItemLayouterModel implements IFilteringCompositeModel {
    
    /**
     * layoutChanged tells listeners that an input changed and a recompile is pending;
     * readOnlyFieldsChanged hands them the read-only set produced by a compile.
     */
    public interface Listener {
        void layoutChanged(WorkItemLayouterModel model);
        void readOnlyFieldsChanged(Set<String> newReadOnlyFields);
    }

    /**
     * Both callbacks do nothing here, so a subclass overrides only the one it cares about.
     */
    public static abstract class DefaultListener implements Listener {
        @Override
        public void layoutChanged(WorkItemLayouterModel layouterModel) {
            //do nothing
        }
        @Override
        public void readOnlyFieldsChanged(Set<String> newReadOnlyFields) {
            //do nothing
        }

    }
    
    private List<Listener> listeners = new ArrayList<Listener>();
    private SourceLayout sourceLayout;
    private ILayoutSection lastCompiledSection;
    
    private boolean isCompiledLayoutOld; //lastCompiledSection is outdated and must be recompiled
    
    private CompiledFiltering filterModel;
    private ILayoutFilter bulkEditFilter;
     
    private boolean isFilterEnabled; 
    private final ICustomFieldAccesor customFieldAccesor;
    
    private String pdiDebugInfo = "";
    private String extendedInfoLabel = "";
    /**
     * Replaced by a new set on each compile rather than cleared, so a set already handed to
     * listeners is not altered by later compiles.
     */
    private Set<String> lastCompiledReadOnlyFields = new HashSet<String>();
    
    //Additional read-only fields set from outside, always added to the compiled read-only fields
    private List<String> readOnlyFields = new ArrayList<String>();
    
    public WorkItemLayouterModel(ICustomFieldAccesor customFieldAccesor) {
        this.customFieldAccesor = customFieldAccesor;
    }
    
    public CompiledFiltering getUserFilter() {
        return filterModel;
    }
    
    private void setLastLayoutIsOld() {
        this.isCompiledLayoutOld = true;
    }
    
    @Override
    public boolean hasFilterModel() {
        if (filterModel != null) {
            return true;
        }
        return false;
    }
    
    /**
     * With forceSetting false, an equal filter is ignored with no notification; true always stores
     * it, marks the layout old and fires layoutChanged. A non-null filter is expected to carry a
     * compiledFilter, which createFinalFilter uses.
     */
    public void setUserFilter(CompiledFiltering newUserFilter,boolean forceSetting) {
        if (!forceSetting && (JSSharedUtil.areEqual(filterModel, newUserFilter))) {
            return;
        }
        this.filterModel = newUserFilter;
        if (filterModel != null) {
            Logger.assertLog(filterModel.compiledFilter != null, "filterModel's compiledFilter is null");
        }
        setLastLayoutIsOld();
        fireLayoutChanged();
    }

    @Override
    public boolean isFilterEnabled() {
        return isFilterEnabled;
    }
    
    @Override
    public void setFilterEnabled(boolean newValue) {
        if (isFilterEnabled == newValue) {
            return;
        }
        isFilterEnabled = newValue;
        setLastLayoutIsOld();
        fireLayoutChanged();
    }
    
    /**
     * Stores the list without marking the layout old or notifying, so these ids reach
     * lastCompiledReadOnlyFields only at the next compile that some other change triggers.
     */
    public void setReadOnlyFields(List<String> readOnlyFields) {
        this.readOnlyFields = readOnlyFields;
    }

    /**
     * Same equality and force rule as setUserFilter; a null layout or one without a root section
     * is reported through the assertion log but still stored.
     */
    public void setSourceLayout(SourceLayout newSourceLayout,boolean forceSetting) {
        if (!forceSetting && (JSSharedUtil.areEqual(sourceLayout, newSourceLayout))) {
            return;
        }
        this.sourceLayout = newSourceLayout;
        Logger.assertLog(newSourceLayout != null && newSourceLayout.getRootSection() != null, "Source Layout cannot be null");
        setLastLayoutIsOld();
        fireLayoutChanged();
    }
    
    /**
     * Unlike the other setters this only marks the layout old and does not fire layoutChanged, so
     * a new bulk-edit filter shows up only when something next compiles.
     */
    public void setBulkEditFilter(ILayoutFilter newBulkEditFilter) {
        if(JSSharedUtil.areEqual(this.bulkEditFilter, newBulkEditFilter)) {
            return;
        }
        this.bulkEditFilter = newBulkEditFilter;
        setLastLayoutIsOld();
    }
    
    public ILayoutSection getLastCompiledLayout() {
        return lastCompiledSection;
    }
    
    /**
     * Compiles only when nothing is compiled yet or an input changed. With no source layout it
     * does nothing, so the old flag stays set and the previous section, possibly null, is kept.
     */
    public void compileLayoutIfRequired() {
        if (lastCompiledSection == null || isCompiledLayoutOld) {
            if (sourceLayout != null) {
                // The flag is cleared before processing, so a setter called during the compile
                // sets it again and forces another rebuild.
                isCompiledLayoutOld = false;
                ILayoutFilter filter = createFinalFilter();
                lastCompiledSection = sourceLayout.getRootSection().getProcessed(filter,customFieldAccesor);
                compileReadOnlyFields(filter);
                Logger.assertLog(lastCompiledSection != null, "Compiled layout is null");
            }
        }
    }
    
    private boolean isFilterApplied() {
        if (isFilterEnabled && hasFilterModel()) {
            return true;
        }
        return false;
    }
    
    /**
     * The set is built from the layout's read-only meta field ids, turned into field ids through
     * the custom field accessor, plus the user filter's read-only fields when filtering is
     * applied. Fields the final filter hides are then removed, and the externally set ids are
     * added. The debug HTML and the note label are derived from the result before it is stored and
     * sent to listeners.
     */
    private void compileReadOnlyFields(ILayoutFilter filter) {
        Set<String> readOnly = new HashSet<String>();
        readOnly.addAll(FieldIdHelper.getParsedFieldIds(customFieldAccesor, sourceLayout.getReadOnlyMetaFieldsIds()));
        if (isFilterApplied()) {
            readOnly.addAll(filterModel.compiledReadOnlyFields);
        } 
        // Fields the filter hides are not on the form, so they are dropped from the read-only set.
        if (filter != null) {
            for (Iterator <String>iter = readOnly.iterator(); iter.hasNext();) {
                String field = iter.next();
                if (filter.isFilteredOut(field)) {
                    iter.remove();
                    continue;
                }
            }
        }
        // Added after the filtering step, so these ids stay read-only even when the filter hides
        // them.
        if (readOnlyFields != null && readOnlyFields.size() > 0) {
            readOnly.addAll(readOnlyFields);
        }
        
        final StringBuilder debugStringBuilder = new StringBuilder("<h1>").append(Localization.getString("dialog.layoutsAndFilterInfo.label")).append("</h1>");
        
        debugStringBuilder.append(sourceLayout.toString());
        debugStringBuilder.append(isFilterApplied() ? filterModel.toString() : "<h2>" + Localization.getString("dialog.layoutsAndFilterInfo.label.noFiltering") + "</h2>");
        
        if (readOnly.isEmpty()) {
            debugStringBuilder.append("<h2>").append(Localization.getString("dialog.layoutsAndFilterInfo.label.noReadOnlyFields")).append("</h2>");
        } else {
            debugStringBuilder.append("<h2>").append(Localization.getString("dialog.layoutsAndFilterInfo.label.overallReadOnlyFields")).append("</h2> <ul>");
            debugStringBuilder.append("<li>").append(Localization.getString("dialog.layoutsAndFilterInfo.label.finalEeadOnlyFields")).append(" = ").append(readOnly.toString()).append("</li>");
            debugStringBuilder.append("</ul>");
        }
        
        pdiDebugInfo = debugStringBuilder.toString();
        // For example, two layout ids plus one filter id, none hidden and the filter applied, give
        // a size of 3. The label is then the filterAndLayout message with "3".
        if (readOnly.isEmpty()) {
            extendedInfoLabel = "";
        } else {
            if (isFilterApplied()) {
                // True only when the layout declares read-only ids and every one of them made it
                // into the final set; an empty layout list gives the filter-only message.
                final boolean hasLayoutReadOnlyFields = !sourceLayout.getReadOnlyMetaFieldsIds().isEmpty() && readOnly.containsAll(sourceLayout.getReadOnlyMetaFieldsIds());
                extendedInfoLabel = hasLayoutReadOnlyFields 
                        ? Localization.getString("form.workitem.message.filteringNote.filterAndLayout", String.valueOf(readOnly.size()))
                        : Localization.getString("form.workitem.message.filteringNote.filter", String.valueOf(readOnly.size()));
            } else {
                extendedInfoLabel = Localization.getString("form.workitem.message.filteringNote.layout", String.valueOf(readOnly.size()));
            }
        }
        lastCompiledReadOnlyFields = readOnly;
        fireLastCompiledReadOnlyChangedAgain();
    }
    
    /**
     * Compiles first if needed, so the text always matches the current inputs.
     */
    @Override
    public String getDebugPopup() {
        compileLayoutIfRequired();
        return pdiDebugInfo;
    }
    
    @Override
    public String getDebugInfoLabel() {
        compileLayoutIfRequired();
        return extendedInfoLabel;
    }
    
    /**
     * Returns null when there is nothing to filter. The user filter counts only while it is
     * enabled and present. With a bulk-edit filter, CompositeLayoutFilter decides whether to
     * combine the two or return one of them.
     */
    private ILayoutFilter createFinalFilter() {
        final ILayoutFilter custom = isFilterApplied() ? filterModel.compiledFilter : null;
        if (bulkEditFilter != null) {
            return CompositeLayoutFilter.createFilterIfNeeded(bulkEditFilter, custom);
        }
        return custom;
    }
    
    public void fireLayoutChanged() {
        for (Listener listener : listeners) {
            listener.layoutChanged(this);
        }
    }
    
    /**
     * Called after each compile with the stored set. An empty listener list is only reported
     * through the assertion log.
     */
    public void fireLastCompiledReadOnlyChangedAgain() {
        Logger.assertLog(!listeners.isEmpty(), "No read Only listeners");
        for (Listener listener : listeners) {
            listener.readOnlyFieldsChanged(lastCompiledReadOnlyFields);
        }
    }
    
    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }
    
    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    public Set<String> getLastCompiledReadOnlyFields() {
        return lastCompiledReadOnlyFields;
    }
}
