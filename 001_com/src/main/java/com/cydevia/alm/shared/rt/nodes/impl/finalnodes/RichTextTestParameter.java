/*
 * Represents a test parameter placeholder: a span whose data-name attribute holds the parameter
 * name. Rendering picks its output from the render target and the context's current test record.
 * It shows the record's value, the bare name, or the name marked unresolved, and saving writes
 * only the name. InsertCommand builds such a span at an editor selection and places the caret
 * after it, and cleanUp leaves the node as it is.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextElementImpl;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class encapsulate the parameter name insertion.
 * In the context of LiveDocs, we will show this parameter currently belongs to the current test record
 * - in case of other types of rendering, the parameter name itself will show
 */
public class RichTextTestParameter extends RichTextElementImpl {

    /**
     * This attribute carries the parameter name; getParameterName reads it and InsertCommand
     * writes it.
     */
    public static final String PARAM_NAME = "data-name";

    public static final String CYDEVIA_TEST_PARAMETER_CLASSNAME = "cydevia-rte-testParameter";
    public static final String STYLE_NAME = "background-color: rgb(231, 241, 254);";
    public static final String EXCEL_STYLE_NAME = "font-weight: bold; color: rgb(51, 153, 153);";

    public static final String STYLE_VALUE = "background-color: rgb(231, 241, 254);";
    public static final String EXCEL_STYLE_VALUE = "font-weight: bold; color: rgb(51, 153, 153);";
    /**
     * This background is used whenever a current test record has no value for the parameter, in
     * every render target including Excel.
     */
    public static final String STYLE_UNRESOLVED_VALUE = "background-color: rgb(255, 192, 204);";

    public class ParameterData {
        public String name;
        public String value;
    }

    public RichTextTestParameter(HtmlElement element, RichTextNodeFactory richTextNodeFactory) {
        super(element, richTextNodeFactory, null);
    }

    /**
     * A node is a test parameter only if it is a span whose class attribute equals
     * CYDEVIA_TEST_PARAMETER_CLASSNAME exactly; null gives false.
     */
    public static boolean is(@Nullable HtmlNode node) {
        if (node == null) {
            return false;
        }
        if (node.is().span()) {
            if (CYDEVIA_TEST_PARAMETER_CLASSNAME.equals(node.getAttribute().className())) {
                return true;
            }
        }
        return false;

    }

    public @Nullable String getParameterName() {
        return element.getAttribute().byName(PARAM_NAME);
    }

    @Override
    public void render(@NotNull HtmlContentBuilder contentBuilder, @NotNull RichTextRenderingContext context) {
        HtmlTagBuilder span = contentBuilder.tag().span();

        // Class and data-name are copied onto the outer span only when there is no current test
        // record, so output for a record carries just the displayed content.
        if (context.getCurrentTestRecord() == null) {
            span.attributes().className(element.getAttribute().className());
            span.attributes().byName(PARAM_NAME, getParameterName());
        }
        // Every target except SAVE gets a styled inner span; SAVE writes the plain name instead.
        if (context.getRenderTarget() != RichTextRenderTarget.SAVE) {
            renderInnerHtml(context, span);
        } else {
            renderForSave(span);
        }
    }

    private void renderInnerHtml(@NotNull RichTextRenderingContext context, @NotNull HtmlTagBuilder span) {
        String paramName = getParameterName();
        if (paramName != null) {
            TestRecord testRecord = context.getCurrentTestRecord();

            HtmlTagBuilder innerSpan = span.append().tag().span();
            String value;
            String innerStyle;
            // Example with parameter "browser": with no record, the text is "browser" in
            // STYLE_NAME, or EXCEL_STYLE_NAME for Excel. A record holding "Chrome" gives "Chrome"
            // in STYLE_VALUE or EXCEL_STYLE_NAME. A record without a value gives "browser" in
            // STYLE_UNRESOLVED_VALUE.
            if (testRecord == null) {
                value = paramName;
                innerStyle = context.getRenderTarget() == RichTextRenderTarget.EXCEL ? EXCEL_STYLE_NAME : STYLE_NAME;
            } else {
                Object paramValue = testRecord.fields().testParameters().value(paramName);
                if (paramValue == null) {
                    value = paramName;
                    innerStyle = STYLE_UNRESOLVED_VALUE;
                } else {
                    // The cast requires stored parameter values to be Strings; any other type
                    // throws ClassCastException.
                    value = (String) paramValue;
                    innerStyle = context.getRenderTarget() == RichTextRenderTarget.EXCEL ? EXCEL_STYLE_NAME : STYLE_VALUE;
                }
            }
            innerSpan.attributes().style(innerStyle);
            innerSpan.append().text(value);
        }
    }

    private void renderForSave(@NotNull HtmlTagBuilder span) {
        // Saved content is the span with the name as its only text, so neither a resolved value
        // nor the inner styling is stored.
        span.append().text(getParameterName());
    }

    /**
     * Does nothing and does not call super.cleanUp(), so the clean-up pass applies nothing to this
     * node.
     */
    @Override
    public void cleanUp() {

    }

    public static class InsertCommand {

        @NotNull
        private final String parameterName;
        @NotNull
        private final HtmlRange range;
        @NotNull
        private final UiContext context;

        public InsertCommand(@NotNull String parameterName,
                @NotNull HtmlRange range,
                @NotNull UiContext context) {
            this.parameterName = parameterName;
            this.range = range;
            this.context = context;
        }

        public @Nullable HtmlRange execute() {
            // The span is created from the range start's container and given the class and
            // data-name that is() and getParameterName() check.
            HtmlElement container = range.getStart().getContainer().createNewElement().span();
            container.setAttribute("class", CYDEVIA_TEST_PARAMETER_CLASSNAME);
            container.setAttribute(PARAM_NAME, this.parameterName);
            // The visible content is built as editor markup: an inner span in STYLE_VALUE with the
            // name as text. finished() closes it before toString() reads the fragment.
            HtmlFragmentBuilder fragmentBuilder = context.createHtmlFragmentBuilderFor().dleEditor();
            HtmlTagBuilder parameter = fragmentBuilder.tag().span();
            parameter.attributes().style(STYLE_VALUE);
            parameter.append().text(parameterName);
            parameter.finished();
            container.setInnerHtml(fragmentBuilder.toString());
            range.execute().insertNode(container);
            // A non-breaking space goes right after the span, and the returned collapsed range
            // sits at its end, placing the caret outside the parameter.
            HtmlText text = container.createNewTextNode("\u00a0");
            HtmlElement parent = container.getParent();
            parent.insertChildAfter(text, container);
            return HtmlRange.endOf(text).collapsed();
        }
    }

}
