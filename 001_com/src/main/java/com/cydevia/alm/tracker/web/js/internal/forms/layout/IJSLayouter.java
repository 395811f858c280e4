/*
 * Contract for client-side layouters of one section type: render writes the section's HTML, and
 * the two callbacks respond when a field's required or visible state changes.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.layout;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.ISharedLayouter;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public interface IJSLayouter<T extends ILayoutSection> extends ISharedLayouter {
    void render(T section, IHTMLBuilder builder, ILayoutClient client);

    void requiredChanged(T section, String fieldId);

    void visibilityChanged(T section, String fieldId);
}
