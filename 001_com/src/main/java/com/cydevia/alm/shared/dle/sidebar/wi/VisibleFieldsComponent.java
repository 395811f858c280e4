/*
 * Manages the list of fields shown for one work item layout in a field configuration dialog. The
 * list is filled either from a personal configuration saved in UI data or from the layout's
 * default start, end and sidebar field lists. The first getUiProxy call builds the list box, links
 * selection to the per-item editor in the options grid and links changes to the "as table"
 * checkbox state. It also takes every visible field out of the available fields component.
 * Personal configurations live in UI data under a key derived from the document reference, one
 * entry per layout index, and storeRenderingLayoutData writes the final list back into a rendering
 * layout; methods that touch the list box need getUiProxy to have run first.
 */
package com.cydevia.alm.shared.dle.sidebar.wi;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.rt.UserDefinedFieldsProvider;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.FieldRenderType;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("INSTANCE_VARIABLE_MAY_NOT_BE_INITIALIZED")
class VisibleFieldsComponent implements HasUiProxy {
    /**
     * Created lazily by getUiProxy and null until then, so the public methods that read it fail if
     * called earlier.
     */
    private transient SharedListBox<VisibleFieldListBoxItem> listBox;

    private transient AvailableFieldsComponent availableFieldsComponent;

    private LayoutFieldOptionsGrid fieldOptionsGrid;

    private DleModel dleModel;

    private SharedButton resetButton;

    /**
     * When true, any saved personal configuration is ignored and the list can be edited only by a
     * user who may manage the document.
     */
    private boolean onlyDefaultConfig;

    private WorkItemLayout layout;

    /**
     * Read once from the document permissions at construction; combined with onlyDefaultConfig as
     * "canManage || !onlyDefaultConfig" to decide whether editors, buttons and the checkbox are
     * enabled.
     */
    private boolean canManage;

    private VisibleFieldsComponent() {
    }

    public VisibleFieldsComponent(@NotNull DleModel dleModel, @NotNull LayoutFieldOptionsGrid grid, @NotNull AvailableFieldsComponent availableFieldsComponent, @NotNull SharedButton resetButton, @NotNull WorkItemLayout layout, boolean onlyDefaultConfig) {
        this.availableFieldsComponent = availableFieldsComponent;
        fieldOptionsGrid = grid;
        this.dleModel = dleModel;
        this.resetButton = resetButton;
        this.layout = layout;
        this.onlyDefaultConfig = onlyDefaultConfig;
        canManage = dleModel.getPermissions().canManageDocument();
    }

    @Nullable
    private PersonalLayoutConfigurationSaveData.PersonalLayoutConfiguration getPersonalConfiguration(@NotNull String layout) {
        // Returns null both when nothing is stored under the document's key and when the stored
        // data has no entry for this layout.
        PersonalLayoutConfigurationSaveData value = (PersonalLayoutConfigurationSaveData) dleModel.getUiContext().uiData().getValue(getUIDataKey());
        return value != null ? value.getConfiguration(layout) : null;
    }

    @NotNull 
    private PersonalLayoutConfigurationSaveData.PersonalLayoutConfiguration setPersonalConfiguration(@NotNull String layout, @NotNull ArrayList<VisibleFieldListBoxItem> items, boolean asTable) {
        // Starts from the data already stored for the document, or from new data if none exists,
        // so entries for other layouts are kept. It only stores the value locally; saveUIData
        // sends it afterwards.
        PersonalLayoutConfigurationSaveData value = UserDefinedFieldsProvider.getLayoutConfigurationData(availableFieldsComponent.documentReference, dleModel.getUiContext());
        value = value == null ? new PersonalLayoutConfigurationSaveData() : value;
        PersonalLayoutConfigurationSaveData.PersonalLayoutConfiguration configuration = value.createConfiguration(layout, items, asTable);
        dleModel.getUiContext().uiData().setValueWithoutChangeCheck(getUIDataKey(), value);
        return configuration;
    }

    @Override
    @NotNull
    public SharedListBox<VisibleFieldListBoxItem> getUiProxy(@NotNull UiContext context) {
        if (listBox == null) {
            createListBox(context);
            fieldOptionsGrid.setEditor(listBox);
            // The up/down buttons follow the same edit permission as the item editors.
            fieldOptionsGrid.setControlButtons(context.create().listBox().plainUpDownButtons(listBox).setEnabled(canManage || !onlyDefaultConfig));
        }
        return listBox;
    }

    private void createListBox(@NotNull UiContext context) {
        listBox = context.create().listBox().plain();
        listBox.ensureDebugId("cydevia-DleFieldConfigurationDialog-VisibleListBoxID");
        listBox.addStyleName("cydevia-DleFieldConfigurationDialog-VisibleListBox");
        listBox.addSelectionListener(new SharedListBox.SelectionListener() {
            @Override
            public void selectionChanged() {
                loadAndShowOrHideItemEditor(listBox.getSelectedItem());
            }
        });
        listBox.addChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                itemsChanged();
            }
        });
        // Items must be loaded before the checkbox is set up, because updateAsTableCheckboxState
        // scans the list box items.
        removeItemsFromAvailableAndSetupVisibleItemsLabels();

        setupAsTableCheckbox();
    }

    private void setupAsTableCheckbox() {
        // The layout index becomes the configuration key as a string, for example 3 gives "3", the
        // same form saveUIData writes.
        PersonalLayoutConfigurationSaveData.PersonalLayoutConfiguration personalConfiguration = getPersonalConfiguration("" + availableFieldsComponent.getLayoutIndex());
        // Falls back to the layout's own setting when no personal entry exists or personal entries
        // are ignored.
        if (personalConfiguration == null || onlyDefaultConfig) {
            fieldOptionsGrid.setAsTableChecked(layout.fieldsAtEndAsTable());
        } else {
            fieldOptionsGrid.setAsTableChecked(personalConfiguration.asTable());
        }
        updateAsTableCheckboxState();
    }

    private void loadAndShowOrHideItemEditor(VisibleFieldListBoxItem item) {
        // layout index -2 denotes the heading layout
        boolean isHeading = availableFieldsComponent.getLayoutIndex() == -2;
        // No editor is shown when nothing is selected, and the heading layout never gets one.
        if (item == null || isHeading) {
            fieldOptionsGrid.setEditor(null);
        } else {
            // The editor is read-only unless the user may manage the document or personal
            // configuration is allowed.
            fieldOptionsGrid.setEditor(item.getEditor(canManage || !onlyDefaultConfig));
        }
    }

    protected void removeItemsFromAvailableAndSetupVisibleItemsLabels() {
        ArrayList<VisibleFieldListBoxItem> visibleItems = getVisibleItems();
        for (VisibleFieldListBoxItem visibleItem : visibleItems) {

            // Each visible field takes its label and enum flag from the matching available entry
            // and is removed from the available list so it is not offered twice. Fields with no
            // match get the generic work item field label instead.
            AvailableFieldsComponent.FieldListBoxItem availableItem = findAvailableItem(visibleItem);
            if (availableItem != null) {
                availableFieldsComponent.removeFromListBox(availableItem);
                visibleItem.setLabel(availableItem.getLabel());
                visibleItem.isEnum = availableItem.isEnum;
            } else {
                visibleItem.setLabel(JSSharedUtil.getFieldLabel("WorkItem", visibleItem.getId()));
            }
            // Edits made inside an item's editor re-check the "as table" checkbox just like list
            // changes do.
            visibleItem.setChangeHandler(new Runnable() {
                @Override
                public void run() {
                    itemsChanged();
                }
            });
        }
        listBox.setItems(new StrictListImpl<VisibleFieldListBoxItem>(visibleItems));
    }

    @NotNull
    private ArrayList<VisibleFieldListBoxItem> getVisibleItems() {
        int layoutIndex = availableFieldsComponent.getLayoutIndex();
        if (!onlyDefaultConfig) {
            PersonalLayoutConfigurationSaveData.PersonalLayoutConfiguration personalConfiguration = getPersonalConfiguration("" + layoutIndex);
            if (personalConfiguration != null) {
                // The reset button is only switched on here, when a personal configuration exists;
                // otherwise its state is left as it was.
                resetButton.setEnabled(true);
                return personalConfiguration.getItems();
            }
        }
        return getFieldsFromDefaultConfiguration(layoutIndex);
    }

    @NotNull
    private ArrayList<VisibleFieldListBoxItem> getFieldsFromDefaultConfiguration(int layoutIndex) {
        StrictList<VisibleFieldListBoxItem> result = new StrictListImpl<VisibleFieldListBoxItem>();

        // Start fields are marked as not at the end and end fields as at the end, and both are
        // marked document only. Sidebar fields get no representation here.
        Map<String, VisibleFieldListBoxItem> fieldsAtStartConverted = convertFields(layout.getFieldsAtStart(), true, true);
        Map<String, VisibleFieldListBoxItem> fieldsAtEndConverted = convertFields(layout.getFieldsAtEnd(), false, true);
        Map<String, VisibleFieldListBoxItem> sidebarFieldsConverted = convertFields(layout.getSidebarWorkItemFields(), false, false);

        // For a layout index below 0 (such as the heading layout, -2) the document start and end
        // lists are dropped, so only sidebar fields are ordered.
        StrictList<String> fieldsAtStart = layoutIndex > -1 ? new StrictListImpl<String>(fieldsAtStartConverted.keySet())
                : new StrictListImpl<String>();
        StrictList<String> fieldsAtEnd = layoutIndex > -1 ? new StrictListImpl<String>(fieldsAtEndConverted.keySet()) : new StrictListImpl<String>();
        StrictList<String> sidebarFields = new StrictListImpl<String>(sidebarFieldsConverted.keySet());
        StrictList<String> sortedFields = new StrictListImpl<String>();
        // Merges the sidebar order into the document order. When a sidebar field is found in a
        // document list, that list's prefix up to and including it is moved over. For example,
        // start [a,b,c] and sidebar [b,x] give a,b, then x, then the leftover c: [a,b,x,c].
        for (String fieldId : sidebarFields) {
            int index = fieldsAtStart.indexOf(fieldId);
            if (index != -1) {
                for (int i = 0; i <= index; i++) {
                    sortedFields.add(fieldsAtStart.remove(0));
                }
            } else if ((index = fieldsAtEnd.indexOf(fieldId)) != -1) {
                for (int i = 0; i <= index; i++) {
                    sortedFields.add(fieldsAtEnd.remove(0));
                }
            } else {
                sortedFields.add(fieldId);
            }
        }
        // Document fields that come after the last matched sidebar field are appended, start
        // fields before end fields.
        sortedFields.addAll(fieldsAtStart);
        sortedFields.addAll(fieldsAtEnd);
        // End items are put after start items, so an id present in both lists resolves to its end
        // item.
        LinkedHashMap<String, VisibleFieldListBoxItem> convertedItems = new LinkedHashMap<String, VisibleFieldListBoxItem>();
        convertedItems.putAll(fieldsAtStartConverted);
        convertedItems.putAll(fieldsAtEndConverted);
        for (String fieldId : sortedFields) {
            VisibleFieldListBoxItem item = convertedItems.get(fieldId);
            if (item != null) {
                // A document field that is also in the sidebar is marked as shown in both places.
                // Ids found only in the sidebar keep the sidebar item, which has no representation
                // set.
                if (sidebarFields.contains(fieldId)) {
                    item.setRepresentation(VisibleFieldListBoxItem.DOCUMENT_AND_SIDEBAR);
                }
                result.add(item);
            } else {
                result.add(sidebarFieldsConverted.get(fieldId));
            }
        }

        return result.toArrayList();
    }

    @NotNull 
    private Map<String, VisibleFieldListBoxItem> convertFields(@NotNull ImmutableStrictList<WorkItemLayout.Field> fields, boolean start, boolean setupRepresentation) {
        Map<String, VisibleFieldListBoxItem> result = new LinkedHashMap<String, VisibleFieldListBoxItem>();
        for (WorkItemLayout.Field field : fields) {
            // The id also serves as the initial label;
            // removeItemsFromAvailableAndSetupVisibleItemsLabels replaces it later.
            VisibleFieldListBoxItem item = new VisibleFieldListBoxItem(field.getId(), field.getId(), false);
            item.setEndAppereance(!start);
            item.setRenderType(field.getRenderType().getValue());
            if (setupRepresentation) {
                item.setRepresentation(VisibleFieldListBoxItem.ONLY_DOCUMENT);
            }
            // The linked map keeps layout order. A repeated id keeps its first position but holds
            // the last item.
            result.put(item.getId(), item);
        }
        return result;
    }

    /**
     * Linear search by exact id. Returns null when the available component has no field list or no
     * id matches.
     */
    private AvailableFieldsComponent.FieldListBoxItem findAvailableItem(AvailableFieldsComponent.FieldListBoxItem visibleItem) {
        StrictListImpl<AvailableFieldsComponent.FieldListBoxItem> fieldsForClient = availableFieldsComponent.getFields();
        if (fieldsForClient != null) {
            for (AvailableFieldsComponent.FieldListBoxItem fieldListBoxItem : fieldsForClient) {
                if (fieldListBoxItem.getId().equals(visibleItem.getId())) {
                    return fieldListBoxItem;
                }
            }
        }
        return null;
    }

    public void clearUiData(@Nullable final Runnable callback) {
        UiContext context = dleModel.getUiContext();
        // Removes this document's stored configurations and sends the change. The callback runs
        // once the send answers, whatever the returned boolean is.
        context.uiData().clearValue(getUIDataKey());
        context.uiData().sendData(new RPCCallback<Boolean>() {
            @Override
            public void callback(Boolean result) {
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    public void saveUIData(@Nullable final ICallback<ImmutableStrictList<VisibleFieldListBoxItem>> callback) {
        UiContext context = dleModel.getUiContext();
        // The items are captured before saving, so the callback receives exactly the list that was
        // stored.
        final ImmutableStrictList<VisibleFieldListBoxItem> items = listBox.getItems();

        // Stores the list under the current layout index together with the checkbox value, then
        // sends all UI data.
        setPersonalConfiguration("" + availableFieldsComponent.getLayoutIndex(), items.toArrayList(), getFieldsAtEndAsTable());

        context.uiData().sendData(new RPCCallback<Boolean>() {
            @Override
            public void callback(Boolean result) {
                if (callback != null) {
                    callback.callback(items);
                }
            }
        });
    }

    
    @NotNull
    public String getUIDataKey() {
        // Every layout of one document shares this key; the layouts are told apart inside the
        // stored data by their index string.
        return UserDefinedFieldsProvider.getDataKey(availableFieldsComponent.documentReference);
    }

    public void removeFromListBox(@NotNull VisibleFieldListBoxItem item) {
        listBox.removeItem(item);
    }

    public VisibleFieldsComponent addItem(VisibleFieldListBoxItem item) {
        listBox.addItem(item);
        return this;
    }

    public VisibleFieldsComponent setSelectedItem(VisibleFieldListBoxItem item) {
        listBox.setSelectedItem(item);
        return this;
    }

    public VisibleFieldListBoxItem createVisibleFieldsItem(@NotNull String id, @NotNull String label) {
        return new VisibleFieldListBoxItem(id, label, false);
    }

    public VisibleFieldListBoxItem findItemById(String fieldId) {
        for (VisibleFieldListBoxItem item : listBox.getItems()) {
            // Ids are compared after trimming, so " status" matches "status". Returns the first
            // match or null.
            if (StringUtils.areEqualTrimmed(item.getId(), fieldId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Runs for both list box changes and per-item edits.
     */
    public void itemsChanged() {
        updateAsTableCheckboxState();
    }

    private void updateAsTableCheckboxState() {
        boolean fieldAtEnd = false;
        for (VisibleFieldListBoxItem item : listBox.getItems()) {
            // Sidebar-only fields never render in the document, so only document fields at the end
            // enable the table option.
            if (!item.isSidebarOnly() && item.isEndAppereance()) {
                fieldAtEnd = true;
                break;
            }
        }
        // The first argument enables the checkbox only when such a field exists and the user may
        // edit. The second argument passes the edit permission on its own.
        fieldOptionsGrid.setAsTableCheckboxEnabled(fieldAtEnd && (canManage || !onlyDefaultConfig), canManage || !onlyDefaultConfig);
    }

    public boolean getFieldsAtEndAsTable() {
        return fieldOptionsGrid.getAsTableValue();
    }

    public void storeRenderingLayoutData(@NotNull JSModuleRenderingLayout data) {
        ImmutableStrictList<VisibleFieldListBoxItem> fields = listBox.getItems();
        StrictList<String> sidebarFields = new StrictListImpl<String>();
        StrictList<String> documentAtStartFields = new StrictListImpl<String>();
        StrictList<String> documentAtEndFields = new StrictListImpl<String>();
        // For the heading layout every item becomes a sidebar field, and the start, end and table
        // settings are left untouched.
        if (data.isHeadingLayout()) {
            for (VisibleFieldListBoxItem field : fields) {
                sidebarFields.add(field.getId());
            }
            data.setSidebarWorkItemFields(sidebarFields);
            return;
        }

        for (VisibleFieldListBoxItem field : fields) {
            // Items shown in the sidebar, alone or with the document, go to the sidebar list.
            if (field.isDocumentAndSidebar() || field.isSidebarOnly()) {
                sidebarFields.add(field.getId());
            }
            if (!data.isHeadingLayout() && (field.isDocumentAndSidebar() || field.isDocumentOnly())) {
                String renderType = field.getRenderType();
                String filedId = field.getId();
                // A render type other than IMGTXT is appended to the id. For example, id
                // "priority" with render type value R is written as "priority as R"; with no
                // render type or IMGTXT, the bare id is written.
                if (renderType != null && !FieldRenderType.IMGTXT.getValue().equals(renderType)) {
                    filedId += " as " + renderType;
                }
                // The end-appearance flag picks which of the two document lists the entry joins,
                // in list box order.
                if (field.isEndAppereance()) {
                    documentAtEndFields.add(filedId);
                } else {
                    documentAtStartFields.add(filedId);
                }
            }
        }
        data.setFieldsAtStartProperties(documentAtStartFields);
        data.setFieldsAtEndProperties(documentAtEndFields);
        data.setSidebarWorkItemFields(sidebarFields);
        // The table flag is taken from the checkbox as it stands, even when the checkbox is
        // disabled.
        data.setFieldsAtEndAsTable(getFieldsAtEndAsTable());
    }
}
