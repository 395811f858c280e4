/*
 * Velocity view tool that gives templates formatting and escaping helpers. `formatHTML` and
 * `format` dispatch on the runtime type. A persistence object is turned into a UI object through
 * `PObjectDataProvider` and then rendered as HTML or reduced to its label. An `IBaseElement` goes
 * to its element renderer, and in `formatHTML` a date goes to the shared renderer factory;
 * anything else uses `toString()`. Null input falls back to "--" in the HTML-oriented methods and
 * to an empty string in the plain ones. The escape helpers also map null to an empty string. The
 * tool keeps no state apart from a constant line separator, and `init` needs nothing.
 */
package com.cydevia.portal.server.velocity;

import com.cydevia.core.util.EscapeChars;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.tools.render.ElementRendererFactory;
import com.cydevia.qcentre.factbase.tools.render.IElementRenderer;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.velocity.tools.view.tools.ViewTool;

public class FormatterTool implements ViewTool {
    private IJSUIObject getUIObject(IPObject object) {
        // Each call builds a fresh UI object; nothing is cached between calls.
        return PObjectDataProvider.transformInstance(object, null, true, null, null, true, false, null);
    }

    private IElementRenderer getElementRenderer(IBaseElement object) {
        return ElementRendererFactory.getElementRenderer(object);
    }

    public String formatHTML(Object object) {
        if (object != null) {
            if (object instanceof IPObject) {
                IPObject pObject = (IPObject) object;
                IJSUIObject jso = getUIObject(pObject);
                IHTMLBuilder builder = new HTMLBuilder();
                jso.render(builder, false, true);
                return builder.toString();
            } else if (object instanceof IBaseElement) {
                IBaseElement baseElement = (IBaseElement) object;
                IElementRenderer renderer = getElementRenderer(baseElement);
                return renderer.getHTMLContentLabel(baseElement);
            } else if (object instanceof Date) {
                IHTMLBuilder builder = new HTMLBuilder();
                JSRendererFactory.getInstance().render(builder, object, false, true);
                return builder.toString();
            } else {
                return object.toString();
            }
        } else {
            // Null becomes a visible placeholder rather than an empty cell.
            return "--";
        }
    }

    public String normalizeURL(Object object) {
        return null;
    }

    public String formatPlainTextToHTML(Object object) {
        if (object == null) {
            return "";
        } else {
            String string = object.toString();
            // Treat the string as HTML if it contains a closing tag, a self-closing tag or a <br> tag; otherwise escape it.
            int idx = string.indexOf("</");
            if (idx == -1) {
                idx = string.indexOf("/>");
            }
            if (idx == -1) {
                idx = string.indexOf("<BR>");
            }
            if (idx == -1) {
                idx = string.indexOf("<br>");
            }
            // Example: "a < b" has no marker and gets escaped, while "x<br>y" or "<b>x</b>" comes
            // back raw. The markers are matched exactly as written, so a mixed-case "<Br>" does
            // not count as HTML.
            if (idx == -1) {
                string = EscapeChars.forHTMLTag(string, false);
            }
            return string;
        }
    }

    /**
     * Puts a newline between every pair of characters so the text stacks vertically, then escapes
     * it. For example, "abc" becomes "a\nb\nc". The buffer size of twice the length covers n
     * characters plus n-1 newlines. An empty string yields an empty result, and null yields a
     * two-line dash placeholder in markup.
     */
    public String formatHTMLToColumn(String text) {
        if (text != null) {
            StringBuffer buf = new StringBuffer(text.length() * 2);
            boolean first = true;
            for (int i = 0; i < text.length(); i++) {
                if (first) {
                    first = false;
                } else {
                    buf.append("\n");
                }
                buf.append(text.charAt(i));
            }
            return EscapeChars.forHTMLTag(buf.toString(), false);
        } else {
            return "-<br/>-";
        }
    }

    public String formatHTMLForTag(Object object) {
        if (object != null) {
            // Returned without escaping, unlike the helpers below.
            return object.toString();
        } else {
            return "--";
        }
    }

    /**
     * Plain-text counterpart of `formatHTML`: it returns the UI object's label or the element's
     * plain-text label, and has no special case for dates.
     */
    public String format(Object object) {
        if (object != null) {
            if (object instanceof IPObject) {
                IPObject pObject = (IPObject) object;
                IJSUIObject jso = getUIObject(pObject);
                return jso.getLabel();
            } else if (object instanceof IBaseElement) {
                IBaseElement baseElement = (IBaseElement) object;
                IElementRenderer renderer = getElementRenderer(baseElement);
                return renderer.getPlainTextContentLabel(baseElement);
            } else {
                return object.toString();
            }
        } else {
            return "";
        }
    }

    public String formatLabel(Object label) {
        if (label == null) {
            return "";
        } else {
            // Any case of "id", such as "ID", is replaced by the localized definition label; other
            // labels pass through as text.
            if (label.toString().equalsIgnoreCase("id")) {
                return Localization.getString("definition.id");
            } else {
                return label.toString();
            }
        }
    }

    /**
     * Returns `formatLabel(key)` whether the collection is null, empty or not.
     */
    public String formatLabel(Collection wdos, String key) {
        if (wdos != null) {
            Iterator iter = wdos.iterator();
            if (iter.hasNext()) {
                return formatLabel(key);
            }
        }
        return formatLabel(key);
    }

    public String escape(String string) {
        return string != null ? EscapeChars.forHTMLTag(string, false) : "";
    }

    public String escapeForURL(String string) {
        return string != null ? EscapeChars.forURL(string) : "";
    }

    public String escapeForEdit(String string) {
        // Differs from `escape` only in the boolean passed to `EscapeChars.forHTMLTag`.
        return string != null ? EscapeChars.forHTMLTag(string, true) : "";
    }

    public String escapeForJavascriptString(String string) {
        return string != null ? EscapeChars.forJavascriptString(string) : "";
    }

    public String escapeForJavascriptMethod(String string) {
        return string != null ? EscapeChars.forJavascriptMethodName(string) : "";
    }

    /**
     * Read once at class load from the JVM, so it is the server's separator (for example "\n" or
     * "\r\n"), not the client's.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public String getLineSeparator() {
        return LINE_SEPARATOR;
    }

    /**
     * Required by `ViewTool`; the config argument is ignored.
     */
    public void init(Object config) {
        // do not require any initialization
    }
}
