/*
 * Wraps a table column as a field description. The id, label and tooltip are read straight from
 * the column. Equality and hashing use the id and label together. Whether the field is an
 * enumeration is found by asking the tracker service for the "WorkItem" prototype and looking up
 * the key type stored under this field's id.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.config.internal.PrototypeField;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.subterra.base.data.model.IType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrototypeFieldImpl implements PrototypeField {

    private JSTableColumn column;

    public PrototypeFieldImpl() {
    }

    public PrototypeFieldImpl(@NotNull JSTableColumn column) {
        this.column = column;
    }

    @Override
    @NotNull
    public String getId() {
        return column.getKey();
    }

    @Override
    @NotNull
    public String getLabel() {
        return column.getLabel();
    }

    @Override
    @Nullable
    public String getTooltip() {
        return column.getTooltip();
    }

    @Override
    public int hashCode() {
        // Mixes the id and label hashes with factor 31, so objects equal under equals share a
        // hash. Example: hash = (31 + idHash) * 31 + labelHash.
        int hash = 1;
        hash = hash * 31 + getId().hashCode();
        hash = hash * 31 + getLabel().hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this ==  obj) {
            return true;
        }
        if (obj instanceof PrototypeFieldImpl) {
            PrototypeFieldImpl o = (PrototypeFieldImpl)obj;
            // Both id and label must match for equality; the tooltip plays no part.
            if (StringUtils.areEqual(getId(), o.getId()) && StringUtils.areEqual(getLabel(), o.getLabel())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean isEnum() {
        IType fieldType = getFieldType();
        // Single-value and multi-value enumeration types both count as enums.
        return TypeHelper.isEnumSingle(fieldType) || TypeHelper.isEnumMulti(fieldType);
    }

    @Override
    public boolean isTestStepsType() {
        return false;
    }

    @Nullable
    private IType getFieldType() {
        final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        // The field id is used as a key of the "WorkItem" prototype, so the type comes from that
        // prototype's key definitions.
        IPrototype prototype = trackerService.getDataService().getPrototype("WorkItem");
        return prototype.getKeyType(this.getId());
    }
}
