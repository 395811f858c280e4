/*
 * Picks a type-specific renderer for each value and is also a renderer itself, so list rendering
 * and other callers can hand it any value. One lazily created instance is kept, and the renderer
 * objects are static and shared by all calls. Each public method looks up the renderer first.
 * Label and render methods then treat null as empty output and unsupported types as the text
 * "<value> - renderer null", while icon and tooltip lookups return null for both.
 */
package com.cydevia.reina.web.shared.renderers;

import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Date;
import java.util.List;

public class JSRendererFactory implements IJSRenderer {

    /**
     * Created on the first getInstance call and reused afterwards; getInstance always builds this
     * class itself, never a subclass.
     */
    private static JSRendererFactory instance;

    private static JSUIValueRenderer uiValueRenderer = new JSUIValueRenderer();
    private static JSTextRenderer textRenderer = new JSTextRenderer();
    private static JSBooleanRenderer booleanRenderer = new JSBooleanRenderer();
    private static JSNumberRenderer numberRenderer = new JSNumberRenderer();
    private static JSDateTimeRenderer dateTimeRenderer = new JSDateTimeRenderer();
    private static JSListRenderer jSListRenderer = new JSListRenderer();

    protected JSRendererFactory() {
        super();
    }

    public static JSRendererFactory getInstance() {
        if (instance == null) {
            instance = new JSRendererFactory();
        }
        return instance;
    }

    /**
     * Checks run in order, so an IJSUIValue that is also a Number, Date or List goes to the
     * UI-value renderer. Null and any other type return null, which callers must handle.
     */
    public IJSRenderer getRenderer(Object object) {
        if (object == null) {
            return null;
        } else if (object instanceof IJSUIValue) {
            return uiValueRenderer;
        } else if (object instanceof String) {
            return textRenderer;
        } else if (object instanceof Boolean) {
            return booleanRenderer;
        } else if (object instanceof Number) {
            return numberRenderer;
        } else if (object instanceof Date) {
            return dateTimeRenderer;
        } else if (object instanceof List) {
            return jSListRenderer;
        } else {
            return null;
        }
    }

    public String getIconUrl(Object object) {
        IJSRenderer renderer = getRenderer(object);
        if (object != null && renderer != null) {
            return renderer.getIconUrl(object);
        } else {
            return null;
        }
    }

    public String getLabel(Object object) {
        IJSRenderer renderer = getRenderer(object);
        if (object == null) {
            return "";
        } else if (renderer == null) {
            // Example: an unsupported object whose toString is "X" gets the label "X - renderer
            // null".
            return object + " - renderer null";
        } else {
            return renderer.getLabel(object);
        }
    }

    public String getTooltip(Object object) {
        IJSRenderer renderer = getRenderer(object);
        if (object != null && renderer != null) {
            return renderer.getTooltip(object);
        } else {
            return null;
        }
    }

    public void render(IHTMLBuilder builder, Object object, boolean withLink, boolean withTooltip) {
        IJSRenderer renderer = getRenderer(object);
        if (object != null && renderer != null) {
            renderer.render(builder, object, withLink, withTooltip);
        } else if (object == null) {
            builder.appendText("");
        } else {
            builder.appendText(object + " - renderer null");
        }
    }

    /**
     * Overload for primitive booleans that always writes the localized yes or no text, unlike the
     * Boolean renderer, which writes nothing for false.
     */
    public void render(IHTMLBuilder builder, boolean object) {
        builder.appendText(object ? Localization.getString("definition.yes") : Localization.getString("definition.no"));
    }

    public void render(IHTMLBuilder builder, Object object, boolean onlyText, boolean withTooltip, int style) {
        IJSRenderer renderer = getRenderer(object);
        if (object != null && renderer != null) {
            // The two flags are passed on by position, so each renderer reads them under its own
            // names, such as withLink or targetBlank.
            renderer.render(builder, object, onlyText, withTooltip, style);
        } else if (object == null) {
            builder.appendText("");
        } else {
            builder.appendText(object + " - renderer null");
        }
    }

    public void renderWithNA(IHTMLBuilder builder, Object object, boolean onlyText, boolean withTooltip, int style) {
        if (object == null) {
            // Only null gets the "definition.notAvailable" text; an unsupported type still renders
            // as "<value> - renderer null".
            builder.appendText(Localization.getString("definition.notAvailable"));
        } else {
            render(builder, object, onlyText, withTooltip, style);
        }
    }

    public void renderShort(IHTMLBuilder builder, Object object, boolean withLink) {
        IJSRenderer renderer = getRenderer(object);
        if (object != null && renderer != null) {
            // Each renderer decides its own short form; the list renderer, for example, uses its
            // styled render with style 4.
            renderer.renderShort(builder, object, withLink);
        } else if (object == null) {
            builder.appendText("");
        } else {
            builder.appendText(object + " - renderer null");
        }
    }

    /**
     * This method will call "renderer.getLabel" method with necessary parameters and will append the resulting string
     * as HTML to the builder without any escaping.
     */
    public void renderText(IHTMLBuilder builder, Object object, boolean withLink) {
        IJSRenderer renderer = getRenderer(object);
        if (object != null && renderer != null) {
            builder.appendHTML(renderer.getLabel(object));
        } else if (object == null) {
            builder.appendText("");
        } else {
            builder.appendText(object + " - renderer null");
        }
    }
}
