/*
 * Collects enumeration type entries from a list of configuration file names into a map keyed by
 * enum id. Each entry's label comes from the subclass's getEnumTypesLabel, and the typeId field
 * limits which type-bound files are accepted.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.administration.web.internal.server.portlets.TypeFileConfigurationPortlet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.portal.shared.EnumTypeData;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EnumInitializerBase {
    @Nullable
    protected String typeId;

    /**
     * Skips a file when its name does not parse, it has no enum id, or it is bound to a typeId
     * other than this one's. A file with no typeId is accepted for every type. An enum id already
     * present in configsMap is never overwritten, so the first file seen for an id wins.
     */
    protected void addEnumTypesImpl(@NotNull final StrictList<String> fileNames, final @NotNull HashMap<String, EnumTypeData> configsMap) {
        for (final String fileName : fileNames) {
            final TypeFileConfigurationPortlet.CfgFile cfgFile = TypeFileConfigurationPortlet.CfgFile.fromFileName(fileName);
            if (cfgFile == null) {
                continue;
            }

            final String enumId = cfgFile.getEnumId();
            if (cfgFile.getTypeId() != null && !cfgFile.getTypeId().equals(typeId) || configsMap.containsKey(enumId) || enumId == null) {
                continue;
            }
            configsMap.put(enumId, new EnumTypeData(enumId, getEnumTypesLabel(enumId)));
        }

    }

    @NotNull
    protected abstract String getEnumTypesLabel(@NotNull final String enumId);

}
