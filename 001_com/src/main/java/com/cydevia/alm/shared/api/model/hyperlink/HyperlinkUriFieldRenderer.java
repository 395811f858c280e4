/*
 * Renderer for the hyperlink URI field, typed so that its fluent setters return this same renderer
 * type.
 */
package com.cydevia.alm.shared.api.model.hyperlink;

import com.cydevia.alm.shared.api.model.Renderer;

public interface HyperlinkUriFieldRenderer extends Renderer<HyperlinkUriFieldRenderer> {
}
