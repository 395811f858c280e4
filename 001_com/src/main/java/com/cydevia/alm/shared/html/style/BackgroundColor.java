/*
 * Represents the background-color style property. When it is built under the name "background", it
 * reads the color out of the shorthand value by trying each space-separated token in turn.
 */
package com.cydevia.alm.shared.html.style;

import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BackgroundColor extends ColorProperty {
    public static final String NAME = "backgroundColor";
    public static final String DISPLAY_NAME = "background-color";
    
    private static final String BACKGROUND_NAME = "background";
    
    public BackgroundColor(@NotNull HtmlStyleProxy proxy) {
        super(NAME, DISPLAY_NAME, proxy);
    }
    
    /**
     * Passing "background" as the name makes extractColor parse the shorthand; any other name
     * takes the plain decode path.
     */
    public BackgroundColor(@NotNull HtmlStyleProxy proxy, @NotNull String name) {
        super(name, DISPLAY_NAME, proxy);
    }
    
    private BackgroundColor(@Nullable String value) {
        super(NAME, DISPLAY_NAME, value);
    }
    
    @Nullable
    @Override
    protected String extractColor(@Nullable String value) {
        // Example: for "red url(a.png) no-repeat" the tokens are tried left to right, and the
        // first one that decodeColor accepts is returned. If no token decodes, the whole value
        // falls through to decodeColor below.
        if (name.equals(BACKGROUND_NAME) && value != null && !StringUtils.isEmptyTrimmed(value)) {
            //for background matches format [background-color] [background-image] [background-attachment] [background-position] [background-repeat].
            //so we should check each element, if color is decoded we return it
            String[] list = value.split(" ");
            
            for (String property: list) {
                String color = decodeColor(property);
                if (color != null) {
                    return color;
                }
            }
        }
        
        return decodeColor(value);
    }
    
    @NotNull
    @Override
    public StyleProperty cloneWithoutProxy() {
        // The copy keeps the current value but has no proxy.
        return new BackgroundColor(getValue());
    }
}
