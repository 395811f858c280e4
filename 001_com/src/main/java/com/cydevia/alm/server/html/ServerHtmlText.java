/*
 * Adapts a XOM text node to the shared HtmlText interface, reading the node's value once on first
 * use and afterwards answering from a cached copy that setData updates together with the node.
 * Offsets, emptiness and the descendant test all derive from that cached string.
 */
package com.cydevia.alm.server.html;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.util.HtmlUtils;

import nu.xom.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerHtmlText extends ServerHtmlNode implements HtmlText {
    @NotNull
    private final Text text;
    /**
     * Separates a value not yet read from a cached one, because data alone is also null before the
     * first read.
     */
    private boolean dataCached;
    private String data;
    private boolean wasModified;

    public ServerHtmlText(@NotNull Text text, @NotNull ServerHtmlNodeFactory factory) {
        super(text, factory);
        this.text = text;
    }

    @NotNull
    @Override
    public String getData() {
        if (!dataCached) {
            data = text.getValue();
            dataCached = true;
        }
        return data;
    }

    @Override
    public void setData(final @Nullable String data) {
        // Setting an equal string leaves wasModified untouched; null always counts as a change and
        // is cached as the empty string.
        if (data != null && data.equals(getData())) {
            return;
        }
        wasModified = true;
        this.data = data == null ? "" : data;
        text.setValue(data);
        dataCached = true;
    }

    @Override
    public boolean wasModified() {
        return wasModified;
    }

    @Override
    public int getMaxOffset() {
        return getData().length();
    }

    @Override
    public boolean isText() {
        return true;
    }

    @NotNull
    @Override
    public HtmlText asText() {
        return this;
    }

    @Override
    public String toString() {
        return "ServerHtmlText{data='" + HtmlUtils.formatForLogging(getData()) + "'}";
    }

    @Override
    public boolean isOrHasDescendant(@NotNull HtmlNode child) {
        return this == child;
    }

    @Override
    public boolean isEmpty() {
        return getData().isEmpty();
    }
}
