/*
 * Renders a category as a decorated label whose text is the category's label. The same text is
 * also set as the tooltip. The constructor passes the reference's requested revision to the base
 * renderer, which uses it for the revision and baseline icon. An unreadable category is shown as a
 * placeholder built from its current reference.
 */
package com.cydevia.alm.server.api.model.category;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.category.Category;
import com.cydevia.alm.shared.api.model.category.CategoryRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;

import org.jetbrains.annotations.NotNull;

public class CategoryRendererImpl extends ModelObjectRenderer<CategoryRenderer> implements CategoryRenderer {

    @NotNull
    private final Category category;

    public CategoryRendererImpl(@NotNull UiContext context, @NotNull Category category) {
        // The revision comes from the category's own reference, so a category read at an older
        // revision is rendered as such.
        super(context, category.getReference().requestedRevision());
        this.category = category;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        // The category is cast to ModelObject to reach can(). The placeholder uses the reference
        // to the current version, which carries no revision.
        if (!((ModelObject) category).can().read()) {
            appendNotAccessible(builder, category.getReferenceToCurrent());
            return;
        }
        HtmlDecoratedLabelBuilder label = builder.decoratedLabel();
        if (withIcon) {
            appendRevisionAndBaselineIcon(label);
        }
        HtmlContentBuilder decoratedContent = label.append();
        // buildContent returns the exact text it wrote, so the tooltip always matches the visible
        // label.
        String tooltip = buildContent(decoratedContent);
        label.tooltip(tooltip);
    }

    @NotNull
    private String buildContent(@NotNull HtmlContentBuilder builder) {
        String label = category.label();
        builder.text(label);
        return label;
    }

}
