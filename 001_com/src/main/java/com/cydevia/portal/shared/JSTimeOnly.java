/*
 * Wraps a time-of-day string that the constructor normalizes by parsing the input with
 * JSSharedUtil and formatting it back as time only. The label, toString and both render methods
 * all output that normalized string as text. equals and hashCode both depend on it alone, so the
 * two stay consistent. The table rendering methods and ensureTableDebugId do nothing.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSTimeOnly implements IJSUIValue {

    protected String time;

    /**
     * Leaves time null, so getLabel and toString return null until a subclass sets it.
     */
    public JSTimeOnly() {
    }

    /**
     * Any two inputs that parse to the same Date end up with the same formatted string and
     * therefore compare equal.
     */
    public JSTimeOnly(String timeStr) {
        Date time = JSSharedUtil.parseTime(timeStr);
        this.time = JSSharedUtil.formatTimeOnly(time);
    }

    @Override
    public String getLabel() {
        return time;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        String label = getLabel();
        builder.appendText(label);
    }

    @Override
    public void renderShort(IHTMLBuilder builder, boolean withLink) {
        render(builder, withLink, true);
    }

    @Override
    public String toString() {
        return getLabel();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof JSTimeOnly) {
            JSTimeOnly obj2 = (JSTimeOnly) obj;
            return JSSharedUtil.areEqual(time, obj2.time);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A null time hashes to 0.
        return time != null ? time.hashCode() : 0;
    }

    /**
     * The style and targetBlank arguments are ignored, and the tooltip flag is always passed as
     * true.
     */
    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style) {
        render(builder, withLink, true);
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {

    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {

    }

    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {

    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {

    }

    @Override
    public void ensureTableDebugId(@NotNull String debugId) {

    }
}
