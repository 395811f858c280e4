/*
 * Lists the table configuration names visible from a scope, and opens one of them by name. The
 * lookup runs from the scope itself up through each parent group to the repository root, reading a
 * single loaded data set for the user. Entries come out in this order: repository level first,
 * then parent groups from outermost to innermost, then the scope's own project or group. Each
 * entry carries a location label, which is null for the scope's own level.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.ContextConfigurationEntry;
import com.cydevia.alm.shared.api.config.internal.TableConfiguration;
import com.cydevia.alm.shared.api.config.internal.TableConfigurations;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler.TableConfigurationsData;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler.TableConfigurationsData.Configuration;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler.TableConfigurationsData.ContextConfiguration;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class TableConfigurationsImpl implements TableConfigurations {

    private String userId;
    private Scope scope;

    public TableConfigurationsImpl(@NotNull String userId, @NotNull Scope scope) {
        this.userId = userId;
        this.scope = scope;
    }

    @Override
    @NotNull
    public ImmutableStrictList<ContextConfigurationEntry> getConfigurationsNames() {
        StrictListImpl<ContextConfigurationEntry> result = new StrictListImpl<ContextConfigurationEntry>();

        if (((ScopeImpl) scope).getOldScope() == null) {
            // neither a project nor a group
            return result.toImmutable();
        }

        TableConfigurationsData tableConfigurations = TableConfigurationsHelper.loadTableConfigurations(userId);

        StrictListImpl<ContextConfigurationEntry> projectConfigurations = new StrictListImpl<ContextConfigurationEntry>();
        StrictListImpl<ContextConfigurationEntry> groupConfigurations = new StrictListImpl<ContextConfigurationEntry>();
        StrictListImpl<ContextConfigurationEntry> repositoryConfigurations = new StrictListImpl<ContextConfigurationEntry>();

        String path = null;
        ITrackerProject project = PObjectDataProvider.scopeToTrackerProject(((ScopeImpl) scope)
                .getOldScope());
        // Set for group scopes so the first loop pass, which yields the group itself, goes with
        // the scope's own entries.
        boolean isGroup = false;
        if (project != null) {
            ContextConfiguration contextConfiguration = TableConfigurationsHelper.findContextConfiguration(
                    TableConfigurationsHelper.getFormattedContexFromScope(scope), tableConfigurations);
            addContextConfigurationToResult(projectConfigurations, contextConfiguration, null, scope);
            path = project.getLocation().getLocationPath();
            path = removeProjectIdFromPath(path);
        } else {
            // The slash makes the first getPathPart call return the group path itself rather than
            // its parent: "a/b" becomes "a/b/", and the first pass yields "a/b".
            path = ((ScopeImpl) scope).getOldScope().getProjectGroupPath() + "/"; // we have to add a trailing slash
            isGroup = true;
        }

        // Stays true only when the loop never runs, that is, when the scope sits directly under
        // the repository root.
        boolean isRepo = true;
        // Each pass drops the last segment. Example: "a/b/" gives "a/b", then "a", then "", which
        // ends the loop. A leading slash is removed on the first step: "/a/b/" gives "a/b".
        while (!(path = getPathPart(path)).isEmpty()) {
            IScope groupScope = new ProjectGroupScope(path);
            ContextConfiguration contextConfiguration = TableConfigurationsHelper.findContextConfiguration(
                    TableConfigurationsHelper.getFormattedContexFromScope(new ScopeImpl(groupScope)),
                    tableConfigurations);

            if (isGroup) {
                addContextConfigurationToResult(projectConfigurations, contextConfiguration, null,
                        new ScopeImpl(groupScope));
            } else {
                // Parent groups are labelled with their last path segment, e.g. "b" for "a/b".
                addContextConfigurationToResult(groupConfigurations, contextConfiguration,
                        getLocationFromPath(path), new ScopeImpl(groupScope));
            }
            // After the first pass every further level is a parent group.
            isGroup = false;
            isRepo = false;
        }

        // An empty group path stands for the repository root.
        IScope repositoryScope = new ProjectGroupScope("");
        ContextConfiguration contextConfiguration = TableConfigurationsHelper.findContextConfiguration(
                TableConfigurationsHelper.getFormattedContexFromScope(new ScopeImpl(repositoryScope)),
                tableConfigurations);
        addContextConfigurationToResult(repositoryConfigurations, contextConfiguration,
                isRepo ? null : Localization.getString("definition.repository"), new ScopeImpl(repositoryScope));

        // The loop collects groups innermost first; reversing them puts the outermost group first.
        ArrayList<ContextConfigurationEntry> reverseGroupConfigurations = groupConfigurations.toArrayList();
        Collections.reverse(reverseGroupConfigurations);

        result.addAll(repositoryConfigurations);
        result.addAll(new StrictListImpl<ContextConfigurationEntry>(reverseGroupConfigurations));
        result.addAll(projectConfigurations);
        return result.toImmutable();
    }

    private String getLocationFromPath(String path) {
        // Returns the text after the last slash ("a/b" gives "b"), or the whole path when there is
        // no slash.
        int index = path.lastIndexOf("/");
        if (index != -1) {
            return path.substring(index + 1, path.length());
        }
        return path;
    }

    private void addContextConfigurationToResult(StrictListImpl<ContextConfigurationEntry> result,
            ContextConfiguration contextConfiguration, String location, Scope scope) {
        // Levels with no entry or no configuration list add nothing.
        if (contextConfiguration != null && contextConfiguration.configurations != null) {
            for (Configuration config : contextConfiguration.configurations) {
                ContextConfigurationEntry entry = new ContextConfigurationEntry(config.name, location, scope);
                result.add(entry);
            }
        }
    }

    private String removeProjectIdFromPath(String path) {
        // Keeps everything up to and including the last slash, dropping the project's own segment:
        // "a/b/proj" becomes "a/b/"; a path without a slash is returned unchanged.
        int index = path.lastIndexOf("/");
        if (index != -1) {
            return path.substring(0, path.lastIndexOf("/") + 1);
        }
        return path;
    }

    private String getPathPart(String path) {
        // A slash at index 0 alone, as in "/", means no parent remains, so the result is "".
        int index = path.lastIndexOf("/");
        if (index == 0) {
            return "";
        }
        if (index != -1) {
            if (path.startsWith("/")) {
                return path.substring(1, path.lastIndexOf("/"));
            } else {
                return path.substring(0, path.lastIndexOf("/"));
            }
        }
        return "";
    }

    @Override
    @NotNull
    public TableConfiguration getTableConfiguration(@NotNull String configName) {
        // Each call reloads the user's data and throws if the name is not found in this scope's
        // context.
        return new TableConfigurationImpl(userId, scope, configName);
    }
}
