/*
 * Builds and drives the source side of an enumeration mapping editor: a one-column grid holding a
 * name label, a search box, a filtered list box of source options and a control panel. Selecting a
 * source item pushes the set of dependent ids it maps to into the dependent component, and a click
 * on a dependent item toggles that item in the selected source item's mapping. The nested
 * SourceEnumComponentInitRequest runs on the server to load option lists and any stored mapping
 * before the component is built. SaveRequest writes the edited mapping back as relation pairs and
 * reloads all mappings afterwards.
 */
package com.cydevia.alm.shared.portal.editors.cfdesigner;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.CanBePersistedAndLoadedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.EnumOption;
import com.cydevia.alm.shared.api.config.internal.FieldMapping;
import com.cydevia.alm.shared.api.config.internal.FieldMappingItem;
import com.cydevia.alm.shared.api.config.internal.MappingConfigurationUpdater;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.portal.editors.cfdesigner.DependentEnumMappingComponent.DependentEnumListBoxItem;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;
import com.cydevia.alm.shared.widget.listbox.SharedListBox.SelectionListener;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.portal.shared.EnumTypeData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SourceEnumMappingComponent {

    /**
     * Style name given to the list box in createListBox; it is public so other code can refer to
     * the same name.
     */
    public static final String LIST_BOX_STYLE = "cydevia-DependentEnum-SourceEnumComponent-ListBox";

    @NotNull
    private UiContext context;

    @NotNull
    private SharedGrid mainGrid;

    private SharedListBox<SourceEnumListBoxItem> listBox;

    private SharedSearchComponent searchBox;

    @NotNull
    private DependentEnumMappingComponent dependentEnumMappingComponent;

    /**
     * Keyed by source option id, each value being the set of dependent option ids that source maps
     * to, the same shape createMapping builds from stored FieldMappingItems; update replaces it
     * and createSaveRequest hands this exact reference to the save request.
     */
    @NotNull
    private StrictMap<String, Set<String>> mapping;

    public SourceEnumMappingComponent(@NotNull UiContext context,
                                      @NotNull DependentEnumMappingComponent dependentEnumMappingComponent,
                                      @NotNull final StrictListImpl<SourceEnumListBoxItem> items,
                                      @NotNull final StrictMap<String, Set<String>> mapping,
                                      @NotNull final EnumTypeData enumTypeData) {
        this.context = context;
        this.dependentEnumMappingComponent = dependentEnumMappingComponent;
        this.mapping = mapping;

        // Four rows by one column: row 0 holds the enumeration name, row 1 the search box, row 2
        // the list box and row 3 the control panel, matching the get...Cell helpers at the end of
        // the class.
        mainGrid = context.create().composite().grid().resize(4, 1);
        createEnumerationNameLabel(enumTypeData);
        // The search box must exist before createListBox runs, because createFilter wraps
        // searchBox and createListBox calls searchBox.registerViewer(listBox).
        createSearchBox();
        createListBox(items, enumTypeData);
        selectFirstItem();
    }

    private void createEnumerationNameLabel(@NotNull  EnumTypeData enumerationName) {
        SharedLabel label = context.create().simple().label(enumerationName.getName()
                                                            + context.localization().getString("definition.colon"))
                                   .setStylePrimaryName("cydevia-DependentEnum-EnumComponent-NameLabel");
        getEnumarionNameCell().setWidget(label);
    }

    private void createSearchBox() {
        searchBox = context.create().input().search().setStylePrimaryName("cydevia-DependentEnum-EnumComponent-Search");
        getSearchBoxCell().setWidget(searchBox);
    }

    private void createListBox(@NotNull final StrictListImpl<SourceEnumListBoxItem> items, @NotNull final EnumTypeData enumTypeData) {
        listBox = context.create().listBox().plain();
        listBox.setKeepSelectedWhenFilter(true);
        listBox.addStyleName(LIST_BOX_STYLE);
        listBox.setItems(items);
        listBox.addFilter(createFilter());
        // Handles every click on the dependent list: it toggles the clicked dependent item for the
        // currently selected source item, or shows an alert when no source item is selected.
        dependentEnumMappingComponent.addItemClickHandler(new Runnable() {

            @Override
            public void run() {
                SourceEnumListBoxItem selectedItem = listBox.getSelectedItem();
                DependentEnumListBoxItem dependentSelectedItem = dependentEnumMappingComponent.getSelectedItem();
                // Only alerts; it does not stop the handler, and the null check below is what
                // skips the mapping change.
                checkNoItemsOrNotSelected(enumTypeData, selectedItem);

                if (selectedItem != null && dependentSelectedItem != null) {
                    // The dependent item's selected flag is flipped before it is passed to
                    // updateMapping, and the item is then refreshed from the source item's
                    // mapped-to set, using an empty set when that set is null.
                    dependentSelectedItem.setSelected(!dependentSelectedItem.isSelected());
                    selectedItem.updateMapping(dependentSelectedItem, context);
                    Set<String> mappedTo = selectedItem.getMappedTo();
                    dependentSelectedItem.update(mappedTo == null
                                                               ?
                                                               Collections.<String> emptySet()
                                                               :
                                                                  mappedTo);
                }
                // Runs after every click, whether or not the mapping changed, leaving the
                // dependent component with no selected item.
                dependentEnumMappingComponent.selectItem(null);
            }

            // Picks one of three messages when nothing is selected: an empty list gives the
            // no-items message, with the object-enum variant (name plus parameter name) when the
            // type has a parameter, and a non-empty list gives the prompt to pick a source item
            // first.
            private void checkNoItemsOrNotSelected(@NotNull final EnumTypeData enumTypeData, @Nullable AbstractEnumListBoxItem selectedItem) {
                
                if (selectedItem == null) {
                    String message = null;

                    if (listBox.getItems().isEmpty()) {
                        if (enumTypeData.hasParameter()) {
                            message = context.localization().getString("dialog.enumerationMapping.message.noItemsObjectEnum", new String[] {
                                                                           enumTypeData.getName(), enumTypeData.getParameterName() });
                        } else {
                            message = context.localization().getString("dialog.enumerationMapping.message.noItemsEnum",
                                                                       new String[] { enumTypeData.getName() });
                        }
                    } else {
                        message = context.localization().getString("dialog.enumerationMapping.message.selectItemFromSourceEnum", new String[] { enumTypeData.getName() });
                    }

                    context.browserProxy().alert(message);
                }
            }
        });
        // Keeps the dependent list in step with the source selection: the dependent items are
        // updated with the new source's mapped-to ids, or an empty set when nothing is selected or
        // its set is null, and the dependent component is then filtered again.
        listBox.addSelectionListener(new SelectionListener() {

            @Override
            public void selectionChanged() {
                SourceEnumListBoxItem selectedItem = listBox.getSelectedItem();
                if (selectedItem != null) {
                    Set<String> mappedTo = selectedItem.getMappedTo();
                    dependentEnumMappingComponent.updateItems(mappedTo == null
                                                                            ?
                                                                            Collections.<String> emptySet()
                                                                            :
                                                                               mappedTo);
                } else {
                    dependentEnumMappingComponent.updateItems(Collections. <String> emptySet());
                }
                dependentEnumMappingComponent.filter();
            }
        });
        searchBox.registerViewer(listBox);
        getListBoxCell().setWidget(listBox);
        createControlPanelWithFilter();
    }

    /**
     * An empty list leaves nothing selected, which the click handler later reports with the
     * no-items message.
     */
    private void selectFirstItem() {
        if (!listBox.getItems().isEmpty()) {
            listBox.setSelectedItem(listBox.getItemByIndex(0));
        }
    }

    @NotNull
    private SharedViewerFilter<SourceEnumListBoxItem> createFilter() {
        // Narrows the source list by the text in the search box; this is why searchBox must be
        // created first.
        return new SearchComponentFilter<SourceEnumListBoxItem>(searchBox);
    }

    private void createControlPanelWithFilter() {
        // Accepts only source items that report selected items, so the control panel can restrict
        // the list to sources that already have mappings.
        SharedViewerFilter<SourceEnumListBoxItem> filter = new SharedViewerFilter<SourceEnumListBoxItem>() {

            @Override
            public boolean select(@NotNull SourceEnumListBoxItem item) {
                return item.hasSelectedItems();
            }
        };
        EnumMappingListBoxControlPanel<SourceEnumListBoxItem> controlPanel = new EnumMappingListBoxControlPanel<SourceEnumListBoxItem>(
                                                                                                                                        context, filter, listBox, true);
        getSelectionCell().setWidget(controlPanel.getWidget());
    }

    @NotNull
    public StrictMap<String, Set<String>> getMapping() {
        return mapping;
    }

    /**
     * Replaces items and mapping together, then keeps the previous selection by option id when
     * that option is still present and otherwise falls back to the first item.
     */
    public void update(@NotNull final StrictListImpl<SourceEnumListBoxItem> items, @NotNull final StrictMap<String, Set<String>> mapping) {
        this.mapping = mapping;
        // Read before setItems, since the new item list replaces the objects the old selection
        // referred to.
        SourceEnumListBoxItem selectedItem = listBox.getSelectedItem();
        listBox.setItems(items);
        tryRestoreLastSelectedItem(selectedItem);
        if (listBox.getSelectedItem() == null) {
            selectFirstItem();
        }
    }

    private void tryRestoreLastSelectedItem(@Nullable SourceEnumListBoxItem lastSelectedItem) {
        if (lastSelectedItem != null) {
            for (SourceEnumListBoxItem sourceEnumListBoxItem : listBox.getItems()) {
                // Matched by enum option id rather than object identity because the new list holds
                // new item objects; the first match wins.
                if (StringUtils.areEqual(sourceEnumListBoxItem.getEnumOption().getId(), lastSelectedItem.getEnumOption().getId())) {
                    listBox.setSelectedItem(sourceEnumListBoxItem);
                    break;
                }
            }
            
        }
    }

    /**
     * Filled on the client with ids, queries and flags, then initialize runs on the server and
     * fills the item lists, mapping and used names that the component is built from.
     */
    public static class SourceEnumComponentInitRequest implements CanBeInitializedOnServer {

        public String sourceEnumId;

        @Nullable
        public String sourceQuery;

        public String dependentEnumId;

        @Nullable
        public String dependentQuery;

        public String mappingId;

        public Scope scope;

        @NotNull
        public StrictListImpl<SourceEnumListBoxItem> sourceListItems = new StrictListImpl<SourceEnumListBoxItem>();

        @NotNull
        public StrictListImpl<DependentEnumListBoxItem> dependentListItems = new StrictListImpl<DependentEnumListBoxItem>();

        public FieldMapping fieldMapping;

        public StrictMap<String, Set<String>> mapping;

        public boolean showTypeSpecific;

        @Nullable
        public String typeId;

        public StrictListImpl<String> usedMappingNames = new StrictListImpl<String>();

        /**
         * When true, initialize neither discards the mapping sent by the client nor rebuilds it
         * from the stored configuration.
         */
        public boolean keepUnsavedValues = false;

        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            // These ids are used as given unless mappingId names a stored mapping, whose from and
            // to enumeration ids then take precedence.
            String fromEnumId = sourceEnumId;
            String toEnumId = dependentEnumId;
            if (!keepUnsavedValues) {
                mapping = new StrictMapImpl<String, Set<String>>();
            }
            if (mappingId != null) {
                fieldMapping = transaction.getConfiguration(scope).enumeration().getMapping(mappingId);
                if (fieldMapping == null) {
                    // A mappingId that does not resolve stops initialization with a
                    // RuntimeException instead of continuing with an empty mapping.
                    throw new RuntimeException("Mapping Configuration with ID: " + mappingId + " does not exist.");
                }
                fromEnumId = fieldMapping.getFromTypeAnalyzer().getEnumId();
                toEnumId = fieldMapping.getToTypeAnalyzer().getEnumId();
                if (!keepUnsavedValues) {
                    createMapping();
                }
            }
            // A query is appended in brackets, so enum id status with query q becomes status[q]; a
            // leading @ is kept, so isObjectEnum still recognises object enumerations.
            if (sourceQuery != null) {
                fromEnumId += "[" + sourceQuery + "]";
            }
            if (dependentQuery != null) {
                toEnumId += "[" + dependentQuery + "]";
            }
            // Each source item is built with the same mapping instance held in this request.
            sourceListItems = initSourceListBoxItems(mapping, fromEnumId, transaction);
            dependentListItems = initDependentListBoxItems(transaction, toEnumId);
            // Must follow both list builds, because the valid ids come from the dependent items
            // and are set on the source items.
            setupValidIds();
            fillUsedMappingNames(transaction);
        }

        private void setupValidIds() {
            // One set of all dependent option ids, and the same instance is given to every source
            // item.
            Set<String> validIds = new HashSet<String>();
            for (DependentEnumListBoxItem dependentItem : dependentListItems) {
                validIds.add(dependentItem.getEnumOption().getId());
            }
            for (SourceEnumListBoxItem sourceItem : sourceListItems) {
                sourceItem.setValidIds(validIds);
            }
        }

        /**
         * Collects the name of every mapping in the scope, skipping null names; a name used by
         * several mappings is added once per mapping.
         */
        private void fillUsedMappingNames(@NotNull InternalReadOnlyTransaction transaction) {
            ImmutableStrictList<FieldMapping> allMappings = transaction.getConfiguration(scope).enumeration().getAllMappings();
            for (FieldMapping fieldMapping : allMappings) {
                String name = fieldMapping.getName();
                if (name != null) {
                    usedMappingNames.add(name);
                }
            }
        }

        /**
         * Groups the stored pairs by source value, so items (a to x), (a to y) and (b to x)
         * produce the entries a with x and y, and b with x; repeated pairs collapse in the
         * HashSet.
         */
        private void createMapping() {
            for (FieldMappingItem item : fieldMapping.getMappingItems()) {
                Set<String> toItems = mapping.get(item.getFromValue());
                if (toItems == null) {
                    toItems = new HashSet<String>();
                    mapping.put(item.getFromValue(), toItems);
                }
                toItems.add(item.getToValue());
            }
        }

        /**
         * getOptions can return several options with the same id, one per work item type, so items
         * are keyed by id and only the first option seen for an id becomes an item.
         */
        @NotNull
        private StrictListImpl<SourceEnumListBoxItem> initSourceListBoxItems(@NotNull StrictMap<String, Set<String>> mapFromTo,
                                                                             @NotNull String fromEnumId, @NotNull InternalReadOnlyTransaction transaction) {
            ImmutableStrictList<EnumOption> sourceOptions = getOptions(transaction, fromEnumId);
            StrictMap<String, SourceEnumListBoxItem> sourceListItems = new StrictMapImpl<String, SourceEnumListBoxItem>();

            for (EnumOption sourceEnumOption : sourceOptions) {
                String id = sourceEnumOption.getId();

                AbstractEnumListBoxItem item = sourceListItems.get(id);
                if (item == null) {
                    sourceListItems.put(id, new SourceEnumListBoxItem(sourceEnumOption, mapFromTo));
                }
            }
            setupOptionalLabels(sourceOptions, sourceListItems.values(), fromEnumId);
            return new StrictListImpl<SourceEnumListBoxItem>(sourceListItems.values());
        }

        @NotNull
        private StrictListImpl<DependentEnumListBoxItem> initDependentListBoxItems(@NotNull InternalReadOnlyTransaction transaction, @NotNull String enumId) {
            ImmutableStrictList<EnumOption> dependentOptions = getOptions(transaction, enumId);
            StrictMap<String, DependentEnumListBoxItem> dependentListItems = new StrictMapImpl<String, DependentEnumListBoxItem>();

            for (EnumOption dependentEnumOption : dependentOptions) {
                String id = dependentEnumOption.getId();

                AbstractEnumListBoxItem item = dependentListItems.get(id);
                if (item == null) {
                    dependentListItems.put(id, new DependentEnumListBoxItem(dependentEnumOption));
                }
            }
            setupOptionalLabels(dependentOptions, dependentListItems.values(), enumId);
            return new StrictListImpl<DependentEnumListBoxItem>(dependentListItems.values());
        }

        /**
         * Returns at once for type-specific lists and object enumerations; otherwise each item
         * whose id appears with more than one label gets its other labels as optional labels.
         */
        private <T extends AbstractEnumListBoxItem> void setupOptionalLabels(@NotNull ImmutableStrictList<EnumOption> enumOptions,
                                                                             @NotNull Collection<T> listItems,
                                                                             @NotNull String enumId) {
            if (showTypeSpecific || isObjectEnum(enumId)) {
                return;
            }
            StrictMap<String, Set<String>> labels = collectLabels(enumOptions);
            for (AbstractEnumListBoxItem enumListBoxItem : listItems) {
                StrictListImpl<String> optionalLabels = getOptionalLabelsForEnum(labels, enumListBoxItem.getEnumOption());
                if (optionalLabels != null) {
                    enumListBoxItem.setOptionalLabels(optionalLabels);
                }
            }
        }

        /**
         * Object enumeration ids are recognised only by a leading @ character.
         */
        private boolean isObjectEnum(@NotNull String enumId) {
            return enumId.startsWith("@");
        }

        @Nullable
        private StrictListImpl<String> getOptionalLabelsForEnum(@NotNull StrictMap<String, Set<String>> labels, EnumOption sourceEnumOption) {

            // Example: id open collected with labels Open and New, option label Open, leaves the
            // list containing New; when only the option's own label was collected, the set becomes
            // empty and null is returned, so no optional labels are set.
            if (!labels.isEmpty()) {
                Set<String> optionalLabels = labels.get(sourceEnumOption.getId());
                if (optionalLabels != null) {
                    // Removes from the set held in the labels map itself; this is harmless here
                    // because each id belongs to exactly one item and is looked up once.
                    optionalLabels.remove(sourceEnumOption.getLabel());
                    if (!optionalLabels.isEmpty()) {
                        return new StrictListImpl<String>(optionalLabels);
                    }
                }
            }
            return null;
        }

        @NotNull
        private StrictMap<String, Set<String>> collectLabels(@NotNull ImmutableStrictList<EnumOption> availableOptions) {
            StrictMap<String, Set<String>> result = new StrictMapImpl<String, Set<String>>();
            for (EnumOption availableOption : availableOptions) {
                String id = availableOption.getId();
                Set<String> labels = result.get(id);
                if (labels == null) {
                    // LinkedHashSet keeps labels in the order first seen and drops repeated labels
                    // for the same id.
                    labels = new LinkedHashSet<String>();
                    result.put(id, labels);
                }
                labels.add(availableOption.getLabel());
            }
            return result;
        }

        /**
         * Three cases: type-specific mode returns the options for typeId, object enumerations
         * return all options, and otherwise the general options are followed by the options for
         * every work item type, with duplicates left for the callers to collapse by id.
         */
        @NotNull
        private ImmutableStrictList<EnumOption> getOptions(@NotNull InternalReadOnlyTransaction transaction, @NotNull String enumId) {
            StrictListImpl<EnumOption> enumOptions = null;
            if (showTypeSpecific) {
                return transaction.getConfiguration(scope).enumeration().getAvailableOptions(enumId, typeId);
            }
            if (isObjectEnum(enumId)) {
                return transaction.getConfiguration(scope).enumeration().getAllOptions(enumId);
            }
            enumOptions = new StrictListImpl<EnumOption>(
                                                                                       transaction.getConfiguration(scope).enumeration()
                                                                                                  .getAvailableOptions(enumId, null));

            // also collect the options specific to each work item type
            ImmutableStrictList<EnumOption> wiTypes = transaction.getConfiguration(scope).enumeration().getAllOptions("work-item-type");
            for (EnumOption wiType : wiTypes) {
                enumOptions.addAll(transaction.getConfiguration(scope).enumeration().getAvailableOptions(enumId, wiType.getId()));
            }
            return enumOptions.toImmutable();
        }
    }

    /**
     * Only the mapping is filled in; scope, mappingId, editMode, name and the type ids stay at
     * their defaults and must be set by the caller before the request is persisted.
     */
    @NotNull
    public SaveRequest createSaveRequest() {
        SaveRequest saveRequest = new SaveRequest();
        saveRequest.mappingsForSave = mapping;
        return saveRequest;
    }

    /**
     * Persisted on the server in a write transaction; loadAfterPersist then fills mappings with
     * the refreshed list for the client.
     */
    public static class SaveRequest implements CanBePersistedAndLoadedOnServer {
        public Scope scope;

        public String mappingId;

        public boolean editMode;

        public String name;

        public String fromType;

        public String toType;

        public StrictMap<String, Set<String>> mappingsForSave;

        public ImmutableStrictList<FieldMapping> mappings;

        @Override
        @GwtIncompatible
        public void persist(@NotNull InternalWriteTransaction transaction) {
            // A new mapping gets an id derived from its name; in edit mode the mappingId set by
            // the caller is used unchanged.
            if (!editMode) {
                String newMappingId = createUniqueMappingId(transaction);
                mappingId = newMappingId;
            }

            MappingConfigurationUpdater mappingConfiguration = transaction.updateConfiguration(scope).enumerations().mappingConfiguration(mappingId);
            if (editMode) {
                // In edit mode the existing configuration is cleared and its from and to types are
                // not set here; a new one gets both type ids. Either way, every relation is
                // written again from mappingsForSave.
                mappingConfiguration.clear();
            } else {
                mappingConfiguration.setFromTypeId(fromType);
                mappingConfiguration.setToTypeId(toType);
            }
            mappingConfiguration.setName(name);

            prepareMappingItems(mappingConfiguration);

            mappingConfiguration.save();
        }

        private void prepareMappingItems(@NotNull MappingConfigurationUpdater mappingConfiguration) {
            // Adds one relation per source id and dependent id pair; a null set is skipped and an
            // empty set adds nothing, so that source ends up without relations.
            for (Map.Entry<String, Set<String>> entry : mappingsForSave.entrySet()) {
                Set<String> mapToValues = entry.getValue();
                if (mapToValues != null) {
                    for (String mapToValue : mapToValues) {
                        mappingConfiguration.addRelation(entry.getKey(), mapToValue);
                    }
                }
            }

        }

        @NotNull
        private String createUniqueMappingId(@NotNull InternalWriteTransaction transaction) {
            // Example: if the cleaned name Priority is taken, Priority_1 is tried, then
            // Priority_2, and so on; the counter is always appended to the unchanged base, never
            // to the last attempt.
            String newMappingId = InvalidChars.ID.server().replaceInvalidChars(name);
            FieldMapping mapping = transaction.getConfiguration(scope).enumeration().getMapping(newMappingId);
            int i = 1;
            String newMappingIdBase = newMappingId;
            while (mapping != null) {
                newMappingId = newMappingIdBase + "_" + i;
                mapping = transaction.getConfiguration(scope).enumeration().getMapping(newMappingId);
                i++;
            }
            return newMappingId;
        }

        @Override
        @GwtIncompatible
        public void loadAfterPersist(@NotNull InternalReadOnlyTransaction transaction) {
            // Reloads every mapping in the scope so the client receives the list with the
            // just-saved mapping included.
            this.mappings = transaction.getConfiguration(scope).enumeration().getAllMappings();
        }

    }

    @NotNull
    public SharedWidget<?> getWidget() {
        return mainGrid;
    }

    @NotNull
    private SharedGridCell getEnumarionNameCell() {
        // Row 0 of the grid, set once in the constructor; the rows used here and in the three
        // helpers below must stay within the four rows created by resize(4, 1).
        return mainGrid.getCell(0, 0);
    }

    @NotNull
    private SharedGridCell getSearchBoxCell() {
        return mainGrid.getCell(1, 0);
    }

    @NotNull
    private SharedGridCell getListBoxCell() {
        return mainGrid.getCell(2, 0);
    }

    @NotNull
    private SharedGridCell getSelectionCell() {
        return mainGrid.getCell(3, 0);
    }
}
