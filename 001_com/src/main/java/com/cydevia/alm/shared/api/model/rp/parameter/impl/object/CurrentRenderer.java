/*
 * Builds the HTML shown for an object parameter bound to the current object: a type icon, the
 * localized word for current, a non-breaking space, then the object's label in parentheses. render
 * stores the builder in a field, and the private steps append to it in that fixed order before the
 * same builder is returned.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.object;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;

import org.jetbrains.annotations.NotNull;

class CurrentRenderer {
    @NotNull
    private final ModelObject           object;
    /**
     * Set by each render call; the private render steps write through it and would throw if run
     * before render assigns it.
     */
    private       HtmlFragmentBuilder   builder;

    public CurrentRenderer(@NotNull ModelObject object) {
        this.object = object;
    }

    @NotNull
    public HtmlFragmentBuilder render(@NotNull HtmlFragmentBuilder builder) {
        this.builder = builder;
        renderIcon();
        renderCurrent();
        renderLabel();
        return builder;
    }

    private void renderIcon() {
        // Only rich pages and plans get an icon; any other model object starts directly with the
        // current text.
        if (object instanceof RichPage) {
            HtmlTagBuilder img = builder.tag().img();
            HtmlAttributesBuilder attributes = img.attributes();
            attributes.src(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/topicIconsSmall/richpage.png"));
            attributes.style("vertical-align:text-bottom;border:0px;margin-right:2px;");
        } else
        if (object instanceof Plan) {
            Plan plan = (Plan) object;
            HtmlTagBuilder icon = builder.tag().i();
            HtmlAttributesBuilder iconAttributes = icon.attributes();
            iconAttributes.className("fa fa-bar-chart-o cydevia-font-icon-relative");
            // The icon takes the plan's own decoration color inline, so each plan shows in its
            // color.
            iconAttributes.style("color: " + plan.decorationColor());
            icon.finished();
        }
    }

    private void renderCurrent() {
        HtmlTagBuilder currentSpan = builder.tag().span();
        currentSpan.attributes().className("cydevia-rpe-objectParameter-label-current");
        currentSpan.append().text(localization().getString("definition.current"));
        builder.nbsp();
    }

    private void renderLabel() {
        HtmlTagBuilder objectSpan = builder.tag().span();
        objectSpan.attributes().className("cydevia-rpe-objectParameter-label-object");
        // For an object labeled Sprint 5 this span reads (Sprint 5), after the current text and
        // the non-breaking space.
        objectSpan.append().text("(");
        objectSpan.append().text(object.label());
        objectSpan.append().text(")");
    }

    @NotNull
    private SharedLocalization localization() {
        return object.transaction().context().localization();
    }
}
