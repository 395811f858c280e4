// Stand-in for the host's fact element renderer contract (labels and link of an element).
package com.cydevia.qcentre.factbase.tools.render;

import com.cydevia.qcentre.factbase.IBaseElement;

public interface IElementRenderer {

    String getPlainTextHeaderLabel(IBaseElement element);

    String getHTMLHeaderLabel(IBaseElement element);

    String getPlainTextContentLabel(IBaseElement element);

    String getHTMLContentLabel(IBaseElement element);

    /** Link to the element's details, or null. */
    String getURL(IBaseElement element);
}
