/*
 * Wraps an old-API IBuild as an InternalBuild bound to a read-only transaction. The constructor
 * and every accessor call checkNotFinished, so the proxy can only be used while that transaction
 * is open. The fields object is created once and shared, while renderers and permission objects
 * are created anew on each call. BuildRendererImpl reads the reference, the permissions and the
 * artifact label back through this class.
 */
package com.cydevia.alm.server.api.model.build;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.server.api.model.ModelEntityImpl;
import com.cydevia.alm.server.api.model.ProxyModelObjectPermissions;
import com.cydevia.alm.shared.api.model.ModelPermissions;
import com.cydevia.alm.shared.api.model.build.BuildFields;
import com.cydevia.alm.shared.api.model.build.BuildReference;
import com.cydevia.alm.shared.api.model.build.BuildRenderer;
import com.cydevia.alm.shared.api.model.build.internal.InternalBuild;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyBuild extends ModelEntityImpl implements InternalBuild {

    @NotNull
    private final IBuild iBuild;

    @NotNull
    private final InternalReadOnlyTransaction transaction;

    @NotNull
    private final ProxyBuildFields fields;

    public ProxyBuild(@NotNull IBuild iBuild, @NotNull InternalReadOnlyTransaction transaction) {
        transaction.checkNotFinished();
        this.iBuild = iBuild;
        this.transaction = transaction;
        // The fields object receives this proxy as its baseline while the constructor is still
        // running, so it is assigned last, after iBuild and transaction are set.
        this.fields = new ProxyBuildFields(iBuild, this, transaction);
    }

    @NotNull
    @Override
    public BuildReference getReference() {
        transaction.checkNotFinished();
        // The reference's project id is the build's context name, and its build id is the local
        // object name.
        return new BuildReference(iBuild.getContextId().getContextName(), iBuild.getLocalId().getObjectName());
    }

    @Override
    public boolean isUnresolvable() {
        transaction.checkNotFinished();
        return iBuild.isUnresolvable();
    }

    @Override
    @NotNull
    public BuildFields fields() {
        transaction.checkNotFinished();
        return fields;
    }

    @Override
    @NotNull
    public BuildRenderer render() {
        transaction.checkNotFinished();
        return new BuildRendererImpl(transaction.context(), this);
    }

    @Override
    @Nullable
    public String getArtifactLabel() {
        transaction.checkNotFinished();
        final IBuildArtifact artifact = iBuild.getBuildArtifact();
        if (artifact == null) {
            return null;
        }
        if (artifact.isUnresolvable()) {
            return artifact.getObjectId().getLocalId().getObjectName();
        }
        return artifact.getLabel();
    }

    @Override
    @NotNull
    public ModelPermissions can() {
        transaction.checkNotFinished();
        // A new permissions object wraps the old-API build on each call.
        return new ProxyModelObjectPermissions<>(iBuild);
    }

    @NotNull
    @Override
    public ReadOnlyTransaction transaction() {
        transaction.checkNotFinished();
        return transaction;
    }
}
