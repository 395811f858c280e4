package com.cydevia.alm.shared.api.model.wi.internal;

import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.portal.shared.JSEnumOption;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Work item type as an item: the type's id, label and icon.
 */
public class WorkItemTypeItem extends SharedItemImplWithId<WorkItemTypeItem> {

    /**
     * Changing this breaks deserialization of items serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Type with an empty id, for parts that have no type yet.
     */
    public WorkItemTypeItem() {
        this("");
    }

    /**
     * Type known by its id only; the id serves as label too.
     */
    public WorkItemTypeItem(@NotNull String id) {
        super(id, id);
    }

    /**
     * Type from its client form; a null option gives the empty type.
     */
    public WorkItemTypeItem(@Nullable JSEnumOption type) {
        // An option without an id or label gives empty strings. The icon is set only when an
        // option is given.
        super(type == null || type.getId() == null ? "" : type.getId(), type == null || type.getLabel() == null ? "" : type.getLabel());
        if (type != null) {
            setIcon(type.getIconUrl());
        }
    }
}
