/*
 * Contract for turning a value into an icon URL, tooltip and label, and for writing it into an
 * IHTMLBuilder in full, styled or short form; implementations name and use the boolean flags
 * differently.
 */
package com.cydevia.reina.web.shared.renderers;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public interface IJSRenderer {

    public String getIconUrl(Object object);

    public String getTooltip(Object object);

    public String getLabel(Object object);

    public void render(IHTMLBuilder builder, Object object, boolean withLink, boolean targetBlank);

    public void render(IHTMLBuilder builder, Object object, boolean withLink, boolean targetBlank, int style);

    public void renderShort(IHTMLBuilder builder, Object object, boolean targetBlank);

}
