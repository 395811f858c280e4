package com.cydevia.reina.web.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.io.Serializable;
import java.util.List;

public interface IJSUIValue extends IJSTestable, IsSerializable, Serializable
{
    /**
     * Rendering style codes for render(builder, showIcon, showText, style); STYLE_DEFAULT is -1,
     * outside the 0 to 5 range of the explicit styles.
     */
    public static final int STYLE_DEFAULT = -1;
    public static final int STYLE_IMAGE_TEXT = 0;
    public static final int STYLE_IMAGE = 1;
    public static final int STYLE_TEXT = 2;
    public static final int STYLE_SHORT_TEXT = 3;
    public static final int STYLE_IMAGE_SHORT_TEXT = 4;
	public static final int STYLE_LINKED_WI_IN_DOC = 5;

    /**
     * Get icon representation of this value.
     * 
     * @return icon URL
     */
    String getIconUrl();

    /**
     * Get tooltip text of this value.
     * 
     * @return Tooltip
     */
    String getTooltip();

    /**
     * Get short text description of this value for use in tables.
     * 
     * @return Label
     */
    String getLabel();

    /**
     * Render html representation of this value, with icon and/or text.
     */
    void render(IHTMLBuilder builder, boolean showIcon, boolean showText);

    /**
     * The style argument takes one of the STYLE_ constants declared above.
     */
    void render(IHTMLBuilder builder, boolean showIcon, boolean showText, int style);

    /**
     * Columns and values are raw Lists; their element types depend on the implementation.
     */
    void renderTableHeaderRow(IHTMLBuilder builder, List columns, boolean wrapping);

    void renderTableDataRow(IHTMLBuilder builder, List values, boolean showIcon, boolean showText);

    void renderTableStart(IHTMLBuilder builder);

    void renderTableEnd(IHTMLBuilder builder);

    void renderShort(IHTMLBuilder builder, boolean showIcon);
}
