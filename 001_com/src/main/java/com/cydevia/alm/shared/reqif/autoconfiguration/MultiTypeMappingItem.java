/*
 * Models one entry in a tree of ReqIF auto-configuration mappings. A root entry is styled as a
 * space and child entries as documents, and each entry holds combos for work item type, document
 * type and link role. The constructor adds the new entry to its parent's sub-item list and chains
 * each combo to the matching combo of the parent through HierarchicalCombo. Choice lists arrive
 * through setDocumentTypes, which recurses into children, and through setWorkItemTypes and
 * setLinkRoles, which do not. getContent lays the combos out as one widget row, and
 * updateConfiguration walks the subtree asynchronously, finishing only after every sub-item has
 * reported back.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.internal.SharedEnumOptionItem;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.OptionValue;
import com.cydevia.alm.shared.reqif.TypeItem;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entries sort by name through compareTo, with the "_default" entry placed ahead of typical names.
 */
public class MultiTypeMappingItem implements Comparable<MultiTypeMappingItem> {
    /**
     * Null for a root entry; it is final, so an entry never moves to another parent.
     */
    @Nullable
    final MultiTypeMappingItem parent;
    @NotNull
    private MultiTypeMappingContainer multiTypeMappingContainer;

    @NotNull
    private final String name;
    @NotNull
    private final StrictList<MultiTypeMappingItem> subItems = new StrictListImpl<>();
    @NotNull
    private final UiContext context;
    /**
     * When true, no work item type combo is built, and getContent shows a disabled placeholder
     * combo in its place.
     */
    private boolean isDisabled;

    @Nullable
    private HierarchicalCombo<TypeItem> workItemTypeCombo;
    @Nullable
    private HierarchicalCombo<OptionValue> linkRoleCombo;
    @NotNull
    private HierarchicalCombo<SharedEnumOptionItem> documentTypeCombo;
    /**
     * These are special choices with fixed ids "0" and "1" and localized labels.
     * differentTypesItem is handed to both the work item type combo and the document type combo.
     */
    protected OptionValue ignoreLinkRolesItem;
    private OptionValue differentLinkRolesItem;
    private TypeItem differentTypesItem;

    /**
     * A child starts with its parent's list reference from construction time; a later
     * setWorkItemTypes call on the parent does not reach existing children.
     */
    @Nullable
    private ReadOnlyStrictList<TypeMetadata> workItemTypes;

    public MultiTypeMappingItem(@NotNull UiContext context, @NotNull MultiTypeMappingContainer multiTypeMappingContainer,
                                @Nullable MultiTypeMappingItem parent, @NotNull String name, boolean isDisabled) {
        this.context = context;
        this.multiTypeMappingContainer = multiTypeMappingContainer;
        this.parent = parent;
        // Registering with the parent is what lets the parent's recursive setDocumentTypes and
        // updateConfiguration reach this entry.
        if (parent != null) {
            parent.subItems.add(this);
        }

        // This must run before any combo is built, because the special items are passed into the
        // HierarchicalCombo constructors and would still be null otherwise.
        initializeSpecialItems(context);

        this.name = name;
        this.isDisabled = isDisabled;

        checkForDisabled(context, parent, isDisabled);

        // A root passes a null parent combo. A child uses its parent's combo, which already exists
        // because the parent was constructed first.
        HierarchicalCombo<OptionValue> linkRoleParent = parent == null ? null : parent.linkRoleCombo;
        linkRoleCombo = new HierarchicalCombo<>(context, linkRoleParent, differentLinkRolesItem);
        HierarchicalCombo<SharedEnumOptionItem> documentTypeParent =
                parent == null ? null : ObjectUtils.notNull(parent).documentTypeCombo;
        documentTypeCombo = new HierarchicalCombo<>(context, documentTypeParent, differentTypesItem);
        // Shares the parent's list reference, so getWorkItemTypes works for a child before
        // setWorkItemTypes is called on it.
        if (parent != null) {
            workItemTypes = parent.workItemTypes;
        }
    }

    private void checkForDisabled(@NotNull UiContext context, @Nullable MultiTypeMappingItem parent, boolean isDisabled) {
        if (!isDisabled) {
            // If the parent itself is disabled, its workItemTypeCombo is null, so this child's
            // combo is built with no parent combo.
            HierarchicalCombo<TypeItem> workItemTypeParent = parent == null ? null : parent.workItemTypeCombo;
            workItemTypeCombo = new HierarchicalCombo<>(context, workItemTypeParent, differentTypesItem);
        } else {
            workItemTypeCombo = null;
        }
    }

    private void initializeSpecialItems(@NotNull UiContext context) {
        differentTypesItem = new TypeItem("0", context.localization().getString("dialog.reqif.autoConfigureDialog.differentWorkItemTypes"));
        ignoreLinkRolesItem = new OptionValue("1", context.localization().getString("dialog.reqif.autoConfigureDialog.ignoreLinks"));
        differentLinkRolesItem = new OptionValue("0", context.localization().getString("dialog.reqif.autoConfigureDialog.differentLinkRoles"));
    }

    public void selectWorkItemType(@Nullable TypeItem workItemType) {
        if (workItemTypeCombo != null) {
            workItemTypeCombo.getCombo().select(workItemType);
        }
    }

    /**
     * Matching is by exact label, and the first match wins. If no label matches, the current
     * selection is left unchanged.
     */
    public void selectLinkRoleItem(@NotNull String linkRoleLabel) {
        OptionValue selectValue = findLinkRoleItem(linkRoleLabel);
        if (linkRoleCombo != null && selectValue != null) {
            linkRoleCombo.getCombo().select(selectValue);
        }
    }

    @Nullable
    private OptionValue findLinkRoleItem(@NotNull String defaultLinkRoleLabel) {
        if (linkRoleCombo != null) {
            for (OptionValue optionValue : linkRoleCombo.getItems()) {
                if (defaultLinkRoleLabel.equals(optionValue.getLabel())) {
                    return optionValue;
                }
            }
        }

        return null;
    }

    /**
     * Matching is on the option reference's id, and the loop stops at the first match. An unknown
     * id leaves the selection as it was.
     */
    protected void selectDocumentType(@NotNull String documentTypeId) {
        for (SharedEnumOptionItem option : documentTypeCombo.getItems()) {
            if (option.getReference().id().equals(documentTypeId)) {
                documentTypeCombo.getCombo().select(option);
                break;
            }
        }
    }

    public void setDocumentTypes(@NotNull ReadOnlyStrictList<SharedEnumOptionItem> documentTypes) {
        documentTypeCombo.setItems(documentTypes);
        // A selection still reported after the items are replaced is kept. Otherwise the first
        // document type becomes the default, and an empty list leaves nothing selected.
        if (documentTypeCombo.getSelectedItem() == null && !documentTypes.isEmpty()) {
            documentTypeCombo.getCombo().select(documentTypes.get(0));
        }

        // Every descendant receives the same list, so one call on the root fills the whole tree.
        for (MultiTypeMappingItem subItem : subItems) {
            subItem.setDocumentTypes(documentTypes);
        }
    }

    public void setWorkItemTypes(@NotNull ReadOnlyStrictList<TypeMetadata> workItemTypes) {
        // The list is stored even when the combo is absent, so getWorkItemTypes still returns it
        // for a disabled entry.
        this.workItemTypes = workItemTypes;

        if (this.workItemTypeCombo != null) {
            StrictList<TypeItem> workItemTypeItems = new StrictListImpl<>();
            for (TypeMetadata item : workItemTypes) {
                workItemTypeItems.add(item.getType());
            }
            ObjectUtils.notNull(this.workItemTypeCombo).setItems(workItemTypeItems);
        }
    }

    public void setLinkRoles(@NotNull ReadOnlyStrictList<OptionValue> linkRoles) {
        StrictList<OptionValue> linkRoleItems = new StrictListImpl<>();
        // The ignore-links choice always comes first, ahead of the real link roles.
        linkRoleItems.add(ignoreLinkRolesItem);
        if (this.linkRoleCombo != null) {
            for (OptionValue linkRoleOptionValue : linkRoles) {
                linkRoleItems.add(linkRoleOptionValue);
            }
        }
        ObjectUtils.notNull(linkRoleCombo).setItems(linkRoleItems);
    }

    @NotNull
    public StrictList<MultiTypeMappingItem> getSubItems() {
        return subItems;
    }

    @Nullable
    public MultiTypeMappingItem getParent() {
        return parent;
    }

    public boolean isRoot() {
        return getParent() == null;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The reserved name "_default" gets a localized label; any other name is shown as it is.
     */
    @NotNull
    public String getSpaceLabel(UiContext context) {
        return name.equals("_default") ?
                context.localization().getString("definition.defaultSpace") : name;
    }

    /**
     * Maps the selected TypeItem back to its metadata by equality with each entry's getType(). It
     * returns null when the entry is disabled, no list is known, nothing is selected or nothing
     * matches.
     */
    @Nullable
    public TypeMetadata getWorkItemType() {
        if (this.workItemTypeCombo != null && workItemTypes != null) {
            for (TypeMetadata typeMetadata : workItemTypes) {
                if (typeMetadata.getType().equals(ObjectUtils.notNull(this.workItemTypeCombo).getSelectedItem())) {
                    return typeMetadata;
                }
            }
        }
        return null;
    }

    @Nullable
    public ReadOnlyStrictList<TypeMetadata> getWorkItemTypes() {
        return workItemTypes;
    }

    @Nullable
    public OptionValue getLinkRole() {
        if (this.linkRoleCombo != null) {
            return this.linkRoleCombo.getSelectedItem();
        }
        return null;
    }

    @Nullable
    public final String getDocumentType() {
        // The caller receives only the id of the selected option's reference, or null when nothing
        // is selected.
        SharedEnumOptionItem documentSelection = documentTypeCombo.getSelectedItem();
        return documentSelection == null ? null : documentSelection.getReference().id();
    }

    /**
     * Each call builds a new row panel in this order: label box, direction arrow, work item type
     * combo, document type combo, link role combo. The combos themselves are the same instances
     * each time.
     */
    @NotNull
    public SharedWidget<?> getContent() {
        SharedPanel reqifAttribute = context.create().composite().horizontalPanel();
        reqifAttribute.addStyleName("cydevia-reqif-attributeMapping");
        reqifAttribute.addStyleName(isRoot() ? "cydevia-reqif-autoConfigurationSpace" : "cydevia-reqif-autoConfigurationDocument");
        SharedCompositePanel labelBox = context.create().composite().flowPanel();
        labelBox.addStyleName("cydevia-reqif-reqifAttribute").add(context.create().simple().image(
                isRoot() ? "/cydevia/ria/images/topicIcons/space.png" : "/cydevia/ria/images/topicIconsSmall/document.png"
        )).add(context.create().simple().labelInline(getSpaceLabel(context)).addStyleName("cydevia-reqif-label"));
        reqifAttribute.add(labelBox);
        reqifAttribute
                .add(context.create().simple().image("/cydevia/ria/images/leftright.png").addStyleName("cydevia-reqif-attributeDirection"));
        reqifAttribute.add(createWorkItemTypeCombo(context));
        reqifAttribute.add(documentTypeCombo.getCombo().ensureDebugId("DocumentTypeCombo" + getName()));
        reqifAttribute.add(createLinkRoleCombo(context));
        return reqifAttribute;
    }

    @NotNull
    private SharedCombo<SharedItem> createWorkItemTypeCombo(@NotNull UiContext context) {
        SharedCombo<SharedItem> typeCombo;
        if (this.workItemTypeCombo != null) {
            typeCombo = this.workItemTypeCombo.getCombo();
            // Only the root entry wires its combo to the container's typeWasChange; child entries
            // get no callback here.
            if (parent == null) {
                ObjectUtils.notNull(workItemTypeCombo).setSelectionChangedCallback(new ICallback<Void>() {
                    @Override
                    public void callback(Void arg) {
                        multiTypeMappingContainer.typeWasChange();
                    }
                });
            }
        } else {
            // A disabled entry gets a fresh, disabled combo whose title is a localized
            // explanation.
            typeCombo = context.create().input().combo().setEnabled(false)
                    .setTitle(context.localization().getString("dialog.reqif.autoConfigureDialog.noTypeMapping"));
        }
        // The debug id includes the entry name so that tests can tell the rows apart.
        return typeCombo.ensureDebugId("WorkItemTypeCombo" + getName());
    }

    @NotNull
    private SharedCombo<SharedItem> createLinkRoleCombo(@NotNull UiContext context) {
        SharedCombo<SharedItem> linkCombo;
        if (this.linkRoleCombo != null) {
            linkCombo = this.linkRoleCombo.getCombo();
        } else {
            linkCombo = context.create().input().combo().setEnabled(false)
                    .setTitle(context.localization().getString("dialog.reqif.autoConfigureDialog.noLinkRoleMapping"));
        }
        return linkCombo.ensureDebugId("LinkRoleCombo" + getName());

    }

    public boolean isDisabled() {
        return isDisabled;
    }

    @NotNull
    private String getNameForCompare() {
        // Sorting uses "0" in place of "_default". With the raw name, "_default" against "Alpha"
        // compares '_' (0x5F) with 'A' (0x41) and sorts later. With "0" (0x30) it sorts first.
        return name.equals("_default") ? "0" : name; //force add Default Space into first place
    }

    @Override
    public int compareTo(MultiTypeMappingItem other) {
        return this.getNameForCompare().compareTo(other.getNameForCompare());
    }

    public void updateConfiguration(@NotNull final RPCCallback<Void> callback) {
        // The pending count sits in a one-element array so the anonymous callback can decrement
        // it. It starts at the sub-item count as read when the call begins.
        final int waitingFor[] = new int[]{subItems.size()};
        final RPCCallback<Void> doneCallback = new RPCCallback<Void>(callback) {
            @Override
            public void callback(Void result) {
                // Success is forwarded only when the count reaches zero, that is, after as many
                // doneCallback calls as there were sub-items. A parent therefore waits for its
                // whole subtree, because leaf entries report success at once.
                if (--waitingFor[0] == 0) {
                    callback.onSuccess(null);
                }
            }
        };

        // This branch is needed because with zero sub-items doneCallback would never run, and the
        // caller would never be notified.
        if (subItems.isEmpty()) {
            callback.onSuccess(null);
        } else {
            for (MultiTypeMappingItem subItem : subItems) {
                subItem.updateConfiguration(doneCallback);
            }
        }
    }

    /**
     * Does nothing for a disabled entry, which has no work item type combo.
     */
    public void setWorkItemComboSelectionChangedCallback(ICallback<Void> selectionChangedCallback) {
        if (this.workItemTypeCombo != null) {
            this.workItemTypeCombo.setSelectionChangedCallback(selectionChangedCallback);
        }
    }
}
