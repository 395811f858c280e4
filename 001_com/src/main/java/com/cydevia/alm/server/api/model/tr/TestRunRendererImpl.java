/*
 * Renders a test run as a decorated label: an optional link, optional revision, baseline and enum
 * field icons, then text showing the run's id or title, optionally followed by its template's
 * label. The fluent setters and the inherited flags such as links and icons are read only when
 * htmlTo runs, so they must be set first. A run that cannot be read gets the inherited
 * not-accessible output instead.
 */
package com.cydevia.alm.server.api.model.tr;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunFieldsEnum;
import com.cydevia.alm.shared.api.model.tr.TestRunRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;

import org.jetbrains.annotations.NotNull;

public class TestRunRendererImpl extends ModelObjectRenderer<TestRunRenderer> implements TestRunRenderer {
    @NotNull
    private final TestRun testRun;
    private boolean withTemplate;
    private boolean withTitle;
    @NotNull
    private String iconFieldId = TestRunFieldsEnum.status.name();

    public TestRunRendererImpl(@NotNull UiContext context, @NotNull TestRun testRun) {
        // The requested revision of the run's reference is passed to the base renderer.
        super(context, testRun.getReference().requestedRevision());
        this.testRun = testRun;
    }

    @Override
    public @NotNull TestRunRenderer withTemplate(boolean value) {
        this.withTemplate = value;
        return this;
    }

    @Override
    public @NotNull TestRunRenderer withTemplate() {
        return withTemplate(true);
    }

    @Override
    public @NotNull TestRunRenderer iconField(@NotNull String fieldId) {
        this.iconFieldId = fieldId;
        return this;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        // Checked first, so nothing of an unreadable run, not even its id, is written.
        if (!testRun.can().read()) {
            appendNotAccessible(builder, testRun.getReferenceToCurrent());
            return;
        }
        HtmlDecoratedLabelBuilder labelBuilder = builder.decoratedLabel();
        if (withLinks) {
            labelBuilder.link(testRun.getReference().createLink(context), inNewWindow);
        }
        if (withIcon) {
            appendRevisionAndBaselineIcon(labelBuilder);
            Field iconField = testRun.fields().get(this.iconFieldId);
            // Only enum option fields yield an icon; any other field type leaves the label without
            // one.
            if (iconField instanceof EnumOptionField) {
                boolean statusIcon = this.iconFieldId.equals(TestRunFieldsEnum.status.name());
                // The status icon is left out for template runs, while icons from other enum
                // fields show for templates too.
                if (!statusIcon || !testRun.fields().isTemplate().get()) {
                    labelBuilder.icon(((EnumOptionField) iconField).iconLink());
                }
            }
        }
        String content = withTitle ? testRun.label() : testRun.fields().id().get();
        // The suffix is added only when the template can be obtained and has a non-empty label;
        // e.g. id R1 with template label T gives R1 (T).
        if (withTemplate) {
            TestRun template = testRun.fields().template().getIfCan();
            if (template != null) {
                String templateLabel = template.label();
                if (!templateLabel.isEmpty()) {
                    content += " (";
                    content += templateLabel;
                    content += ")";
                }
            }
        }
        labelBuilder.append().text(content);
        // The tooltip repeats the displayed text, including any template suffix.
        labelBuilder.tooltip(content);
    }

    @Override
    public @NotNull TestRunRenderer withTitle(boolean value) {
        this.withTitle = value;
        return this;
    }

    @Override
    public @NotNull TestRunRenderer withTitle() {
        return withTitle(true);
    }

}
