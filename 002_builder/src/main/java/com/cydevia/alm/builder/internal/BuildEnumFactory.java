/*
 * Supplies an enumeration whose options are the builds of the project behind a context ID. Each
 * option's ID is the build stamp and its label is the artifact label followed by the stamp, with a
 * status icon path in the extended properties. Listing searches the data service for Build objects
 * scoped to the project and the enumeration's query argument, drops null or unresolvable builds
 * and sorts the rest. Resolving one option repeats the scoped search without a limit and matches
 * on the stamp.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.internal.GroupEntityIndexFunction;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.internal.spi.InternalObjectEnumeration;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumFactory;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BuildEnumFactory extends AbstractObjectEnumFactory {
    @NotNull
    private final IProjectService projectService;

    public BuildEnumFactory(@NotNull IProjectService projectService) {
        this.projectService = projectService;
    }
    @Override
    public IEnumeration getEnumeration(final String enumId, final IContextId contextId) {
        // The anonymous enumeration passes its inherited argument field as the extra query, so the
        // same query restricts both the listing and the lookup by option ID.
        return new InternalObjectEnumeration<IBuild>(enumId, contextId, IBuild.class) {
            @NotNull
            @Override
            protected List<IBuild> getObjects() {
                return getBuilds(argument, contextId, limit);
            }

            @NotNull
            @Override
            protected String getObjectId(@NotNull IBuild object) {
                return getBuildId(object);
            }

            @NotNull
            @Override
            protected IEnumOption convert(@NotNull IBuild build) {
                // The icon part may be null when the build's status or its status type is missing.
                return new EnumOption(enumId, getBuildId(build), getBuildName(build),
                        0, false, getExtendedProperties(build, getBuildStatusIcon(build), null));
            }

            @Override
            @Nullable
            protected IBuild getObject(@NotNull String optionId) {
                return getBuild(optionId, argument, contextId);
            }
        };
    }

    @Nullable
    private String getBuildStatusIcon(@Nullable IBuild build) {
        // Path built from the status type name, so a type named ok yields a path ending in
        // build_ok.png; null for a null or unresolvable build or a missing status or type.
        return (null != build && !build.isUnresolvable() && null != build.getBuildStatus() && null != build.getBuildStatus().getType())
                ? new StringBuilder("/cydevia/ria/images/enums/build_").append(build.getBuildStatus().getType().getName()).append(".png").toString() : null;
    }

    private String getBuildId(@NotNull IBuild build) {
        return build.getBuildStamp();
    }

    private String getBuildName(@NotNull IBuild build) {
        IBuildArtifact buildArtifact = build.getBuildArtifact();
        // String.valueOf keeps a null label from throwing; it prints as the text null before the
        // stamp.
        return new StringBuilder(String.valueOf(getLabel(buildArtifact))).append(" ").append(build.getBuildStamp()).toString();
    }

    @NotNull
    private String getLabel(@NotNull IBuildArtifact buildArtifact) {
        // For an unresolvable artifact, the object name from its local ID takes the place of
        // getLabel.
        return buildArtifact.isUnresolvable() ? buildArtifact.getObjectId().getLocalId().getObjectName() : buildArtifact.getLabel();
    }

    /**
     * Without a project the query is returned unchanged, possibly null. With one, the result
     * requires the project's group entity ID and a value in buildDescriptorName, and a non-null
     * query is ANDed in inside parentheses; for example, query status:ok ends with AND
     * (status:ok).
     */
    public static String addScopeToQuery(@Nullable IProject project, @Nullable String query) {
        if (null != project) {
            return new StringBuilder("buildArtifact.groupEntity.id:\"")
                    .append(GroupEntityIndexFunction.getStringValue(project.getContextId())).append("\" AND HAS_VALUE:")
                    .append("buildDescriptorName").append((null == query) ? "" : new StringBuilder(" AND (").append(query).append(")").toString()).toString();
        }
        return query;
    }

    /**
     * @param query  additional query restricting the builds, may be <code>null</code>
     * @param contextId context associated with the page
     */
    private List<IBuild> getBuilds(@Nullable String query, @NotNull IContextId contextId, int limit) {
        final IProject project = projectService.getProjectForContextId(contextId);
        // The limit caps the search before filtering, so fewer than limit builds can come back
        // once unresolvable ones are removed.
        List<IBuild> builds = new ArrayList<IBuild>(projectService.getDataService().searchInstances("Build", addScopeToQuery(project, query), null, limit));
        for (Iterator<IBuild> it = builds.iterator(); it.hasNext();) {
            IBuild build = it.next();
            if (isNullOrUnresolvable(build)) {
                it.remove();
            }
        }
        // Orders by artifact label ignoring case, then by stamp descending, also ignoring case and
        // compared as text; stamps b2 and b10 of the same artifact sort b2 first because 2 is
        // greater than 1.
        Collections.sort(builds, new Comparator<IBuild>() {
            @Override
            public int compare(IBuild o1, IBuild o2) {
                String artifactLabel1 = getLabel(o1.getBuildArtifact());
                String artifactLabel2 = getLabel(o2.getBuildArtifact());
                int compareArtifact = artifactLabel1.compareToIgnoreCase(artifactLabel2);
                if (compareArtifact == 0)
                    return o2.getBuildStamp().compareToIgnoreCase(o1.getBuildStamp());
                else
                    return compareArtifact;
            }

        });

        return builds;
    }

    /**
     * @param optionId  ID of the enumeration option
     * @param query     additional query restricting the builds, may be <code>null</code>
     * @param contextId context associated with the page
     * @return the build corresponding to the enumeration option or <code>null</code>
     */
    @Nullable
    private IBuild getBuild(@NotNull String optionId, @Nullable String query, @NotNull IContextId contextId) {
        final IProject project = projectService.getProjectForContextId(contextId);
        // Unlike getBuilds, this search has no limit and no unresolvable filter; the first build
        // whose stamp equals the option ID is returned, or null if none matches.
        List<IBuild> builds = new ArrayList<IBuild>(projectService.getDataService().searchInstances("Build", addScopeToQuery(project, query), null));
        for (IBuild build : builds) {
            if (getBuildId(build).equals(optionId)) {
                return build;
            }
        }
        return null;
    }

    @Override
    public String getOptionalFieldName() {
        return Localization.getString("definition.query");
    }

    @Override
    public String getName() {
        return Localization.getString("definition.build");
    }
}
