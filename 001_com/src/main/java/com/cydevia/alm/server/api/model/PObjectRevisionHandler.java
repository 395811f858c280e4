package com.cydevia.alm.server.api.model;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Works out which revision of a persistent object is shown. The requested revision is the object's
 * own revision unless the object is not persisted or its revision equals the context's baseline
 * revision. The actual revision falls back to the object's last revision when no revision was
 * requested.
 */
public class PObjectRevisionHandler {
    @NotNull
    protected final IPObject object;
    @Nullable
    protected final String requestedRevision;
    @Nullable
    protected final String actualRevision;

    public PObjectRevisionHandler(@NotNull IPObject object, @NotNull UiContext context) {
        this.object = object;
        this.requestedRevision = getRequestedRevision(object, context);
        // When the lookup of the last revision fails, both revisions can end up null.
        this.actualRevision = requestedRevision != null ? requestedRevision : getLastRevision();
    }

    @Nullable
    static String getRequestedRevision(@NotNull IPObject object, @NotNull UiContext context) {
        String revision = object.isPersisted() ? object.getRevision() : null;
        // For example, object revision "120" with baseline "120" gives null, while object revision
        // "118" with baseline "120" gives "118".
        return StringUtils.areEqual(revision, context.baselineRevision()) ? null : revision;
    }

    @Nullable
    protected String getLastRevision() {
        try {
            return object.getLastRevision();
        } catch (WrapperException e) {
            return null;
        }
    }

    @Nullable
    public final String getRequestedRevision() {
        return requestedRevision;
    }

    @Nullable
    public final String getActualRevision() {
        return actualRevision;
    }
}
