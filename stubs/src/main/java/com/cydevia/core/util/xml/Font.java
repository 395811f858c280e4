// Stand-in for the host's font helper of the HTML tools: holds the relay to the configured fonts.
package com.cydevia.core.util.xml;

public class Font {

    private static volatile FontsConfigurationRelay relay;

    public static void setFontRelay(FontsConfigurationRelay fontRelay) {
        relay = fontRelay;
    }

    public static FontsConfigurationRelay getFontRelay() {
        return relay;
    }
}
