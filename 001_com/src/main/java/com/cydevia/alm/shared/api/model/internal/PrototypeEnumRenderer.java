/*
 * Renders a PrototypeEnum value as HTML. Plan gets a span with the localized label as its title, a
 * navigation icon and the label text. Every other value gets a decorated label with an optional
 * 16x16 image icon followed by the localized text. The icon appears only when the inherited
 * withIcon flag is set, and its URL comes from a fixed switch over the enum.
 */
package com.cydevia.alm.shared.api.model.internal;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.portal.shared.navigation.FontIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrototypeEnumRenderer extends EmptyRenderer<Renderer> {

    @NotNull
    private final PrototypeEnum value;

    public PrototypeEnumRenderer(final @NotNull SharedContext context, final @NotNull PrototypeEnum value) {
        super(context);
        this.value = value;
    }

    @Override
    public void htmlTo(final @NotNull HtmlContentBuilder builder) {
        // Plan returns early and ignores withIcon: its navigation icon is always written.
        if (value == PrototypeEnum.Plan) {
            renderPlan(builder);
            return;
        }
        final HtmlDecoratedLabelBuilder labelBuilder = builder.decoratedLabel();
        // withIcon defaults to true in EmptyRenderer, so the image is shown unless a caller turns
        // it off.
        if (withIcon) {
            labelBuilder.icon(HtmlLinkFactory.fromEncodedUrl(iconUrl())).iconClassName("cydevia_size_16_16");
        }
        labelBuilder.append().text(value.label(localization()));
    }

    private void renderPlan(@NotNull HtmlContentBuilder builder) {
        final HtmlTagBuilder span = builder.tag().span();
        final String label = value.label(localization());
        span.attributes().title(label);
        // Casts context to UiContext, so this path needs a UI context; any other SharedContext
        // throws ClassCastException.
        span.append().html(SharedPlanItem.getNavigationIconHtml((UiContext) context, FontIcon.Size.Combo));
        span.append().text(label);
    }

    @Nullable
    private String iconUrl() {
        // Maps each value that has an image to a fixed path. Any other value, including Plan,
        // TimePoint and Category, yields null.
        switch (value) {
        case WorkItem:
            return "/cydevia/ria/images/topicIcons/workItems.png";

        case Document:
            return "/cydevia/ria/images/topicIcons/document.png";

        case RichPage:
            return "/cydevia/ria/images/topicIcons/richpage.png";

        case WikiPage:
            return "/cydevia/ria/images/topicIcons/wiki1.png";

        case TestRun:
            return "/cydevia/ria/images/topicIcons/testruns.png";

        case Project:
            return "/cydevia/ria/images/topicIcons/project.png";

        case User:
            return "/cydevia/ria/images/topicIcons/users.png";

        default:
            return null;
        }
    }

}
