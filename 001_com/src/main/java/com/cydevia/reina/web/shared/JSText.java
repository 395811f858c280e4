/*
 * Holds one text value for IJSUIValue display, either HTML or plain. HTML text is written raw
 * inside a styled span with zero-width spaces removed, and plain text goes through
 * escapeWithFormatting inside a div. The label is the text itself, there is no icon or tooltip,
 * and the table rendering hooks do nothing. Equality compares only the html flag and the text.
 */
package com.cydevia.reina.web.shared;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSText implements IJSUIValue
{
    protected String text;
    protected boolean html;
    /**
     * Reported through isLossy but ignored by equals.
     */
    protected boolean lossy;

    public JSText()
    {
    }

    public JSText(String text, boolean html, boolean lossy)
    {
        this.text = text;
        this.html = html;
        this.lossy = lossy;
    }

    public boolean isLossy()
    {
        return this.lossy;
    }

    public String getText()
    {
        return this.text;
    }

    public String getIconUrl()
    {
        return null;
    }

    public String getLabel()
    {
        return this.text;
    }
    
    public String getTooltip()
    {
        return null;
    }
    
    /**
     * withLink and fullHtml do not affect the output; only the html flag chooses between the span
     * and the div.
     */
    public void render(IHTMLBuilder builder, boolean withLink, boolean fullHtml)
    {
        if (this.html)
        {
            builder.appendElementStart("span", null, "font-size:10pt; line-height:1.5;", null);
            if (this.text != null)
            {
                // strip zero-width spaces
                builder.appendHTML(this.text.replace("\u200b", ""));
            }
            builder.appendHTML("</span>");
        }
        else
        {
            builder.appendElementStart("div", null, "padding-top:2px;padding-bottom:2px;white-space:normal;", null);
            builder.appendHTML(builder.escapeWithFormatting(this.text));
            builder.appendElementEnd("div");
        }
    }
    
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean excelWorkarounds)
    {
        // FIXME: consider handling rendering Map model of IJSUIValue (with renderTableStart, renderTableEnd,
        // renderTableHeaderRow and renderTableDataRow
    }
    
    public void renderTableEnd(IHTMLBuilder builder)
    {
    }
    
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean excelWorkarounds)
    {
    }
    
    public void renderTableStart(IHTMLBuilder builder)
    {
    }
    
    public void ensureTableDebugId(@NotNull String id)
    {
    }

    /**
     * Gives the same output as render, since render ignores both flags.
     */
    public void renderShort(IHTMLBuilder builder, boolean fullHtml)
    {
        render(builder, fullHtml, true);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof JSText)
        {
            JSText other = (JSText) obj;
            // lossy is not compared, so two texts that differ only in lossy are equal.
            return this.html == other.html && JSSharedUtil.areEqual(this.text, other.text);
        }
        return false;
    }
    
    public boolean isHtml()
    {
        return html;
    }

    /**
     * maxCharsNumber and convertLinks are ignored, so the text is never shortened.
     */
    public void render(IHTMLBuilder builder, boolean fullHtml, boolean convertLinks, int maxCharsNumber)
    {
        render(builder, fullHtml, true);
    }
    
    @Override
    public String toString()
    {
        return "html: " + html + " text: " + text;
    }
}
