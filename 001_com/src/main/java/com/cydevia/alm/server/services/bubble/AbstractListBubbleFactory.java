/*
 * Turns option lists gathered from one or more projects into an enumerated bubble model. A
 * subclass's collectOptions() calls collectOptions(project, options, key) once per source. That
 * call merges options by id, records the project and key each came from, and tracks whether each
 * display name occurs more than once. create() then runs collectItems(), which builds one item per
 * id in first-seen order, adds source labels to names that are not unique, and may sort the list.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubleItem;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractListBubbleFactory<T> {
    
    /**
     * Records where an option came from: the project it was collected for and the enum key it was
     * listed under. getLabel treats a null key as the default entry and a null project as the
     * default scope.
     */
    protected static class Id {
        @NotNull IProject project;
        IEnumOption key;

        public Id(IProject project, IEnumOption key) {
            this.project = project;
            this.key = key;
        }
    }

    protected final BubbleQueryContext context;
    /**
     * Filled by collectItems and also returned by getCollectedItems. It is never cleared, so a
     * second create() call appends every item again.
     */
    protected ArrayList<EnumeratedBubleItem> result = new ArrayList<EnumeratedBubleItem>();
    /**
     * Maps an option id to the distinct options that share it. The LinkedHashMap keeps first-seen
     * id order, which becomes the item order when no sort applies.
     */
    private Map<String, List<T>> id2Option = new LinkedHashMap<String, List<T>>();
    /**
     * Maps an option id to one Id per distinct option added under it. Every id in id2Option has an
     * entry here, because the first option under a new id is always added.
     */
    private Map<String, List<Id>> option2Ids = new HashMap<String, List<Id>>();
    /**
     * Maps a display name to TRUE after its first distinct option and to FALSE once another one
     * with that name is added, across all ids.
     */
    private Map<String, Boolean> uniqueLabels = new HashMap<String, Boolean>();
    /**
     * Set by useHeterogeneity; it forces case-insensitive alphabetical sorting of the items.
     */
    private boolean heterogeneousOptions;

    /**
     * Resolves a scope to the projects the user can read. With no project id, it takes all
     * projects ordered by id and keeps those contained in the scope's group. With a project id, it
     * takes just that project. A null scope yields an empty set, and projects failing
     * BubbleModelProviderImpl.canRead are removed.
     */
    public static Set<IProject> getProjectsForScope(IScope scope) {
        IProjectService projectService = (IProjectService)PlatformContext.getPlatform().lookupService(IProjectService.class);
        Set<IProject> projects = new LinkedHashSet<IProject>();
        if (scope != null) {
            if (scope.getProjectId() == null) {
                for (Object projectObj : projectService.searchProjects(null, "id")) {
                    IProject project = (IProject) projectObj;
                    projects.add(project);
                }
                projects.retainAll(PObjectTableDataProvider.getDeepContainedProjectsInGroup(scope));
            } else {
                projects.add(projectService.getProject(scope.getProjectId()));
            }
        }
        Iterator<IProject> it = projects.iterator();
        while (it.hasNext()) {
            IProject project = it.next();
            if (!BubbleModelProviderImpl.canRead(project)) {
                it.remove();
            }
        }
        return projects;
    }

    public AbstractListBubbleFactory(BubbleQueryContext context) {
        this.context = context;
    }
    
    public EnumeratedBubbleModel create() {
        collectOptions();
        return createModel(collectItems());
    }

    protected EnumeratedBubbleModel createModel(List<EnumeratedBubleItem> items) {
        EnumeratedBubbleModel result = new EnumeratedBubbleModel(items);
        result.setDefaultIcon(getDefaultIconUrl());
        return result;
    }

    private List<EnumeratedBubleItem> collectItems() {
        for (Map.Entry<String, List<T>> entry : id2Option.entrySet()) {
            String id = entry.getKey();
            List<T> values = entry.getValue();
            // The first option collected for an id supplies the item's name, icon and short label.
            T option= values.get(0);
            String label = getName(option);
            // Only names held by more than one distinct option get the source suffix. For example,
            // two options named Open under keys Bug and Task, without multi-scope, become "Open
            // (Bug, Task)". The suffix is skipped when every source label is blank.
            if (Boolean.FALSE.equals(uniqueLabels.get(label))) {
                List<String> idStrings = getIdStrings(id);
                String idStringsContent = JSSharedUtil.join(idStrings, ", ");
                if (!StringUtils.isEmptyTrimmed(idStringsContent)) {
                    String idsString = "(" + idStringsContent + ")";
                    label = label + " " +idsString;
                }
            }
            // Items whose final label is empty or whitespace are dropped. The tooltip is the id, a
            // dash, then the label.
            if (!StringUtils.isEmptyTrimmed(label)) {
                result.add(new EnumeratedBubleItem(label, id).setIcon(getIconUrl(option)).setShortLabel(getShortLabel(option)).setTooltip(id + " - " + label));
            }
        }
        sortItems();
        return result;
    }

    private boolean useOldSortingInEnumerationBubbles() {
        return uiContext().config().useOldSortingInEnumerationBubbles();
    }

    protected String getShortLabel(T option) {
        return null;
    } 

    @NotNull protected abstract String getId(@NotNull T option);
    @NotNull protected abstract String getName(@NotNull T option);
    @Nullable protected abstract String getIconUrl(@NotNull T option);
    protected abstract boolean skipItem(T option);
    @Nullable protected String getDefaultIconUrl() {
        return null;
    }

    protected void sortItems() {
        // Items are sorted by label, ignoring case, only when old sorting is configured or the
        // options are heterogeneous, and only if the context has no control key. Otherwise the
        // order of first collection stays.
        if ((useOldSortingInEnumerationBubbles() || heterogeneousOptions) && context.getControlKey() == null) {
            Comparator<EnumeratedBubleItem> comparator = new Comparator<EnumeratedBubleItem>() {
                @Override
                public int compare(EnumeratedBubleItem o1, EnumeratedBubleItem o2) {
                    return o1.getLabel().compareToIgnoreCase(o2.getLabel());
                }
            };
            Collections.sort(result, comparator);
        }
    }

    private List<String> getIdStrings(String optionId) {
        List<String> result = new ArrayList<String>();
        for (Id id : option2Ids.get(optionId)) {
            String label = getLabel(id);
            if (!StringUtils.isEmptyTrimmed(label)) {
                result.add(label);
            }

        }
        return result;
    }

    protected String getLabel(Id id) {
        // Starts from the localized default-key text and uses the key's name when a key exists. In
        // multi-scope mode it appends the localized "in <scope>" text, using the project name or
        // the default-scope text when the project is null.
        String label = getMessageForDefaultKey();
        if (id.key != null) {
            label = id.key.getName();
        }
        if (isMultiScope()) {
            IProject project = id.project;
            String scopeName = project != null ? project.getName(): localization().getString("bubblePanel.enumeratedBubble.factory.id.DefaultScope");
            label = label + " " + localization().getString("bubblePanel.enumeratedBubble.factory.id.in", new String[] {scopeName});
        }
        return label;
    }

    protected abstract boolean isMultiScope();

    protected String getMessageForDefaultKey() {
        return localization().getString("bubblePanel.enumeratedBubble.factory.id.default");
    }

    public List<EnumeratedBubleItem> getCollectedItems() {
        return result;
    }
    
    protected abstract void collectOptions();
    
    protected void collectOptions(IProject project, List<T> options, IEnumOption key) {
        // A null options list contributes nothing.
        if (options == null) {
            return;
        }
        for (T option : options) {
            if (skipItem(option)) {
                continue;
            }
            String id = getId(option);
            List<T> list = id2Option.get(id);
            if (list == null) {
                list = new ArrayList<T>();
                id2Option.put(id, list);
            }
            // A repeat with the same id and name, as judged by containsInList, is ignored. It
            // neither marks its name as non-unique nor adds another source Id.
            if (!containsInList(list, option)) {
                list.add(option);
                String name = getName(option);
                // The first distinct option with a given name stores TRUE and any later one stores
                // FALSE, which then stays FALSE.
                Boolean uniquiness = uniqueLabels.containsKey(name) ? Boolean.FALSE : Boolean.TRUE;
                uniqueLabels.put(name, uniquiness);
                List<Id> ids = option2Ids.get(id);
                if (ids == null) {
                    ids = new ArrayList<Id>();
                    option2Ids.put(id, ids);
                }
                ids.add(new Id(project, key));
            }
        }
    }

    protected void useHeterogeneity() {
        heterogeneousOptions  = true;
    }

    /**
     * Compares options by id and name rather than equals(), so separate objects describing the
     * same option count as one.
     */
    protected boolean containsInList(List<T> list, T option) {
        for (T listOption : list) {
            String optionId = getId(option);
            String listOptionId = getId(listOption);
            String optionName = getName(option);
            String listOptionName = getName(listOption);
            if (JSSharedUtil.areEqual(optionId, listOptionId) && JSSharedUtil.areEqual(optionName, listOptionName)) {
                return true;
            }
        }
        return false;
    }
    
    @NotNull protected SharedLocalization localization() {
        return uiContext().localization();
    }

    /**
     * Labels and configuration both come from the ServerUiContext singleton.
     */
    @NotNull protected UiContext uiContext() {
        return ServerUiContext.getInstance();
    }

}
