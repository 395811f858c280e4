/*
 * Expands a shortcut reference in navigation data in place: when the parameters name a shortcut,
 * the path parts and parameters are replaced by the target stored for that shortcut. The shortcut
 * is looked up in the project scope given by the path prefix, or otherwise globally. processPath
 * and then processParameters rewrite the two collections from the shortcut data.
 */
package com.cydevia.alm.server.api.utils;

import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.transaction.internal.NavigationHelper;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.internal.server.navigation.ShortcutsProvider;
import com.cydevia.portal.internal.shared.navigation.URLHashParser;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.JSShortcutData;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

public class NavigationHelperImpl implements NavigationHelper {

    @Override
    public void expandShortcut(@NotNull StrictList<String> pathParts, @NotNull StrictMap<String, String> parameters) {
        String shortcutId = parameters.get("shortcut");
        // A missing or blank shortcut leaves both collections untouched.
        if (StringUtils.isEmptyTrimmed(shortcutId)) {
            return;
        }

        StrictListImpl<String> pathPartsCopy = new StrictListImpl<String>(pathParts);

        ScopeImpl scope = (ScopeImpl) new ScopeFactoryImpl().global();
        // A path like [project, alpha, wiki] keeps only [project, alpha] as prefix and looks the
        // shortcut up in project alpha; any other path is looked up globally with an empty prefix.
        if (pathParts.size() >= 2 &&"project".equals(pathParts.get(0)) ) {
            scope = (ScopeImpl) new ScopeFactoryImpl().project(pathParts.get(1));
            pathPartsCopy = new StrictListImpl<String>(new String[]{pathParts.get(0), pathParts.get(1)});
        } else {
            pathPartsCopy.clear();
        }

        JSShortcutData shortcutData = ShortcutsProvider.getShortcutData(shortcutId, scope.getOldScope());
        // An unknown shortcut also leaves the inputs unchanged, because so far only the copy has
        // been altered.
        if (shortcutData == null) {
            return;
        }

        pathParts.clear();
        pathParts.addAll(pathPartsCopy);
        processPath(pathParts, shortcutData);
        processParameters(parameters, shortcutData);
    }

    private void processParameters(@NotNull StrictMap<String, String> parameters, @NotNull JSShortcutData shortcutData) {
        // All existing parameters are dropped, including the shortcut key itself, so the result no
        // longer names the shortcut; a shortcut without parameters leaves an empty map.
        parameters.clear();
        LinkedHashMap<String, String> shorcutParameters = shortcutData.getParameters();
        if (shorcutParameters != null) {
            parameters.putAll(shorcutParameters);
        }
    }

    private void processPath(@NotNull StrictList<String> pathParts, JSShortcutData shortcutData) {
        IScope scope = shortcutData.scope;

        // A shortcut with its own scope discards the prefix kept by the caller. A project id wins
        // over a group path, and a blank or root group adds nothing.
        if (scope != null) {
            pathParts.clear();
            String projectId = scope.getProjectId();
            if (projectId != null) {
                pathParts.add("project");
                pathParts.add(projectId);
            } else {
                String projectGroupPath = scope.getProjectGroupPath();
                if (!StringUtils.isEmptyTrimmed(projectGroupPath) && !"/".equals(projectGroupPath)) {
                    pathParts.add("group");
                    pathParts.add(projectGroupPath);
                }
            }
        }

        String perspective = shortcutData.perspective;
        // The projects perspective is left out; for perspective wiki under project alpha the path
        // starts [project, alpha, wiki], followed by the parsed page path and sub path segments.
        if (perspective != null && !"projects".equals(perspective)) {
            pathParts.add(perspective);
        }

        pathParts.addAll(new URLHashParser().parsePath(shortcutData.pagePath));
        pathParts.addAll(new URLHashParser().parsePath(shortcutData.subPath));
    }
}
