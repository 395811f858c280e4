// Stand-in for the host's bridge to the configured fonts: the font style values the HTML helpers use.
package com.cydevia.core.util.xml;

public interface FontsConfigurationRelay {

    /** The configured style value (font-family list) for the primary font name. */
    String getStyleValueFor(String primaryName);

    /** The style value with every font name it lists written as configured. */
    String normalizeStyleValue(String value);

    /** The first font of the style value. */
    String getFirstStyleValue(String value);
}
