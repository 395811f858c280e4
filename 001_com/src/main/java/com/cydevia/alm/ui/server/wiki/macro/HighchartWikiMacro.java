/*
 * Extends the wiki macro contract with an advancedValidation step that writes into an HtmlBuilder
 * and returns a boolean.
 */
package com.cydevia.alm.ui.server.wiki.macro;

import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;

import org.jetbrains.annotations.NotNull;

public interface HighchartWikiMacro extends CydeviaWikiMacro {
    boolean advancedValidation(@NotNull HtmlBuilder html);
}
