/*
 * Turns one base color into a set of derived colors and writes them out as styles. These are a
 * vertical gradient from the color to a 90% tone, a border darkened twice, and a font color and
 * text shadow chosen by brightness. The constructor parses the color into r, g and b once, and
 * every getter derives its values from those fields and the selected flag. The browser type
 * decides between CSS gradients and the old IE filter. Results go onto a GWT Style, onto a
 * SharedButton, or into CSS declaration strings.
 */
package com.cydevia.alm.ui.shared;

import com.google.gwt.dom.client.Style;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.html.style.ColorProperty;
import com.cydevia.alm.shared.widget.button.SharedButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinearGradientColor {

    /**
     * Fallbacks used when no usable color is given; the selected and unselected states get
     * different defaults.
     */
    private static final String DEFAULT_COLOR_UNSELECTED = "#F0F0F0";
    public static final String DEFAULT_COLOR_SELECTED = "#FFCC00";

    @NotNull
    private String color;

    /**
     * Channel values 0..255, filled by parseColors from the decoded color. Every derived color is
     * computed from them on demand.
     */
    private int r;
    private int g;
    private int b;
    /**
     * dCoeff scales a channel down for the dark end of the gradient and, applied twice, for the
     * border. sCoeff sets how far the text shadow moves toward white or black.
     */
    private static final float dCoeff = 0.9f;
    private static final float sCoeff = 0.8f;
    /**
     * Brightness threshold on r+g+b, whose range is 0..765; above it the color counts as light,
     * giving dark text and a lighter shadow. #F0F0F0 sums to 720 and #FFCC00 to 459, so both
     * defaults get dark text.
     */
    private final int FONT_COLOR_RUBICON = 400;

    private static final String DARK_FONT_COLOR = "#5E5E5E";
    private static final String LIGHT_FONT_COLOR = "#F5F5F5";

    private final boolean selected;
    @NotNull
    private final BrowserType browser;

    /**
     * Unselected, so the default color #F0F0F0 is used.
     */
    public LinearGradientColor(@NotNull BrowserType browser) {
        this(null, false, browser);
    }

    public LinearGradientColor(@Nullable String color, boolean selected, @NotNull BrowserType browser) {
        this.selected = selected;
        this.browser = browser;

        // Null or empty input goes straight to the default for the given state.
        if (color == null || color.isEmpty()) {
            color = getDefaultColor(selected);
        }
        // Any exception while parsing, including a bad hex pair, swaps in the default and parses
        // again. An exception from that retry leaves the constructor.
        try {
            parseColors(color);
        } catch (Exception e) {
            color = getDefaultColor(selected);
            parseColors(color);
        }

        // Stores the given string upper-cased, not its decoded form; this is what getLightColor
        // returns as the gradient's light end.
        this.color = color.toUpperCase();
    }

    @NotNull
    private static String getDefaultColor(boolean selected) {
        return selected ? DEFAULT_COLOR_SELECTED : DEFAULT_COLOR_UNSELECTED;
    }

    private void parseColors(@NotNull String color) {
        String decodedColor = ColorProperty.decodeColor(color);
        // Undecodable input throws, so the constructor falls back to the default. The decoded form
        // must be "#RRGGBB", since substrings 1-3, 3-5 and 5-7 are read as hex.
        if (decodedColor == null) {
            throw new IllegalArgumentException("Undecodable color: " + color);
        }
        r = Integer.parseInt(decodedColor.substring(1, 3), 16);
        g = Integer.parseInt(decodedColor.substring(3, 5), 16);
        b = Integer.parseInt(decodedColor.substring(5, 7), 16);
    }

    /**
     * The cast truncates toward zero: 200 becomes 180, and 0 stays 0.
     */
    private int getDarkColor(int c) {
        return (int) (c * dCoeff);
    }

    @NotNull
    private String getDarkColorString(int c) {
        return toHex(getDarkColor(c));
    }

    /**
     * Darkens twice: 200 -> 180 -> 162, which is hex A2.
     */
    private int getBorderColor(int c) {
        return getDarkColor(getDarkColor(c));
    }

    @NotNull
    private String getBorderColorString(int c) {
        return toHex(getBorderColor(c));
    }

    /**
     * For a light base each channel moves 80% of the way to 255 (200 -> 244); for a dark base it
     * is scaled to 80% (200 -> 160). The brightness test uses all three channels, so every channel
     * moves in the same direction.
     */
    private int getShadowColor(int c) {
        if ((r + g + b) > FONT_COLOR_RUBICON) {
            return (int) (c + (255 - c) * sCoeff);
        }
        return (int) (c * sCoeff);
    }

    @NotNull
    private String getShadowColorString(int c) {
        return toHex(getShadowColor(c));
    }

    @NotNull
    private String getLightColor() {
        return color;
    }

    @NotNull
    private String getDarkColor() {
        return new StringBuilder()
                .append("#")
                .append(getDarkColorString(r))
                .append(getDarkColorString(g))
                .append(getDarkColorString(b)).toString();
    }

    @NotNull
    private String getBorderColor() {
        return new StringBuilder()
                .append("#")
                .append(getBorderColorString(r))
                .append(getBorderColorString(g))
                .append(getBorderColorString(b)).toString();
    }

    @NotNull
    private String getFontColor() {
        return ((r + g + b) > FONT_COLOR_RUBICON) ? DARK_FONT_COLOR : LIGHT_FONT_COLOR;
    }

    @NotNull
    private String getShadowColor() {
        return new StringBuilder()
                .append("#")
                .append(getShadowColorString(r))
                .append(getShadowColorString(g))
                .append(getShadowColorString(b)).toString();
    }

    /**
     * Legacy prefixed syntax names the start side. Unselected starts light at the top and selected
     * starts light at the bottom, so the selected state shows dark at the top.
     */
    @NotNull
    private String getGradient(@NotNull String fn) {
        return new StringBuilder().append(fn).append("(")
                .append(getDirection())
                .append(",  ")
                .append(getLightColor())
                .append(" 0%, ")
                .append(getDarkColor())
                .append(" 100%)").toString();

    }

    /**
     * Standard syntax names the end side instead, so "to bottom" and "to top" give the same layout
     * as getDirection's "top" and "bottom".
     */
    @NotNull
    private String getW3CGradient(@NotNull String fn) {
        return new StringBuilder().append(fn).append("(")
                .append(getW3CDirection())
                .append(",  ")
                .append(getLightColor())
                .append(" 0%, ")
                .append(getDarkColor())
                .append(" 100%)").toString();

    }

    /**
     * GradientType=0 runs top to bottom, so selected swaps the start and end colors to keep dark
     * at the top, as the CSS forms do.
     */
    @NotNull
    private String getOldMSGradientFilter() {
        String startColor = selected ? getDarkColor() : getLightColor();
        String endColor = selected ? getLightColor() : getDarkColor();
        return new StringBuilder()
                .append("progid:DXImageTransform.Microsoft.gradient")
                .append("( startColorstr='").append(startColor).append("', endColorstr='").append(endColor)
                .append("',GradientType=0 )")
                .toString();
    }

    @NotNull
    private String getDirection() {
        return selected ? "bottom" : "top";
    }

    @NotNull
    private String getW3CDirection() {
        return selected ? "to top" : "to bottom";
    }


    /**
     * Inputs stay within 0..255, so the result has one or two digits. A single digit is padded (9
     * -> 09) to keep each channel two characters wide in #RRGGBB.
     */
    @NotNull
    private static String toHex(int c) {
        String s = Integer.toHexString(c).toUpperCase();
        if (s.length() == 1) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Sets text color and shadow first, then border and background, all on the same Style.
     */
    public void configureStyle(@NotNull Style style) {

        configureTextStyle(style);
        configureElementStyle(style);

    }

    private void configureElementStyle(@NotNull Style myStyle) {
        myStyle.setBorderColor(getBorderColor());
        // Each background assignment overwrites the previous one. A browser ignores a value it
        // cannot parse, so the last form it supports stays in effect; IE8 and IE9 get the filter
        // instead.
        if (!browser.isIE8() && !browser.isIE9()) {
            myStyle.setProperty("background", getGradient("-ms-linear-gradient"));
            myStyle.setProperty("background", getGradient("-moz-linear-gradient"));
            myStyle.setProperty("background", getGradient("-webkit-linear-gradient"));
            myStyle.setProperty("background", getW3CGradient("linear-gradient"));
        } else {
            myStyle.setProperty("filter", getOldMSGradientFilter());
        }
    }

    public void configureTextStyle(@NotNull Style myStyle) {
        myStyle.setColor(getFontColor());
        myStyle.setProperty("textShadow", new StringBuilder().append(getShadowColor()).append(" 1px 1px").toString());
    }

    /**
     * Style for printing: text and frame in the border color on a transparent background.
     */
    @NotNull
    public String getPrintStyle() {
        StringBuilder sb = new StringBuilder();
        sb.append(setProperty("color", getBorderColor()));
        sb.append(setProperty("border-color", getBorderColor()));
        sb.append(setProperty("background", "transparent"));
        return sb.toString();
    }

    /**
     * Flat background in the base color instead of a gradient, together with the normal text style
     * and border.
     */
    @NotNull
    public String getPdfStyle() {
        StringBuilder sb = new StringBuilder();
        sb.append(getTextStyle());
        sb.append(setProperty("border-color", getBorderColor()));
        sb.append(setProperty("background-color", getLightColor()));
        return sb.toString();
    }

    /**
     * Same declarations as configureStyle, as a CSS string. With repeated background declarations
     * the browser keeps the last one it understands.
     */
    @NotNull
    public String getStyle() {
        StringBuilder sb = new StringBuilder();
        sb.append(getTextStyle());
        sb.append(setProperty("border-color", getBorderColor()));
        if (!browser.isIE8() && !browser.isIE9()) {
            sb.append(setProperty("background", getGradient("-ms-linear-gradient")));
            sb.append(setProperty("background", getGradient("-moz-linear-gradient")));
            sb.append(setProperty("background", getGradient("-webkit-linear-gradient")));
            sb.append(setProperty("background", getW3CGradient("linear-gradient")));
        } else {
            sb.append(setProperty("filter", getOldMSGradientFilter()));
        }

        return sb.toString();
    }

    @NotNull
    public String getTextStyle() {
        StringBuilder sb = new StringBuilder();
        sb.append(setProperty("color", getFontColor()));
        sb.append(setProperty("text-shadow", new StringBuilder().append(getShadowColor()).append(" 1px 1px").toString()));
        return sb.toString();
    }

    @NotNull
    public String getPrintTextStyle() {
        StringBuilder sb = new StringBuilder();
        sb.append(setProperty("color", getBorderColor()));
        return sb.toString();
    }

    /**
     * Builds "name:value; " with a trailing space, so results concatenate directly into one
     * declaration list.
     */
    @NotNull
    private String setProperty(@NotNull String propertyName, @NotNull String propertyValue) {
        return new StringBuilder().append(propertyName).append(":").append(propertyValue).append("; ").toString();
    }

    /**
     * Mirrors configureStyle, but writes through the button using camel-case property names.
     */
    public void setStyleForSharedComponent(@NotNull SharedButton button) {
        button.setStyleProperty("color", getFontColor());
        button.setStyleProperty("textShadow", new StringBuilder().append(getShadowColor()).append(" 1px 1px").toString());
        button.setStyleProperty("borderColor", getBorderColor());
        if (!browser.isIE8() && !browser.isIE9()) {
            button.setStyleProperty("background", getGradient("-ms-linear-gradient"));
            button.setStyleProperty("background", getGradient("-moz-linear-gradient"));
            button.setStyleProperty("background", getGradient("-webkit-linear-gradient"));
            button.setStyleProperty("background", getW3CGradient("linear-gradient"));
        } else {
            button.setStyleProperty("filter", getOldMSGradientFilter());
        }
    }

}
