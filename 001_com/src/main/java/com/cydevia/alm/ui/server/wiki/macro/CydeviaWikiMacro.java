/*
 * A renderable wiki macro that answers license, permission and compare-view availability checks
 * and returns its validation messages as a string map.
 */
package com.cydevia.alm.ui.server.wiki.macro;

import com.cydevia.alm.shared.render.Renderable;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface CydeviaWikiMacro extends Renderable {
    boolean hasLicense();

    boolean hasPermission();

    boolean isAvailableInCompare();

    @NotNull
    Map<String, String> validate();
}
