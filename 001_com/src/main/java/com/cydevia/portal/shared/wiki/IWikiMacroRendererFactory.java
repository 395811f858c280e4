/*
 * Chooses which renderer turns a given macro into HTML.
 */
package com.cydevia.portal.shared.wiki;

public interface IWikiMacroRendererFactory {
    IWikiMacroRenderer getRenderer(WikiMacro macro);
}
