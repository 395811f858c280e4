/*
 * Renders one enumeration type and its field mappings as a list-box entry in the enum mapping
 * administration. On first render it builds a three-row grid: the type label in row 0, a nested
 * list box of per-mapping entries in row 1 and an add-mapping button in row 2. Each mapping
 * becomes a nested MappingListBoxItem with its own label, edit and remove cells. Removal and
 * dialog requests are not handled here; they go out through the two callbacks supplied by the
 * caller. The validity and modify flags are read only while the cached grid is built, so they must
 * be set before the first getUiProxy call.
 */
package com.cydevia.alm.shared.portal.editors.enumdesigner;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.FieldMapping;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.portal.editors.cfdesigner.DependentEnumFieldsDialog;
import com.cydevia.alm.shared.portal.editors.enumdesigner.EnumMappingAdministration.OpenDependentDialogCallbackData;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.EnumTypeData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups sort by enum type name without regard to case; StringUtils.getNotNull is applied to both
 * names before comparing.
 */
public class MappingGroupListBoxItem implements ListBoxItem, Comparable<MappingGroupListBoxItem> {

    /**
     * Debug id set on the add-mapping button so the button can be located by id.
     */
    public static final String ADD_MAPPING_BUTTON_ID = "cydevia-MappingGroupListBox-AddMappingButton-ID";
    @NotNull
    private EnumTypeData                    enumType;
    @NotNull
    private StrictListImpl<FieldMapping>    mappings;
    /**
     * Null until the first getUiProxy call; the cell getters below dereference it, so they may
     * only run after the grid exists.
     */
    private SharedGrid                      mainGrid;
    /**
     * Created by createMappingListBox; getMappingToRemove and isAnyItemModifiable iterate it, so
     * both need the UI to be built first.
     */
    private SharedListBox<MappingListBoxItem> listBox;

    @NotNull
    private ICallback<StrictListImpl<FieldMapping>>                                  itemsRemoved;
    @NotNull
    private ICallback<OpenDependentDialogCallbackData>                               openMappingDialogCallback;
    /**
     * When false, the enum type is shown as obsolete, with per-mapping callbacks withheld and the
     * add button hidden.
     */
    private boolean                                                                  enumTypeValid = true;
    private boolean                                                                  canModify     = true;

    @NotNull
    private Scope                                                                    scope;

    public MappingGroupListBoxItem(@NotNull EnumTypeData enumTypeData, @NotNull StrictListImpl<FieldMapping> mappings,
            @NotNull ICallback<StrictListImpl<FieldMapping>> itemsRemoved, @NotNull ICallback<OpenDependentDialogCallbackData> openMappingDialogCallback,
            @NotNull Scope scope) {
        this.enumType = enumTypeData;
        this.mappings = mappings;
        this.itemsRemoved = itemsRemoved;
        this.openMappingDialogCallback = openMappingDialogCallback;
        this.scope = scope;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The list box must be built before the group label, because the obsolete-label path calls
        // isAnyItemModifiable, which iterates listBox; swapping the calls would dereference a null
        // listBox.
        if (null == mainGrid) {
            mainGrid = context.create().composite().grid().resize(3, 1);
            createMappingListBox(context);
            createGroupLabel(context);
            createAddMappingButton(context);
        }

        return mainGrid;
    }

    private void createGroupLabel(UiContext context) {
        getLabelCell().setStylePrimaryName("cydevia-EnumMappingAdministration-MappingGroupListBox-EnumLabelCell");
        // A valid type gets a plain name label; an obsolete type gets a label plus an optional
        // remove-all button.
        if (this.enumTypeValid) {
            SharedLabel label = context.create().simple().label(this.enumType.getName()).setStylePrimaryName("cydevia-EnumMappingAdministration-MappingGroupListBox-EnumLabel");
            getLabelCell().setWidget(label);
        } else {
            createObsoleteEnumTypeLabelWithRemoveButton(context);
        }
    }

    private void createObsoleteEnumTypeLabelWithRemoveButton(@NotNull UiContext context) {
        // Column 0 holds the obsolete label, whose type name is escaped because htmlLabelInline
        // renders markup; column 1 holds the remove-all button when one is shown.
        SharedGrid grid = context.create().composite().grid().resize(1, 2).setStylePrimaryName("cydevia-EnumMappingAdministration-MappingGroupListBox-ObsoleteGrid");

        // Create group label
        SharedLabel label = context.create().simple()
                .htmlLabelInline(context.localization().getString("administration.workItems.enumerations.mapping.button.obsolete", new String[] { HtmlUtils.escapeForAttributeFast(this.enumType.getName()) }))
                .setStylePrimaryName("cydevia-EnumMappingAdministration-MappingGroupListBox-EnumLabel-Obsolete");

        grid.getCell(0, 0).setWidget(label);
        // Create button 'removeAllMappings'
        if (this.canModify && this.isAnyItemModifiable()) {

            // The button appears only when the group may be modified and at least one child is
            // modifiable; if every mapping comes from another scope, no button is created.
            SharedButton removeAllMappingsButton = context.create().button().inline() //
                    .setIcon("/cydevia/ria/images/control/minus.gif") //
                    .setLabel(context.localization().getString("administration.workItems.enumerations.mapping.button.removeAllMappings")) //
                    .setTitle(context.localization().getString("administration.workItems.enumerations.mapping.button.tooltip.removeAllMappings")) //
                    .addClickHandler(new SharedEventHandler() {

                        @Override
                        public void handle(@Nullable SharedEvent event) {
                            if (null != MappingGroupListBoxItem.this.itemsRemoved) {
                                MappingGroupListBoxItem.this.itemsRemoved.callback(MappingGroupListBoxItem.this.getMappingToRemove());
                            }
                        }
                    });

            grid.getCell(0, 1).setWidget(removeAllMappingsButton);
        }
        getLabelCell().setWidget(grid);
    }

    @NotNull
    private StrictListImpl<FieldMapping> getMappingToRemove() {
        StrictListImpl<FieldMapping> mappingsToRemove;
        // For an obsolete type only modifiable children are collected; for example, with 3
        // mappings of which 1 has a different scope, 2 are passed on. Otherwise the group's own
        // mappings list itself is returned, not a new list.
        if (!this.enumTypeValid) {
            mappingsToRemove = new StrictListImpl<>();

            for (MappingListBoxItem item : this.listBox.getItems()) {
                if (item.canModify()) {
                    mappingsToRemove.add(item.getFieldMapping());
                }
            }
        } else {
            mappingsToRemove = this.mappings;
        }
        return mappingsToRemove;
    }

    /**
     * Stops at the first modifiable child; an empty list box yields false.
     */
    private boolean isAnyItemModifiable() {
        for (MappingListBoxItem item : this.listBox.getItems()) {
            if (item.canModify()) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    public String getEnumId() {
        return this.enumType.getId();
    }

    @NotNull
    public ImmutableStrictList<FieldMapping> getMappings() {
        // Exposes the mappings through toImmutable rather than returning the mutable list itself.
        return this.mappings.toImmutable();
    }

    private void createAddMappingButton(@NotNull UiContext context) {
        // Without modify rights the add row stays empty; for an obsolete type the button is still
        // created but hidden by setVisible below.
        if (!this.canModify) {
            return;
        }

        SharedButton addMappingButton = context.create().button().inline() //
                .setIcon("/cydevia/ria/images/control/tablePlus.png") //
                .setLabel(context.localization().getString("administration.workItems.enumerations.mapping.button.addMapping")) //
                .setTitle(context.localization().getString("administration.workItems.enumerations.mapping.button.tooltip.addMapping")) //
                .addStyleName("cydevia-EnumMappingAdministration-MappingGroupListBox-AddMappingButton") //
                .ensureDebugId(ADD_MAPPING_BUTTON_ID);
        addMappingButton.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                if (null != MappingGroupListBoxItem.this.openMappingDialogCallback) {
                    // The dialog is opened in CREATE mode for this enum type rather than for an
                    // existing mapping.
                    MappingGroupListBoxItem.this.openMappingDialogCallback
                            .callback(new EnumMappingAdministration.OpenDependentDialogCallbackData(MappingGroupListBoxItem.this.enumType,
                                                                                                    DependentEnumFieldsDialog.Mode.CREATE));
                }
            }
        }).setVisible(this.enumTypeValid);

        getAddMappingCell().setStylePrimaryName("cydevia-EnumMappingAdministration-MappingGroupListBox-AddMappingButtonCell").setWidget(addMappingButton);
    }

    private void createMappingListBox(@NotNull UiContext context) {
        // The unchecked cast types the plain list box so its items can be read back as
        // MappingListBoxItem.
        this.listBox = (SharedListBox<MappingListBoxItem>) context.create().listBox().plain()
                .addStyleName("cydevia-EnumMappingAdministration-MappingGroupListBox-MappingListBox");
        for (FieldMapping fieldMapping : this.mappings) {
            // Both callbacks stay null for an obsolete type, so children can neither open the
            // dialog nor remove themselves; removal then goes only through the remove-all button.
            ICallback<StrictListImpl<FieldMapping>> itemsRemovedCallback = null;
            ICallback<OpenDependentDialogCallbackData> mappingDialogCallback = null;

            // A mapping is editable only if its scope equals this group's scope and the group
            // itself may be modified.
            boolean sameScope = ObjectUtils.areEqual(fieldMapping.getScope(), this.scope);
            if (this.enumTypeValid) {
                mappingDialogCallback = this.openMappingDialogCallback;
                itemsRemovedCallback = this.itemsRemoved;
            }

            MappingListBoxItem item = new MappingListBoxItem(fieldMapping, itemsRemovedCallback, mappingDialogCallback);

            // Flags are set before the child is added because the child reads them only when its
            // grid is first built.
            item.setEnumTypeValid(this.enumTypeValid);
            item.setCanModify(this.canModify && sameScope);
            this.listBox.addItem(item);
        }
        getListBoxCell().setWidget(this.listBox);
    }

    /**
     * Rows of mainGrid: 0 is the type label, 1 is the mapping list and 2 is the add button.
     */
    @NotNull
    private SharedGridCell getLabelCell() {
        return this.mainGrid.getCell(0, 0);
    }

    @NotNull
    private SharedGridCell getListBoxCell() {
        return this.mainGrid.getCell(1, 0);
    }

    @NotNull
    private SharedGridCell getAddMappingCell() {
        return this.mainGrid.getCell(2, 0);
    }

    /**
     * Has an effect only if called before the first getUiProxy, since the grid is cached
     * afterwards.
     */
    public void setEnumTypeValid(boolean valid) {
        this.enumTypeValid = valid;
    }

    /**
     * As with validity, this must be set before rendering; createMappingListBox also copies it
     * into each child.
     */
    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
    }

    @Override
    public int compareTo(MappingGroupListBoxItem o) {
        // Case-insensitive order; for example "Priority" sorts before "severity".
        return StringUtils.getNotNull(this.enumType.getName()).compareToIgnoreCase(StringUtils.getNotNull(o.enumType.getName()));
    }

    // List box entry for a single field mapping of the group
    public static class MappingListBoxItem implements ListBoxItem {
        /**
         * Style class added to the clickable mapping-name button.
         */
        public static final String    MAPPING_ITEM_LABEL_BUTTON_STYLE    = "cydevia-EnumMappingAdministration-MappingGroupListBox-MappingItem-LabelButton";
        /**
         * Debug id set on each per-mapping remove button.
         */
        public static final String    MAPPING_ITEM_REMOVE_BUTTON_ID      = "cydevia-MappingGroupListBox-MappingItem-RemoveButton-ID";
        @NotNull
        FieldMapping                  fieldMapping;
        private SharedGrid            grid;
        /**
         * Null when the enum type is obsolete; every use checks for null first.
         */
        ICallback<StrictListImpl<FieldMapping>> itemsRemovedCallback;
        private ICallback<OpenDependentDialogCallbackData>                               openMappingDialogCallback;

        /**
         * Set by the owning group to its own flag combined with the scope match.
         */
        private boolean canModify = true;
        private boolean enumTypeValid = true;

        public MappingListBoxItem(@NotNull FieldMapping fieldMapping, @Nullable ICallback<StrictListImpl<FieldMapping>> itemsRemoved, @Nullable ICallback<OpenDependentDialogCallbackData> openDialogCallback) {
            this.fieldMapping = fieldMapping;
            this.itemsRemovedCallback = itemsRemoved;
            this.openMappingDialogCallback = openDialogCallback;
        }

        public void setCanModify(boolean canModify) {
            this.canModify = canModify;
        }

        public boolean canModify() {
            return this.canModify;
        }
        @NotNull
        public FieldMapping getFieldMapping() {
            return this.fieldMapping;
        }

        public void setEnumTypeValid(boolean enumTypeValid) {
            this.enumTypeValid = enumTypeValid;
        }

        @Override
        @NotNull
        public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
            // Built once as one row of three cells: name, edit and remove; later calls return the
            // same grid.
            if (null == this.grid) {
                this.grid = context.create().composite().grid().resize(1, 3);
                createLabel(context);
                createEditButton(context);
                createRemoveButton(context);
            }

            return this.grid;
        }

        private void createLabel(@NotNull UiContext context) {
            // For a valid type the name is a button that opens the mapping dialog; for an obsolete
            // type it is a plain label whose title repeats the name.
            if (this.enumTypeValid) {
                SharedButton button = context.create().button().inline() //
                        .setLabel(this.fieldMapping.getName()) //
                        .addStyleName(MAPPING_ITEM_LABEL_BUTTON_STYLE) //
                        .setTitle(this.fieldMapping.getName())//
                        .addClickHandler(new SharedEventHandler() {

                            @Override
                            public void handle(@Nullable SharedEvent event) {
                                openMappingDialog();
                            }
                        });

                getLabelCell().setStylePrimaryName("cydevia-EnumMappingAdministration-MappingGroupListBox-MappingItem-LabelCell").setWidget(button);
            } else {
                SharedLabel label = context.create().simple().label(this.fieldMapping.getName()).setTitle(this.fieldMapping.getName())
                        .setStylePrimaryName("cydevia-EnumMappingAdministration-MappingGroupListBox-MappingItem-ObsoleteLabel");
                getLabelCell().setWidget(label);
            }
        }

        private void createRemoveButton(@NotNull UiContext context) {
            // Shown only for modifiable mappings of a valid type; the callback receives a
            // one-element list holding just this mapping.
            if (this.canModify && this.enumTypeValid) {
                SharedButton removeButton = context.create().button().inline() //
                        .setTitle(context.localization().getString("definition.delete"))//
                        .addStyleName("cydevia-EnumMappingAdministration-MappingGroupListBox-MappingItem-ButtonDelete") //
                        .setIcon("/cydevia/ria/images/control/minus.gif");
                removeButton.addClickHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        if (null != MappingListBoxItem.this.itemsRemovedCallback) {
                            MappingListBoxItem.this.itemsRemovedCallback.callback(new StrictListImpl<>(new FieldMapping[] { MappingListBoxItem.this.fieldMapping }));
                        }
                    }
                }).ensureDebugId(MAPPING_ITEM_REMOVE_BUTTON_ID);
                getRemoveCell().setWidget(removeButton);
            }
        }

        private void createEditButton(@NotNull UiContext context) {
            // Same condition as the remove button, so a mapping from another scope shows neither
            // button and can only be opened through its name.
            if (this.canModify && this.enumTypeValid) {
                SharedButton editButton = context.create().button().inline() //
                        .setIcon("/cydevia/ria/images/control/edit.gif")
                        .setLabel(context.localization().getString("definition.edit"))
                        .setTitle(context.localization().getString("definition.edit"));
                editButton.addClickHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        openMappingDialog();
                    }
                });
                getEditCell().setWidget(editButton);
            }
        }

        /**
         * Chooses EDIT when modifiable and READ_ONLY otherwise; for example, clicking the name of
         * a mapping from another scope opens it read-only. With a null callback, as for obsolete
         * types, nothing happens.
         */
        final void openMappingDialog() {
            if (null != this.openMappingDialogCallback) {
                this.openMappingDialogCallback.callback(new EnumMappingAdministration.OpenDependentDialogCallbackData(this.fieldMapping, this.canModify ? DependentEnumFieldsDialog.Mode.EDIT : DependentEnumFieldsDialog.Mode.READ_ONLY));
            }
        }

        /**
         * Cell getters require grid to be built; columns are 0 name, 1 edit and 2 remove.
         */
        @NotNull
        private SharedGridCell getLabelCell() {
            return this.grid.getCell(0, 0);
        }

        @NotNull
        private SharedGridCell getEditCell() {
            return this.grid.getCell(0, 1);
        }

        @NotNull
        private SharedGridCell getRemoveCell() {
            return this.grid.getCell(0, 2);
        }

    }
}
