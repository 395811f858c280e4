/*
 * Stacks exactly two child widgets in two consecutive divs, each taking class and style from its
 * own layout data entry. It returns an id CL_n from a counter shared by all instances.
 */
package com.cydevia.reina.web.shared.layouts;

import com.cydevia.reina.web.shared.html.HTMLConst;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompositeLayout implements IHTMLCompositeLayout {

    public static class Data implements IData {
        public String className;
        public String style;
        public Data(@Nullable String className, @NotNull String style) {
            this.className = className;
            this.style = style;
        }
    }

    private static int counter = 0;

    public CompositeLayout() {}

    @NotNull
    @Override
    public String layout(@NotNull IHTMLBuilder builder, @NotNull IHTMLWidget[] children, @NotNull IData[] layoutData) {
        counter++;

        // Only indices 0 and 1 are read. Both arrays need at least two entries, and each layout
        // data entry must be a non-null CompositeLayout.Data, or the cast or field access fails.
        builder.appendElementStart(HTMLConst.DIV, ((Data) layoutData[0]).className, ((Data) layoutData[0]).style, null);
        children[0].render(builder);
        builder.appendElementEnd(HTMLConst.DIV);

        builder.appendElementStart(HTMLConst.DIV, ((Data) layoutData[1]).className, ((Data) layoutData[1]).style, null);
        children[1].render(builder);
        builder.appendElementEnd(HTMLConst.DIV);

        return "CL_" + counter;
    }

    @Override
    public void setVisible(boolean visible) {
        // Visibility is not supported; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
}
