/*
 * Wraps a DOM text node. It caches the character data after the first read and records whether
 * setData ever changed it. Offsets run from 0 to the data length, and the only node it contains is
 * itself.
 */
package com.cydevia.alm.client.html;

import com.google.gwt.dom.client.Text;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientHtmlText extends ClientHtmlNode implements HtmlText {
    @NotNull
    private final Text text;
    /**
     * Tells whether data mirrors the DOM; false until the first getData and again after
     * setData(null).
     */
    private boolean dataCached;
    private String data;
    /**
     * Set by any setData that is not a no-op; nothing in this class clears it.
     */
    private boolean wasModified;

    public ClientHtmlText(@NotNull Text text, @NotNull ClientHtmlNodeFactory factory) {
        super(text, factory);
        this.text = text;
    }

    @NotNull
    public Text getText() {
        return text;
    }

    @Override
    @NotNull
    public String getData() {
        if (!dataCached) {
            data = text.getData();
            dataCached = true;
        }
        return data;
    }

    @Override
    public void setData(@Nullable String data) {
        // Writing the same non-null text again does nothing and leaves wasModified untouched.
        if (data != null && data.equals(getData())) {
            return;
        }
        wasModified = true;
        this.data = data;
        text.setData(data);
        // After a null is set the cache is dropped, so the next getData reads the node again.
        dataCached = data != null;
    }

    @Override
    public boolean wasModified() {
        return wasModified;
    }

    @Override
    public int getMaxOffset() {
        // The largest valid offset equals the data length; for example, "abc" gives 3.
        return getData().length();
    }

    @Override
    public boolean isText() {
        return true;
    }

    @Override
    @NotNull
    public HtmlText asText() {
        return this;
    }

    @Override
    public String toString() {
        return "ClientHtmlText{" +
                "data='" + HtmlUtils.formatForLogging(getData()) + '\'' +
                '}';
    }

    @Override
    public boolean isOrHasDescendant(@NotNull HtmlNode node) {
        // Text has no children, so only the node itself matches.
        if (this == node) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        return getData().isEmpty();
    }

}
