/*
 * Renders a build as an HTML decorated label whose text is the build id, optionally preceded by
 * the project id and the artifact label. The label can also carry a link and an icon. The fluent
 * with* setters only store flags and return the same renderer, so they must be called before
 * htmlTo for their effect to show. A build the current user cannot read is shown as a
 * not-accessible placeholder instead of a label.
 */
package com.cydevia.alm.server.api.model.build;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.build.BuildRenderer;
import com.cydevia.alm.shared.api.model.build.internal.InternalBuild;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public final class BuildRendererImpl extends EmptyRenderer<BuildRenderer> implements BuildRenderer {

    @NotNull
    private final InternalBuild build;

    /**
     * Both flags start false, so by default the label text is the bare build id.
     */
    private boolean withProject;
    private boolean withArtifact;

    public BuildRendererImpl(@NotNull UiContext context, @NotNull InternalBuild build) {
        super(context);
        this.build = build;
    }

    @Override
    @NotNull
    public BuildRenderer withProject(boolean withProject) {
        this.withProject = withProject;
        return this;
    }

    @Override
    @NotNull
    public BuildRenderer withProject() {
        return withProject(true);
    }

    @Override
    @NotNull
    public BuildRenderer withArtifact(boolean withArtifact) {
        this.withArtifact = withArtifact;
        return this;
    }

    @Override
    @NotNull
    public BuildRenderer withArtifact() {
        return withArtifact(true);
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        // The read check comes first, so an unreadable build gets only the reference-based
        // placeholder and none of its data is touched.
        if (!build.can().read()) {
            appendNotAccessible(builder, build.getReference());
            return;
        }
        final HtmlDecoratedLabelBuilder label = builder.decoratedLabel();
        if (withLinks) {
            label.link(build.getReference().createLink(context), inNewWindow);
        }
        if (withIcon) {
            label.icon(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/build.png"));
        }
        // The text goes into the label's content builder, so the link and icon set above wrap it.
        buildContent(label.append());
    }

    /**
     * Worked examples with project "p1", artifact "core" and id "42": both flags give "p1/core
     * 42", only withProject gives "p1 42", and no flags give "42".
     */
    private void buildContent(@NotNull final HtmlContentBuilder builder) {
        if (withProject) {
            builder.text(build.getReference().projectId());
        }
        if (withArtifact) {
            String artifactLabel = build.getArtifactLabel();
            // The slash only separates two non-blank parts; with project "p1" and a blank artifact
            // label the text becomes "p1 42" rather than "p1/ 42".
            if (withProject && !StringUtils.isEmptyTrimmed(artifactLabel)) {
                builder.text("/");
            }
            builder.text(artifactLabel);
        }
        // The space is added after any prefix and before the id, so the id never runs into the
        // project or artifact text.
        if (withProject || withArtifact) {
            builder.text(" ");
        }
        builder.text(build.getReference().id());
    }
}
