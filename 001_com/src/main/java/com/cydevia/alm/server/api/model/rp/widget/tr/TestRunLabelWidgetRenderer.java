/*
 * Renders a test run as a linked label: a div holds an anchor whose href points at the test run.
 * Inside the anchor is a span with the run's title, shown without an icon. When showTemplateName
 * is set and a template can be read, the template's title follows in parentheses. The anchor's
 * title attribute is set only after the content is appended, using the value returned by
 * appendLabelAndReturnTooltip.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.model.rp.parameter.BooleanParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;

import org.jetbrains.annotations.NotNull;

public class TestRunLabelWidgetRenderer extends AbstractTestRunWidgetRenderer {

    /**
     * Read once from the boolean widget parameter in the constructor and used for each render.
     */
    private final boolean showTemplateName;

    public TestRunLabelWidgetRenderer(@NotNull final RichPageWidgetCommonContext context) {
        super(context);
        BooleanParameter showTemplateNameParameter = context.parameter(TestRunLabelWidget.showTemplateNameParameter);
        showTemplateName = showTemplateNameParameter.value();
    }

    @Override
    protected void render(@NotNull HtmlFragmentBuilder builder) {
        HtmlTagBuilder containerDiv = builder.tag().div();
        containerDiv.attributes().className("cydevia-TestRunLabelWidget-container");
        HtmlTagBuilder anchor = appendAnchor(containerDiv.append());
        // The tooltip comes back from the same step that writes the visible label, and it is then
        // applied to the anchor that already holds that content.
        String tooltip = appendLabelAndReturnTooltip(anchor.append());
        anchor.attributes().title(tooltip);
    }

    @NotNull
    private String appendLabelAndReturnTooltip(@NotNull HtmlContentBuilder builder) {
        HtmlTagBuilder span = builder.tag().span();
        testRun.render().withTitle().withIcon(false).htmlTo(span.append());
        // getIfCan can yield null, and the template part appears only when the flag is on and a
        // template is present. With the flag on and no template, only the run title shows.
        TestRun template = testRun.fields().template().getIfCan();
        if (showTemplateName && template != null) {
            HtmlTagBuilder templateLabelBuilder = builder.tag().span();
            templateLabelBuilder.attributes().className("cydevia-TestRunLabelWidget-templateLabel");
            HtmlContentBuilder append = templateLabelBuilder.append();
            // The result reads like "Run title (Template title)", wrapped in a span with the
            // templateLabel class.
            append.text(" (");
            template.render().withTitle().withIcon(false).htmlTo(append);
            append.text(")");
        }
        // The tooltip is always the test run's own label, whether or not the template name is
        // shown.
        return testRun.label();
    }

    @NotNull
    private HtmlTagBuilder appendAnchor(@NotNull HtmlContentBuilder builder) {
        HtmlTagBuilder anchor = builder.tag().a();
        // The link is built from the test run reference, using the builder's context.
        anchor.attributes().href(testRun.getReference().createLink(builder.context()));
        return anchor;
    }

}
