/*
 * Wraps a ready-made HTML string as a UI value. Each render variant appends the stored markup
 * unchanged and ignores link, tooltip, target and style flags. Icon, label and tooltip are always
 * null, and the table rendering methods and ensureTableDebugId do nothing.
 */
package com.cydevia.alm.ui.shared;

import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HTMLValue implements IJSUIValue {

    private String html;

    /**
     * Leaves html null, and getHtml and the render methods then pass that value on.
     */
    public HTMLValue() {
    }

    public HTMLValue(String html) {
        this.html = html;
    }
    
    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        // The markup is appended as stored, with no escaping done here.
        builder.appendHTML(html);
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style) {
        builder.appendHTML(html);
    }

    @Override
    public void renderShort(IHTMLBuilder builder, boolean withLink) {
        builder.appendHTML(html);
    }

    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {
    }

    /**
     * @return the html
     */
    public String getHtml() {
        return html;
    }

    @Override
    public void ensureTableDebugId(@NotNull String debugId) {
    }
    
}
