/*
 * Reads configuration properties and diagram editor definitions from the page's InitData singleton
 * for the shared config layer. Missing init data, or a missing property map, yields null for a
 * property and an empty list of editors rather than an error.
 */
package com.cydevia.alm.client;

import com.cydevia.alm.shared.SharedConfigProperties;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.ui.shared.diagrams.JSDiagramEditor;
import com.cydevia.portal.internal.shared.navigation.InitData;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientConfigProperties extends SharedConfigProperties {
    public ClientConfigProperties(@NotNull UiContext context) {
        super(context);
    }

    @Override
    protected @Nullable
    String getPropertyValue(@NotNull String property) {
        InitData initData = InitData.getInstance();
        if (initData == null) {
            return null;
        }
        StrictMap<String, String> configProperties = initData.configProperties;
        // Returns null both when the map is absent and when it has no entry for the property.
        return configProperties != null ? configProperties.get(property) : null;
    }

    @Override
    public @NotNull
    List<JSDiagramEditor> getDiagramEditors() {
        InitData initData = InitData.getInstance();
        return (initData != null) ? initData.diagramEditors : new ArrayList<JSDiagramEditor>();
    }
}
