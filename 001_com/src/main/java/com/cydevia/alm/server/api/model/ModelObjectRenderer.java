package com.cydevia.alm.server.api.model;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds revision-related icons to the labels of rendered model objects. The requested revision is
 * fixed at construction, and the icon flags, UI context and localization come from the inherited
 * renderer.
 */
public class ModelObjectRenderer<T extends Renderer> extends EmptyRenderer<T> {
    @Nullable
    protected final String requestedRevision;
    
    public ModelObjectRenderer(@NotNull UiContext context, @Nullable String requestedRevision) {
        super(context);
        this.requestedRevision = requestedRevision;
    }

    /**
     * Adds up to two icons in a fixed order, baseline first and then revision. Each icon is added
     * only when its flag is enabled and there is a revision to show in the tooltip.
     */
    protected void appendRevisionAndBaselineIcon(@NotNull HtmlDecoratedLabelBuilder labelBuilder) {
        if (withBaselineIcon) {
            String baselineRevision = context.baselineRevision();
            // The baseline icon depends on the context having a baseline revision and not on the
            // object itself.
            if (baselineRevision != null) {
                labelBuilder.icon(
                        HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/topicIconsSmall/baseline-coloured.png"),
                        localization().getString("objectRenderers.baselineRevisionIconTooltip", new String[] { baselineRevision }));
            }
        }
        // A null requested revision means the current state is shown, so no fixed-revision icon is
        // added.
        if (withRevisionIcon && requestedRevision != null) {
            labelBuilder.icon(
                    HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/fixed_revision.gif"),
                    localization().getString("objectRenderers.revisionIconTooltip", new String[] { requestedRevision }));
        }
    }
}
