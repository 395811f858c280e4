/*
 * Handles the border shorthand under the plain "border" name. It hands out per-side views that
 * share its proxy.
 */
package com.cydevia.alm.shared.html.style;

import org.jetbrains.annotations.NotNull;

public class BorderProperty extends BorderSpecificProperty {

    public BorderProperty(@NotNull HtmlStyleProxy proxy) {
        super(proxy);
    }
    
    @NotNull
    public BorderSpecificProperty top() {
        // Each call builds a new view. "Top" gives the name "borderTop" and the display name
        // "border-top".
        return new BorderSpecificProperty("Top", proxy);
    }
    
    @NotNull
    public BorderSpecificProperty right() {
        return new BorderSpecificProperty("Right", proxy);
    }
    
    @NotNull
    public BorderSpecificProperty bottom() {
        return new BorderSpecificProperty("Bottom", proxy);
    }
    
    @NotNull
    public BorderSpecificProperty left() {
        return new BorderSpecificProperty("Left", proxy);
    }
}
