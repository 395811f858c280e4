package com.cydevia.alm.shared.html.style;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The inline style of one element, read and written through its proxy, property by property.
 */
public class HtmlStyle {

    @NotNull
    private final HtmlStyleProxy proxy;

    public HtmlStyle(@NotNull HtmlStyleProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * The property for the given kind, bound to this element.
     */
    @NotNull
    public StyleProperty getProperty(@NotNull HtmlStyleEnum kind) {
        switch (kind) {
            case BACKGROUND_COLOR:
                return getBackgroundColor();
            case COLOR:
                return getColor();
            case FONT_FAMILY:
                return getFontFamily();
            case FONT_SIZE:
                return getFontSize();
            case FONT_STYLE:
                return getFontStyle();
            case FONT_WEIGHT:
                return getFontWeight();
            case TEXT_DECORATION:
                return getTextDecoration();
            case LINE_HEIGHT:
                return getLineHeight();
            case TEXT_ALIGN:
                return getTextAlign();
            case VERTICAL_ALIGN:
                return getVerticalAlign();
            case DISPLAY:
                return getDisplay();
            case WIDTH:
                return getWidth();
            case HEIGHT:
                return getHeight();
            case MARGIN_LEFT:
                return getMarginLeft();
            case MARGIN_RIGHT:
                return getMarginRight();
            case BORDER:
                return getBorder().getValue();
            case BORDER_TOP:
                return getBorder().top().getValue();
            case BORDER_BOTTOM:
                return getBorder().bottom().getValue();
            case BORDER_RIGHT:
                return getBorder().right().getValue();
            case BORDER_LEFT:
                return getBorder().left().getValue();
            case PADDING:
                return getPadding().getLength();
            case EMPTY_CELLS:
                return new StringProperty("emptyCells", "empty-cells", proxy);
            case BORDER_COLLAPSE:
                return new StateProperty<BorderCollapse>(BorderCollapse.FACTORY, proxy);
            case PAGE_BREAK_INSIDE:
                return new StringProperty("pageBreakInside", "page-break-inside", proxy);
            default:
                throw new IllegalArgumentException("Unknown style property " + kind);
        }
    }

    @NotNull
    public BackgroundColor getBackgroundColor() {
        return new BackgroundColor(proxy);
    }

    @NotNull
    public Color getColor() {
        return new Color(proxy);
    }

    @NotNull
    public FontFamilyProperty getFontFamily() {
        return new FontFamilyProperty(proxy);
    }

    @NotNull
    public LengthProperty getFontSize() {
        return new LengthProperty("fontSize", "font-size", proxy);
    }

    @NotNull
    public StateProperty<FontStyle> getFontStyle() {
        return new StateProperty<FontStyle>(FontStyle.FACTORY, proxy);
    }

    @NotNull
    public StateProperty<FontWeight> getFontWeight() {
        return new StateProperty<FontWeight>(FontWeight.FACTORY, proxy);
    }

    @NotNull
    public TextDecorationProperty getTextDecoration() {
        return new TextDecorationProperty(proxy);
    }

    @NotNull
    public LengthProperty getLineHeight() {
        return new LengthProperty("lineHeight", "line-height", proxy);
    }

    @NotNull
    public StateProperty<TextAlign> getTextAlign() {
        return new StateProperty<TextAlign>(TextAlign.FACTORY, proxy);
    }

    @NotNull
    public StateProperty<VerticalAlign> getVerticalAlign() {
        return new StateProperty<VerticalAlign>(VerticalAlign.FACTORY, proxy);
    }

    @NotNull
    public StateProperty<Display> getDisplay() {
        return new StateProperty<Display>(Display.FACTORY, proxy);
    }

    @NotNull
    public StateProperty<Visibility> getVisibility() {
        return new StateProperty<Visibility>(Visibility.FACTORY, proxy);
    }

    @NotNull
    public LengthProperty getWidth() {
        return new LengthProperty("width", "width", proxy);
    }

    @NotNull
    public LengthProperty getHeight() {
        return new LengthProperty("height", "height", proxy);
    }

    @NotNull
    public LengthProperty getMarginLeft() {
        return new LengthProperty("marginLeft", "margin-left", proxy);
    }

    @NotNull
    public LengthProperty getMarginRight() {
        return new LengthProperty("marginRight", "margin-right", proxy);
    }

    @NotNull
    public LengthProperty getMarginTop() {
        return new LengthProperty("marginTop", "margin-top", proxy);
    }

    @NotNull
    public BorderProperty getBorder() {
        return new BorderProperty(proxy);
    }

    @NotNull
    public PaddingProperty getPadding() {
        return new PaddingProperty(proxy);
    }

    /**
     * Sets a property by its camelCase name; null clears it.
     */
    public void setProperty(@NotNull String name, @Nullable String value) {
        if (value == null) {
            proxy.clearProperty(name);
        } else {
            proxy.setProperty(name, value);
        }
    }

    /**
     * Whether the element has any inline style at all, without reading single properties.
     */
    public boolean isSomePropertyDefinedFast() {
        return proxy.isSomePropertyDefined();
    }

    /**
     * The allowed properties that are set, as style attribute text.
     */
    @NotNull
    public String toStringImpl(@NotNull EnumSet<HtmlStyleEnum> allowedStyles) {
        StringBuilder builder = new StringBuilder();
        for (HtmlStyleEnum kind : allowedStyles) {
            getProperty(kind).appendTo(builder);
        }
        return builder.toString();
    }

    /**
     * Rewrites the element's style attribute so that it holds the allowed properties only.
     */
    public void writeToElement(@NotNull EnumSet<HtmlStyleEnum> allowedStyles) {
        String style = toStringImpl(allowedStyles);
        proxy.setAttributeStyle(style.length() == 0 ? null : style);
    }

    /**
     * Clears every known property that is not allowed.
     */
    public void cleanUp(@NotNull EnumSet<HtmlStyleEnum> allowedStyles) {
        for (HtmlStyleEnum kind : EnumSet.complementOf(allowedStyles)) {
            StyleProperty property = getProperty(kind);
            if (property.isDefined()) {
                property.clear();
            }
        }
    }

    public boolean isEmpty(@NotNull EnumSet<HtmlStyleEnum> allowedStyles) {
        for (HtmlStyleEnum kind : allowedStyles) {
            if (getProperty(kind).isDefined()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether both styles hold the same values for all allowed properties.
     */
    public boolean isEqual(@NotNull HtmlStyle other, @NotNull EnumSet<HtmlStyleEnum> allowedStyles) {
        for (HtmlStyleEnum kind : allowedStyles) {
            if (!getProperty(kind).hasSameValue(other.getProperty(kind))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies of the extractable properties that are set.
     */
    @NotNull
    public EnumMap<HtmlStyleEnum, StyleProperty> cloneExtractableProperties() {
        EnumMap<HtmlStyleEnum, StyleProperty> result = new EnumMap<HtmlStyleEnum, StyleProperty>(HtmlStyleEnum.class);
        mergeExtractableProperties(result);
        return result;
    }

    /**
     * Adds copies of this style's extractable properties that the map does not hold yet.
     */
    public void mergeExtractableProperties(@NotNull EnumMap<HtmlStyleEnum, StyleProperty> properties) {
        for (HtmlStyleEnum kind : HtmlStyleEnum.values()) {
            if (kind.isExtractable() && !properties.containsKey(kind)) {
                StyleProperty property = getProperty(kind);
                if (property.isDefined()) {
                    properties.put(kind, property.cloneWithoutProxy());
                }
            }
        }
    }

    /**
     * Sets every property of the map on this element.
     */
    public void addStyle(@NotNull EnumMap<HtmlStyleEnum, StyleProperty> properties) {
        for (Map.Entry<HtmlStyleEnum, StyleProperty> entry : properties.entrySet()) {
            setProperty(getProperty(entry.getKey()).getName(), entry.getValue().getValue());
        }
    }

    /**
     * Clears the properties whose value equals the one in the map.
     */
    public void removeStyle(@NotNull EnumMap<HtmlStyleEnum, StyleProperty> properties) {
        for (Map.Entry<HtmlStyleEnum, StyleProperty> entry : properties.entrySet()) {
            StyleProperty property = getProperty(entry.getKey());
            if (property.hasSameValue(entry.getValue())) {
                property.clear();
            }
        }
    }

    /**
     * Drops from the map the properties whose value differs from this style's.
     */
    public void retainCommonStyles(@NotNull EnumMap<HtmlStyleEnum, StyleProperty> properties) {
        for (Iterator<Map.Entry<HtmlStyleEnum, StyleProperty>> it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry<HtmlStyleEnum, StyleProperty> entry = it.next();
            if (!getProperty(entry.getKey()).hasSameValue(entry.getValue())) {
                it.remove();
            }
        }
    }

    /**
     * Takes over the other style's allowed properties that this one does not set.
     */
    public void mergePropertiesWith(@NotNull HtmlStyle other, @NotNull EnumSet<HtmlStyleEnum> allowedStyles) {
        for (HtmlStyleEnum kind : allowedStyles) {
            StyleProperty property = getProperty(kind);
            StyleProperty otherProperty = other.getProperty(kind);
            if (!property.isDefined() && otherProperty.isDefined()) {
                setProperty(property.getName(), otherProperty.getValue());
            }
        }
    }
}
