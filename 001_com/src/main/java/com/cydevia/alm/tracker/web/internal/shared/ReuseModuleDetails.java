/*
 * Holds a source module given by project, space, name and display titles, its revision and origin
 * fields, and a target project, space, name and title, together with link role and derive
 * settings. The ITargetProjectAndSpace accessors read and write the targetProjectId and
 * targetSpace fields directly. getModuleScope turns the source fields into a path scope, and
 * equality is by identity only.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.JSListItem;

import org.jetbrains.annotations.Nullable;

public class ReuseModuleDetails extends JSListItem implements ITargetProjectAndSpace {

    public String projectId;
    public String targetProjectId;
    public String moduleSpace;
    public String targetSpace;
    public String moduleName;
    public String moduleTitleOrName;
    public String moduleSpaceTitleOrName;

    public String revision;
    public String derivedFrom;
    public String branchedFrom;

    public boolean updateTitleInDocument;
    
    public String targetTitle;
    public String targetName;
    
    public String linkRole;
    
    public boolean derive;
    
    public String derivedFields;
    
    public ReuseModuleDetails() {}
    
    /**
     * Sets only the source project, module name and space; every other field keeps its default.
     */
    public ReuseModuleDetails(String projectId, String moduleName, String space) {
        this.projectId = projectId;
        this.moduleName = moduleName;
        this.moduleSpace = space;
    }

    @Nullable
    public String getTargetProjectId() {
        return targetProjectId;
    }

    public void setTargetProjectId(@Nullable String targetProjectId) {
        this.targetProjectId = targetProjectId;
    }
    
    /**
     * The interface's target space path is stored in the targetSpace field; there is no separate
     * path field.
     */
    @Nullable
    public String getTargetSpacePath() {
        return targetSpace;
    }
    
    public void setTargetSpacePath(@Nullable String targetSpacePath) {
        this.targetSpace = targetSpacePath;
    }
    
    public void setDerive(boolean derive) {
        this.derive = derive;
    }
    
    public boolean isDerive() {
        return derive;
    }

    /**
     * Copies the listed fields. targetTitle and updateTitleInDocument
     * are not copied.
     */
    public Object myClone() {
        ReuseModuleDetails copy = new ReuseModuleDetails();
        // Base-class values are copied first, then each field below one at a time.
        super.copyValuesTo(copy);
        copy.projectId = projectId;
        copy.moduleSpace = moduleSpace;
        copy.targetSpace = targetSpace;
        copy.moduleName = moduleName;
        copy.moduleTitleOrName = moduleTitleOrName;
        copy.moduleSpaceTitleOrName = moduleSpaceTitleOrName;
        copy.revision = revision;
        copy.derivedFrom = derivedFrom;
        copy.branchedFrom = branchedFrom;
        copy.targetProjectId = targetProjectId;
        copy.targetName = targetName;
        copy.linkRole = linkRole;
        copy.derive = derive;
        copy.derivedFields = derivedFields;
        return copy;
    }

    /**
     * Always reports the object as unmodified.
     */
    @Override
    public boolean isModified() {
        return false;
    }
    
    public IScope getModuleScope() {
        // Builds the path under modules/, inserting the space when set: moduleName "Spec" with no
        // space gives "modules/Spec", and with space "Req" gives "modules/Req/Spec".
        return new DSPathScope(projectId, moduleSpace == null ? "modules/" + moduleName : "modules/" + moduleSpace + "/" + moduleName, false, false);
    }
    
    @Override
    public boolean equals(Object obj) {
        // Only the same instance is equal; two objects with identical field values are not.
        if (obj == this) {
            return true;
        }
        return false;
    }

}
