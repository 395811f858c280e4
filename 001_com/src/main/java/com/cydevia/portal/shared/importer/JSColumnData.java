/*
 * Import column, described by a name and the ids of the sections it belongs to. It can test
 * whether any of those sections lies under or equals any section of a given scope. Equality and
 * hash use both fields and tolerate nulls.
 */
package com.cydevia.portal.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSColumnData implements IsSerializable {

    public String name;
    public Set<String> sectionIds;

    @SuppressWarnings("unused")
    private JSColumnData() {
        // default constructor for serialization
    }

    public JSColumnData(@NotNull String name, @NotNull Set<String> sectionIds) {
        this.name = name;
        this.sectionIds = sectionIds;
    }

    /**
     * Uses the same two fields as equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((sectionIds == null) ? 0 : sectionIds.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        
        JSColumnData that = (JSColumnData) other;
        if (name == null) {
            if (that.name != null) {
                return false;
            }
        } else if (!name.equals(that.name)) {
            return false;
        }
        if (sectionIds == null) {
            if (that.sectionIds != null) {
                return false;
            }
        } else if (!sectionIds.equals(that.sectionIds)) {
            return false;
        }
        return true;
    }
    
    @NotNull
    public String getLabel() {
        return name;
    }

    /**
     * Returns true on the first pair where a scope section equals or contains a column section. It
     * returns false when either collection is empty, and sectionIds must not be null.
     */
    public boolean checkBelongsToHeadingSections(@NotNull Collection<String> scopeSections) {
        for (String columnSectionId : sectionIds) {
            for (String sectionId : scopeSections) {
                if (checkIsParentOfOrEqual(sectionId, columnSectionId)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Both ids get a trailing '.', so "1.2" matches "1.2" and "1.2.3" but not "1.20", because
     * "1.20." does not start with "1.2.".
     */
    public static boolean checkIsParentOfOrEqual(@NotNull String parentSectionId, @NotNull String checkedSectionId) {
        String parentSectionPrefix = parentSectionId + "."; //$NON-NLS-1$
        String checkedSectionFullId = checkedSectionId.toString() + "."; //$NON-NLS-1$
        return checkedSectionFullId.startsWith(parentSectionPrefix);
    }
}
