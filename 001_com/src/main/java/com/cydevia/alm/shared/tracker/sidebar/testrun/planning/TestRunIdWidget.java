/*
 * Builds a vertical panel for a test run: an anchor showing the run label and linking to the run's
 * absolute URL, followed by localized template and project lines when those labels were set. The
 * panel is built on the first getUiProxy call and cached, so setter calls made after that do not
 * change the shown widget.
 */
package com.cydevia.alm.shared.tracker.sidebar.testrun.planning;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedAnchor;

import org.jetbrains.annotations.NotNull;

public class TestRunIdWidget implements HasUiProxy {

    private @NotNull TestRunReference reference;
    private @NotNull String testRunLabel;
    /**
     * Optional; when null, no template line is shown.
     */
    private String testRunTemplateLabel;
    /**
     * Optional; when null, no project line is shown.
     */
    private String testRunProjectLabel;

    private transient SharedPanel container;

    public TestRunIdWidget(@NotNull TestRunReference reference, @NotNull String testRunLabel) {
        this.reference = reference;
        this.testRunLabel = testRunLabel;
    }

    public void setTestRunTemplateLabel(String testRunTemplateLabel) {
        this.testRunTemplateLabel = testRunTemplateLabel;
    }


    public void setTestRunProjectLabel(String testRunProjectLabel) {
        this.testRunProjectLabel = testRunProjectLabel;
    }

    @Override
    public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Builds the panel once; later calls return the same container.
        if (container == null) {
            container = context.create().composite().verticalPanel();
            container.setStylePrimaryName("cydevia-TestRunPlanning-testRunId-panel");
            SharedAnchor idAnchor = context.create().simple().anchor(reference.createLink(context).toEncodedAbsoluteUrl());
            idAnchor.setText(testRunLabel);
            idAnchor.setTitle(testRunLabel);
            idAnchor.setStylePrimaryName("cydevia-TestRunPlanning-testRunId-label");
            container.add(idAnchor);
            // The template label is both inserted into the localized text and used as its tooltip.
            if (testRunTemplateLabel != null) {
                container.add(context.create().simple().labelInline(context.localization()
                        .getString("core.testing.planTestRun.template", new String[] { testRunTemplateLabel }))
                        .setTitle(testRunTemplateLabel)
                        .setStylePrimaryName("cydevia-TestRunPlanning-testRunTemplate-label"));
            }
            // The project line shows the project label in localized text and sets the reference's
            // project id as a title.
            if (testRunProjectLabel != null) {
                container.add(context.create().simple().labelInline(context.localization()
                        .getString("core.testing.planTestRun.project", new String[] { testRunProjectLabel }))
                        .setStylePrimaryName("cydevia-TestRunPlanning-testRunTemplate-label"))
                        .setTitle(reference.projectId());
            }
        }
        return container;
    }
}
