/*
 * Identifies a space by an optional project id and a space path, in the textual forms
 * "project/space", or "/space" for a space outside any project. fromPath splits the text and
 * passes both parts to the constructor, which normalizes them and falls back to DEFAULT_SPACE when
 * no path is given. toPath writes the same shape back. The same two fields resolve the live Space
 * through a read-only transaction and build portal links and project scopes.
 */
package com.cydevia.alm.shared.api.model.space;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.HasProjectId;
import com.cydevia.alm.shared.api.model.ModelEntityReferenceBase;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.links.HasPortalLink;
import com.cydevia.alm.shared.api.utils.links.PortalLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.SpaceLinkBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SpaceReference extends ModelEntityReferenceBase<Space, SpaceReference> implements HasPortalLink, HasProjectId {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_SPACE = "_default";

    /**
     * Splits on the first slash. "p" gives project p with the default space, "/s" gives no project
     * and space s, "p/" gives project p with the default space, and "p/a/b" gives project p with
     * path "a/b". For "/" alone the leading-slash branch is taken first, and an empty path is
     * passed on.
     */
    @NotNull
    public static SpaceReference fromPath(@NotNull String spacePath) {
        spacePath = spacePath.trim();
        int firstSlash = spacePath.indexOf('/');
        if (firstSlash < 0) {
            return new SpaceReference(spacePath, null);
        } else if (firstSlash == 0) {
            return new SpaceReference(null, spacePath.substring(1));
        } else if (firstSlash == spacePath.length() - 1) {
            return new SpaceReference(spacePath.substring(0, firstSlash), null);
        } else {
            return new SpaceReference(spacePath.substring(0, firstSlash), spacePath.substring(firstSlash + 1));
        }
    }

    private String projectId;
    private String spacePath;

    public SpaceReference(@Nullable String projectId, @Nullable String spacePath) {
        super();
        this.projectId = StringUtils.getNullOrNotEmptyTrimmed(projectId);
        // A null or blank path becomes DEFAULT_SPACE, so spacePath is never null after this
        // constructor. The "//" check below runs on the processed value.
        this.spacePath = spacePath == null || StringUtils.isEmptyTrimmed(spacePath) ? DEFAULT_SPACE
                : JSSharedUtil.removeSlashes(spacePath);
        if (this.spacePath.contains("//")) {
            throw new IllegalArgumentException("spacePath must not contain \"//\" string");
        }
    }

    /**
     * Leaves both fields null, which the null checks in hashCode and equals allow for.
     */
    @SuppressWarnings("unused")
    private SpaceReference() {
        super();
    }

    @Override
    @NotNull
    public Space get(@NotNull ReadOnlyTransaction transaction) {
        return transaction.spaces().getBy().project(projectId).space(spacePath);
    }

    @Nullable
    @Override
    public String projectId() {
        return projectId;
    }

    @NotNull
    public String spacePath() {
        return spacePath;
    }

    public boolean isDefault() {
        return DEFAULT_SPACE.equals(spacePath);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((projectId == null) ? 0 : projectId.hashCode());
        result = prime * result + ((spacePath == null) ? 0 : spacePath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof SpaceReference)) {
            return false;
        }
        SpaceReference other = (SpaceReference) obj;
        if (ObjectUtils.areEqual(projectId, other.projectId) && ObjectUtils.areEqual(spacePath, other.spacePath)) {
            return true;
        }
        return false;
    }

    @NotNull
    public Scope scope() {
        return new ScopeFactoryImpl().project(projectId);
    }

    /**
     * With projectId "p" and path "s" this yields "p/s". Without a project it yields "/s", which
     * fromPath reads back as no project and space "s".
     */
    @NotNull
    @Override
    public String toPath() {
        if (projectId == null) {
            return "/" + spacePath;
        } else {
            return projectId + "/" + spacePath;
        }
    }

    /**
     * Builds a project-level space link when a project id is set, and a repository-level one
     * otherwise.
     */
    @Override
    @NotNull
    public SpaceLinkBuilder createLink(@NotNull SharedContext context) {
        PortalLinkBuilder builder = context.createPortalLink();
        if (this.projectId != null) {
            return builder.project(this.projectId).space(this.spacePath());
        } else {
            return builder.repository().space(this.spacePath());
        }
    }

}
