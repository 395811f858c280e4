// Stand-in for the host's default fact element renderer: label from the "label" property or id, content from the value.
package com.cydevia.qcentre.factbase.tools.render;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.ITrendValueFactElement;
import com.cydevia.qcentre.factbase.IValueFactElement;

import org.apache.commons.lang.StringEscapeUtils;

public class BasicElementRenderer implements IElementRenderer {

    @Override
    public String getPlainTextHeaderLabel(IBaseElement element) {
        Object label = element.getPropertyValue("label");
        return label != null ? label.toString() : element.getId();
    }

    @Override
    public String getHTMLHeaderLabel(IBaseElement element) {
        return StringEscapeUtils.escapeHtml(getPlainTextHeaderLabel(element));
    }

    @Override
    public String getPlainTextContentLabel(IBaseElement element) {
        Object value = null;
        if (element instanceof IValueFactElement) {
            value = ((IValueFactElement) element).getValue();
        } else if (element instanceof ITrendValueFactElement) {
            value = ((ITrendValueFactElement) element).getTrendValues().values();
        }
        return value != null ? value.toString() : "";
    }

    /** The plain content escaped, wrapped in a link when the element has a URL. */
    @Override
    public String getHTMLContentLabel(IBaseElement element) {
        String text = StringEscapeUtils.escapeHtml(getPlainTextContentLabel(element));
        String url = getURL(element);
        if (url != null) {
            return "<a target='_top' href='" + StringEscapeUtils.escapeHtml(url) + "'>" + text + "</a>";
        }
        return text;
    }

    @Override
    public String getURL(IBaseElement element) {
        Object url = element.getPropertyValue("url");
        return url != null ? url.toString() : null;
    }
}
