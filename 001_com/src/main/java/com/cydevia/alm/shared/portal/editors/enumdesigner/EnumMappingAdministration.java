/*
 * Builds the administration panel that lists the dependent-enumeration mappings touching one
 * enumeration, which is either the dependent side (toEnumId) or the source side (fromEnumId). The
 * constructor checks the input and then either shows a notice label or builds a three-row grid.
 * Loading sends an InitRequest, which the server fills with the matching mappings. The reply is
 * grouped by the enum on the other side into list box items and an add-mapping component. Deleting
 * a group sends a RemoveRequest, and creating or editing opens DependentEnumFieldsDialog; a
 * successful delete or dialog result runs dataChangeCallback and then reloads.
 */
package com.cydevia.alm.shared.portal.editors.enumdesigner;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.FieldMapping;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.portal.editors.cfdesigner.DependentEnumFieldsDialog;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.EnumTypeData;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumMappingAdministration {
    public static final String MAPPING_GROUP_LIST_BOX_STYLE = "cydevia-EnumMappingAdministration-MappingGroupListBox";

    /**
     * Debug id of the notice label shown instead of the grid when the enumeration is neither saved
     * nor among enumTypes.
     */
    public static final String NEW_CONFIGURATION = "cydevia-EnumMappingAdministration-newConfiguration";

    /**
     * Stays null when the constructor shows the notice label. Otherwise row 1 holds the list box
     * and row 2 holds the add-mapping widget.
     */
    private SharedGrid mainPanel;

    @NotNull
    private UiContext context;

    @NotNull
    private SharedRpcAwarePanel rpcPanel;

    @NotNull
    private Scope scope;

    /**
     * Replaced with a new instance on every reload by initializeComponents.
     */
    private SharedListBox<MappingGroupListBoxItem> listBox;

    @NotNull
    private StrictListImpl<EnumTypeData> enumTypes;

    /**
     * Exactly one of toEnumId and fromEnumId is non-null, as validateData enforces; the one that
     * is set tells which side of a mapping this enumeration is on.
     */
    private String toEnumId;

    private String fromEnumId;

    /**
     * Created only when canModify is true.
     */
    private AddEnumMappingComponent addEnumMappingComponent;

    @NotNull
    private EditorWrapper editor;

    private boolean canModify;

    private Runnable dataChangeCallback;

    /**
     * When false, opening the create or edit dialog first asks the user to confirm.
     */
    private boolean enumerationExist;

    public static class EnumMappingAdministrationInputData {
        public UiContext context;

        public Scope scope;

        @Nullable
        public String toEnumId = null;

        @Nullable
        public String fromEnumId = null;

        public StrictListImpl<EnumTypeData> enumTypes;

        public boolean enumerationExist;

        public boolean canModify;

        /**
         * Requires exactly one of the two ids. For example, both null or both set throws
         * IllegalStateException.
         */
        public void validateData() {
            if ((toEnumId == null && fromEnumId == null) || (toEnumId != null && fromEnumId != null)) {
                throw new IllegalStateException("Wrong input data - toEnumId: " + toEnumId + ", fromEnumId: " + fromEnumId + ", scope: " + scope.toString());
            }
        }
    }

    /**
     * The check runs before any field but editor is copied. rpcPanel is created in both branches
     * so getWidget always has a panel to return.
     */
    public EnumMappingAdministration(@NotNull EnumMappingAdministrationInputData inputData, @NotNull EditorWrapper editor) {
        this.editor = editor;
        inputData.validateData();
        this.context = inputData.context;
        this.scope = inputData.scope;
        this.enumTypes = inputData.enumTypes;
        this.toEnumId = inputData.toEnumId;
        this.fromEnumId = inputData.fromEnumId;
        this.canModify = inputData.canModify;
        this.enumerationExist = inputData.enumerationExist;
        this.rpcPanel = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);
        // The notice path skips the grid and the server load, leaving mainPanel and listBox null.
        if (!enumerationExist && !isExistingEnum()) {
            SharedHtmlLabel label = context.create().simple().htmlLabel(context.localization().getString("administration.workItems.enumerations.mapping.newConfiguration"));
            label.ensureDebugId(NEW_CONFIGURATION);
            label.setStyleProperty("marginTop", "5px");
            rpcPanel.setContent(label);
            return;
        }
        // Three rows and one column; rows 1 and 2 are filled in initializeComponents.
        this.mainPanel = context.create().composite().grid().resize(3, 1).setStylePrimaryName("cydevia-EnumMappingAdministration-MainGrid");
        this.rpcPanel.setContent(mainPanel);
        loadDataAndInitialize();
    }

    private boolean isExistingEnum() {
        // validateData guarantees one of the two ids is set; the first match by id returns true.
        final String enumId = (toEnumId != null) ? toEnumId : fromEnumId;
        for (EnumTypeData enumTypeData : enumTypes) {
            if (enumTypeData.getId().equals(enumId)) {
                return true;
            }
        }
        return false;
    }

    public void setDataChangeCallback(@Nullable Runnable dataChangeCallback) {
        this.dataChangeCallback = dataChangeCallback;
    }

    /**
     * Queries the server again and rebuilds the list box and add-mapping component from scratch.
     */
    public void reinitialize() {
        loadDataAndInitialize();
    }

    private void loadDataAndInitialize() {
        InitRequest initRequest = new InitRequest();
        initRequest.scope = scope;
        initRequest.toType = toEnumId;
        initRequest.fromType = fromEnumId;
        // The request carries the scope and the single set id. The server's initialize fills
        // matchedMappings, and the returned object drives the rebuild.
        context.service().universalService().initialize(initRequest, new RPCWidgetCallback<InitRequest>(null, rpcPanel, false) {
            @Override
            public void callback(InitRequest result) {
                initializeComponents(ObjectUtils.notNull(result));
            }
        });
    }

    /**
     * The change callback is fired before the reload is requested, not after it finishes.
     */
    private void loadDataAndInitializeWithFiringChangeCallback() {
        if (dataChangeCallback != null) {
            dataChangeCallback.run();
        }
        loadDataAndInitialize();
    }

    private void initializeComponents(@NotNull InitRequest data) {

        //main list box
        listBox = context.create().listBox().plain().addStyleName(MAPPING_GROUP_LIST_BOX_STYLE);

        //get enum id to field mappings map
        StrictMap<String, StrictListImpl<FieldMapping>> enumIdToFieldMapping = new StrictMapImpl<String, StrictListImpl<FieldMapping>>();
        // Groups by the enum on the other side. For example, if this enum B is toType and the
        // mappings are A→B, A→B and C→B, the result is A with two mappings and C with one.
        for (FieldMapping mapping : data.matchedMappings) {
            String enumId = null;
            if (data.toType != null) {
                enumId =  mapping.getFromTypeAnalyzer().getEnumId();
            } else {
                enumId = mapping.getToTypeAnalyzer().getEnumId();
            }
            StrictListImpl<FieldMapping> mappings = enumIdToFieldMapping.get(enumId);
            if (mappings == null) {
                mappings = new StrictListImpl<FieldMapping>();
                enumIdToFieldMapping.put(enumId, mappings);
            }
            mappings.add(mapping);
        }

        //create items in list box
        listBox.setItems(createGroupsEnumItemsAndSort(enumIdToFieldMapping));
        // With no mappings the list box is still placed in the grid but hidden.
        if (listBox.getItems().isEmpty()) {
            listBox.setVisible(false);
        }
        mainPanel.getCell(1, 0).setWidget(listBox);

        //create add mapping widgets
        createAddEnumMappingComponent(enumIdToFieldMapping);
    }

    @NotNull
    private StrictListImpl<MappingGroupListBoxItem> createGroupsEnumItemsAndSort(@NotNull StrictMap<String, StrictListImpl<FieldMapping>> enumIdToFieldMapping) {
        // Shared by all items. It confirms deletion of a whole group, and on confirmation every
        // mapping in that group is removed in one request.
        final ICallback<StrictListImpl<FieldMapping>> itemRemoved = new ICallback<StrictListImpl<FieldMapping>>() {
            @Override
            public void callback(final StrictListImpl<FieldMapping> mappings) {

                String message = null;
                // A group of one names that mapping's label; larger groups join the whole list
                // with ", ".
                if (mappings.size() == 1) {
                    message = context.localization().getString("administration.workItems.enumerations.mapping.confirm.delete.textSingle", new String[] { mappings.iterator().next().getLabel() });
                } else {
                    message = context.localization().getString("administration.workItems.enumerations.mapping.confirm.delete.textMulti", new String[] { JSSharedUtil.join(mappings.toArrayList(), ", ") });
                }

                context.browserProxy().confirm(context.localization().getString("administration.workItems.enumerations.mapping.confirm.delete.label"), message,
                        "administration.enumerations.mappingdelete", new IJSCallback() {
                    @Override
                    public void callBack() {
                        removeMappings(mappings);
                    }
                }, null);
            }
        };

        final ICallback<OpenDependentDialogCallbackData> opedDialogCallback = createOpenMappingDialogCallback();

        final ArrayList<MappingGroupListBoxItem> items = new ArrayList<MappingGroupListBoxItem>();
        for (Map.Entry<String, StrictListImpl<FieldMapping>> entry : enumIdToFieldMapping.entrySet()) {
            final String enumId = entry.getKey();
            EnumTypeData enumTypeData = getValidEnumType(enumId);
            boolean valid = true;
            // An enum id missing from enumTypes still gets an item, built from a placeholder
            // EnumTypeData made from the id and marked invalid.
            if (enumTypeData == null) {
                enumTypeData = new EnumTypeData(enumId, enumId);
                valid = false;
            }
            final MappingGroupListBoxItem item = new MappingGroupListBoxItem(enumTypeData, entry.getValue(), itemRemoved, opedDialogCallback,  scope);
            item.setEnumTypeValid(valid);
            item.setCanModify(canModify);
            items.add(item);
        }
        // Uses MappingGroupListBoxItem's natural ordering.
        Collections.sort(items);
        return new StrictListImpl<MappingGroupListBoxItem>(items);
    }

    /**
     * Carries what is needed to open the dialog. The existing-mapping constructor sets only
     * mapping, and the new-mapping constructor sets only enumTypeData; openMappingDialog reads
     * enumTypeData for CREATE and mapping for every other mode.
     */
    static class OpenDependentDialogCallbackData {
        @Nullable
        public FieldMapping mapping;
        @NotNull
        public DependentEnumFieldsDialog.Mode dialogMode;
        private EnumTypeData enumTypeData;

        //existing mapping
        public OpenDependentDialogCallbackData(@NotNull FieldMapping mapping, @NotNull DependentEnumFieldsDialog.Mode dialogMode) {
            this.mapping = mapping;
            this.dialogMode =  dialogMode;
        }
        //new mapping
        public OpenDependentDialogCallbackData(@NotNull EnumTypeData enumTypeData, @NotNull DependentEnumFieldsDialog.Mode dialogMode) {
            this.enumTypeData = enumTypeData;
            this.dialogMode = dialogMode;
        }
    }

    @NotNull
    private ICallback<OpenDependentDialogCallbackData> createOpenMappingDialogCallback() {
        final ICallback<OpenDependentDialogCallbackData> itemEdited = new ICallback<OpenDependentDialogCallbackData>() {
            @Override
            public void callback(final OpenDependentDialogCallbackData callbackData) {
                final IJSCallback openEditDialogCallback = new IJSCallback() {
                    @Override
                    public void callBack() {
                        openMappingDialog(callbackData);
                    }
                };
                // With unsaved editor changes or an enumeration not yet saved, the dialog opens
                // only if the user accepts the confirmation; otherwise it opens at once.
                if (editor.isModified() || !enumerationExist) {
                    context.browserProxy().confirm(context.localization().getString("administration.workItems.enumerations.mapping.confirm.unsaved.label"), context.localization().getString("administration.workItems.enumerations.mapping.confirm.unsaved.text"),
                            "administration.enumerations.unsavedchanges", openEditDialogCallback, null);
                } else {
                    openEditDialogCallback.callBack();
                }
            }
        };
        return itemEdited;
    }

    /**
     * inputData is filled only in the non-CREATE branch; CREATE mode builds its own in
     * setupAndOpenMappingDialogInCreateMode.
     */
    private void openMappingDialog(@NotNull OpenDependentDialogCallbackData callbackData) {
        final DependentEnumFieldsDialog.InputData inputData = new DependentEnumFieldsDialog.InputData();

        if (callbackData.dialogMode == DependentEnumFieldsDialog.Mode.CREATE) {
            setupAndOpenMappingDialogInCreateMode(callbackData.enumTypeData);
        } else {
            FieldMapping mapping = callbackData.mapping;
            // Both sides are looked up from the mapping's own enum ids, so either may be null when
            // that id is not in enumTypes.
            inputData.dependentFieldMappingId = mapping.getId();
            inputData.dependentFieldEnumData = getValidEnumType(mapping.getToTypeAnalyzer().getEnumId());
            inputData.sourceFieldEnumData = getValidEnumType(mapping.getFromTypeAnalyzer().getEnumId());
            new DependentEnumFieldsDialog(context, inputData,  scope,  callbackData.dialogMode, new ICallback<ImmutableStrictList<FieldMapping>>() {
                @Override
                public void callback(ImmutableStrictList<FieldMapping> mappings) {
                    // Any dialog result triggers the change callback and a full reload.
                    loadDataAndInitializeWithFiringChangeCallback();
                }
            }).show(mainPanel);
        }
    }

    private void createAddEnumMappingComponent(@NotNull StrictMap<String, StrictListImpl<FieldMapping>> enumIdToFieldMapping) {
        // Without modify rights row 2 of the grid stays empty.
        if (!canModify) {
            return;
        }
        final ICallback<AddEnumMappingComponent.EnumIdComboItem> callback = new ICallback<AddEnumMappingComponent.EnumIdComboItem>() {

            @Override
            public void callback(final AddEnumMappingComponent.EnumIdComboItem item) {
                // Same unsaved-changes confirmation rule as for editing an existing mapping.
                if (editor.isModified() || !enumerationExist) {
                    context.browserProxy().confirm(context.localization().getString("administration.workItems.enumerations.mapping.confirm.unsaved.label"), context.localization().getString("administration.workItems.enumerations.mapping.confirm.unsaved.text"),
                            "administration.enumerations.unsavedchanges", new IJSCallback() {
                        @Override
                        public void callBack() {
                            setupAndOpenMappingDialogInCreateMode(item.getEnumData());
                        }
                    }, null);
                } else {
                    setupAndOpenMappingDialogInCreateMode(item.getEnumData());
                }
            }
        };
        this.addEnumMappingComponent = new AddEnumMappingComponent(context, enumTypes, enumIdToFieldMapping, callback);
        mainPanel.getCell(2, 0).setWidget(addEnumMappingComponent.getWidget());
    }

    /**
     * All mappings go to the server in a single RemoveRequest. The change callback and reload run
     * only from the success callback.
     */
    protected void removeMappings(@NotNull final StrictListImpl<FieldMapping> mappings) {
        RemoveRequest request = new RemoveRequest();
        request.scope = this.scope;
        request.mappings = mappings;
        context.service().universalService().persist(request, new RPCExtendedCallback<RemoveRequest>(null, rpcPanel, false) {
            @Override
            public void callback(RemoveRequest result) {
                loadDataAndInitializeWithFiringChangeCallback();
            }
        });
    }

    private void setupAndOpenMappingDialogInCreateMode(@NotNull EnumTypeData data) {
        final ICallback<ImmutableStrictList<FieldMapping>> newMappingCallback = new ICallback<ImmutableStrictList<FieldMapping>>() {
            @Override
            public void callback(final ImmutableStrictList<FieldMapping> mappings) {
                loadDataAndInitializeWithFiringChangeCallback();
            }
        };
        final DependentEnumFieldsDialog.InputData inputData = new DependentEnumFieldsDialog.InputData();
        // Places the chosen enum on the side opposite this one. If toEnumId is set, this enum is
        // the dependent field and the chosen one is the source; with fromEnumId it is the reverse.
        // Only one branch runs because validateData forbids both ids.
        if (toEnumId != null) {
            inputData.dependentFieldEnumData = getValidEnumType(toEnumId);
            inputData.sourceFieldEnumData = data;
        }
        if (fromEnumId != null) {
            inputData.dependentFieldEnumData = data;
            inputData.sourceFieldEnumData = getValidEnumType(fromEnumId);
        }
        new DependentEnumFieldsDialog(context, inputData, scope, DependentEnumFieldsDialog.Mode.CREATE, newMappingCallback).show(mainPanel);
    }

    @Nullable
    private EnumTypeData getValidEnumType(@NotNull String enumId) {
        // Linear search for the first id match by StringUtils.areEqual, returning null when no id
        // matches.
        EnumTypeData enumTypeData = null;
        for (EnumTypeData typeData : enumTypes) {
            if (StringUtils.areEqual(enumId, typeData.getId())) {
                enumTypeData = typeData;
                break;
            }
        }
        return enumTypeData;
    }

    @NotNull
    public SharedWidget<?> getWidget() {
        // Returns rpcPanel, which holds the grid or the notice label depending on what the
        // constructor chose.
        return this.rpcPanel;
    }

    /**
     * Runs on the server: the client sets scope and one of fromType/toType, and initialize fills
     * matchedMappings, which the client reads in loadDataAndInitialize's callback.
     */
    public static class InitRequest implements CanBeInitializedOnServer {
        public Scope scope;

        @Nullable
        public String fromType;

        @Nullable
        public String toType;

        public StrictListImpl<FieldMapping> matchedMappings;

        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            // A new list is made on each run, so the result contains only this run's matches.
            matchedMappings = new StrictListImpl<FieldMapping>();
            ImmutableStrictList<FieldMapping> allMappings = transaction.getConfiguration(scope).enumeration().getAllMappings();
            for (FieldMapping fieldMapping : allMappings) {
                // The two checks are independent, so a mapping matching both a set fromType and a
                // set toType would be added twice. The client sets only one of them.
                if (fromType != null && StringUtils.areEqual(fromType, fieldMapping.getFromTypeAnalyzer().getEnumId())) {
                    matchedMappings.add(fieldMapping);
                }
                if (toType != null && StringUtils.areEqual(toType, fieldMapping.getToTypeAnalyzer().getEnumId())) {
                    matchedMappings.add(fieldMapping);
                }
            }
        }
    }

    /**
     * Server-side deletion: each listed mapping's configuration is deleted by id, in list order,
     * within the given write transaction.
     */
    public static class RemoveRequest implements CanBePersistedOnServer {
        public Scope scope;
        public StrictListImpl<FieldMapping> mappings;

        @GwtIncompatible
        @Override
        public void persist(@NotNull InternalWriteTransaction transaction) {
            for (FieldMapping mapping : mappings) {
                transaction.updateConfiguration(scope).enumerations().deleteMappingConfiguration(mapping.getId());
            }
        }
    }

    /**
     * Reports whether the surrounding editor has unsaved changes; this triggers the confirmation
     * before a mapping dialog opens.
     */
    public interface EditorWrapper {
        boolean isModified();
    }
}
