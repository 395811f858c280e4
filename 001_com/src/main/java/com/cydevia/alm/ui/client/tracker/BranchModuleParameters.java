/*
 * Carries the options for branching a module from a source scope, revision and query into a target
 * project and space, sent over GWT RPC as public fields. The ITargetProjectAndSpace accessors read
 * and write the targetProjectId and targetSpace fields, so code using the interface and code using
 * the fields see the same values.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.ITargetProjectAndSpace;
import com.cydevia.portal.shared.navigation.IScope;

import org.jetbrains.annotations.Nullable;

public class BranchModuleParameters implements IsSerializable, ITargetProjectAndSpace {

    public IScope sourceModuleScope;
    public String revision;
    public String query;
    public String titleOrName;
    public String targetProjectId;
    public String targetSpace;
    public String targetName;
    public boolean updateTitleInDocument;
    @Nullable public String targetTitle;
    public boolean copyStatusAndSignaturesChecked;

    @Nullable
    @Override
    public String getTargetProjectId() {
        return targetProjectId;
    }

    @Override
    public void setTargetProjectId(@Nullable String projectId) {
        this.targetProjectId = projectId;
    }

    @Nullable
    @Override
    public String getTargetSpacePath() {
        return targetSpace;
    }

    @Override
    public void setTargetSpacePath(@Nullable String spacePath) {
        this.targetSpace = spacePath;
    }
}
