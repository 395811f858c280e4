/*
 * Renders a project as an HTML decorated label. If the project can't be read, it writes a
 * not-accessible marker for the reference to the current revision and stops. Otherwise it adds a
 * link and icons as the withLinks and withIcon flags of ModelObjectRenderer allow, then writes the
 * label text and reuses that text as the tooltip.
 */
package com.cydevia.alm.server.api.model.project;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.project.ProjectRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;

import org.jetbrains.annotations.NotNull;

public class ProjectRendererImpl extends ModelObjectRenderer<ProjectRenderer> implements ProjectRenderer {
    @NotNull
    private final Project project;

    public ProjectRendererImpl(@NotNull UiContext context, @NotNull Project project) {
        // The base renderer gets the requested revision of the project's reference, not the
        // current one.
        super(context, project.getReference().requestedRevision());
        this.project = project;
    }

    @Override
    public void htmlTo(@NotNull final HtmlContentBuilder builder) {
        if (!((ModelObject) project).can().read()) {
            appendNotAccessible(builder, project.getReferenceToCurrent());
            return;
        }

        final HtmlDecoratedLabelBuilder labelBuilder =  builder.decoratedLabel();
        if (withLinks) {
            labelBuilder.link(project.getReference().createLink(context), inNewWindow);
        }

        if (withIcon) {
            // The revision and baseline icon is appended before the project icon, so it comes
            // first in the label.
            appendRevisionAndBaselineIcon(labelBuilder);
            labelBuilder.icon(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/projectlist/project_closed.gif"));
        }

        // buildContent writes the label into the label's content and returns that same string, so
        // the tooltip always matches the visible text.
        final String tooltip = buildContent(labelBuilder.append());
        labelBuilder.tooltip(tooltip);
    }

    @NotNull
    private String buildContent(@NotNull HtmlContentBuilder builder) {
        String label = project.label();
        builder.text(label);
        return label;
    }
}
