package com.cydevia.reina.web.shared.layouts;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLWidget;

import org.jetbrains.annotations.NotNull;

/**
 * A strategy that writes children into a builder and returns the id of the generated element.
 */
public interface IHTMLCompositeLayout {

    /**
     * Stub for define data for appending related children itself
     */
    interface IData {
    }

    /**
     * appends specific layout for children HTML representation
     *
     * @param builder    builder instance
     * @param children   child widgets
     * @param layoutData an data used in layout (elements may be <code>null</code>)
     * @return string id of the generated element
     */
    String layout(@NotNull IHTMLBuilder builder, @NotNull IHTMLWidget[] children, @NotNull IData[] layoutData);

    /**
     * change visibility
     */
    void setVisible(boolean visible);
}
