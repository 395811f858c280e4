/*
 * Carries one project's reuse data to the selector: its modules grouped by space key and its space
 * items. The selector matches a DTO by the project id, uses the space items to fill the space
 * combo, and uses the module lists to fill the title combo. GWT serialization of IsSerializable
 * types needs the protected no-argument constructor.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.portal.shared.JSProject;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ReuseModuleSelectorDTO implements IsSerializable {
    private JSProject jsProject;
    /**
     * Keyed by the space path that the space combo stores in a row's moduleSpace. A missing key
     * gives a title combo with only the 'not selected' entry.
     */
    private Map<String, List<JSModule>> spaceModulesMap;
    /**
     * Only the values are read by the selector. Each becomes one space combo item.
     */
    private Map<String, SharedModelEntityItem<SpaceReference>> spaceToFolder;

    protected ReuseModuleSelectorDTO() {

    }

    public ReuseModuleSelectorDTO(JSProject jsProject, Map<String, List<JSModule>> spaceModulesMap,
            @NotNull Map<String, SharedModelEntityItem<SpaceReference>> spaceToFolder) {
        this.jsProject = jsProject;
        this.spaceModulesMap = spaceModulesMap;
        this.spaceToFolder = spaceToFolder;
    }

    public JSProject getJsProject() {
        return this.jsProject;
    }

    public Map<String, List<JSModule>> getSpaceModulesMap() {
        return this.spaceModulesMap;
    }

    public Map<String, SharedModelEntityItem<SpaceReference>> getSpaceToFolderMap() {
        return spaceToFolder;
    }
}
