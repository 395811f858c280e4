/*
 * Represents one plan as a lightweight display item keyed by its PlanReference and renders it as
 * HTML: a span holding a font icon, the possibly truncated name, an optional due date and, when
 * the plan's project differs from the project it is shown in, that project id. Callers create it
 * with the constructor, then chain setters for color, tooltip, due date, scope and state flags
 * before rendering. Rendered HTML can be stored through cacheRenderedValueFor; the color, tooltip,
 * due date, scope and unresolvable setters discard it, and while it is present each render call
 * emits it unchanged. Equality and hashing use the reference alone.
 */
package com.cydevia.alm.shared.api.model.plan.internal;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.PlanRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTargetSelector;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.impl.AbstractHtmlBuilderTargetSelector;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.render.RenderableUtil;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedRenderableItemWithReference;
import com.cydevia.portal.shared.navigation.FontIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SharedPlanItem implements SharedRenderableItemWithReference<PlanReference> {

    @NotNull
    public static final String PLAN_ID = "plan";
    /**
     * Prepended to the reference id to form the span's element id, so reference id "P1" gives
     * "PLANID_P1".
     */
    @NotNull
    public static final String SPANID_PREFIX = "PLANID_";

    /**
     * CSS classes put on the i tag that renderIcon writes; isAwesomeFont recognises that markup by
     * its leading "<i".
     */
    @NotNull
    public static final String awesomeFontClass = "fa fa-bar-chart-o";

    private PlanReference reference;
    private String name;
    @Nullable
    private String tooltip;
    @Nullable
    private String dueDate;
    @Nullable
    private String color;
    private boolean unresolvable;
    @Nullable
    private String cachedRenderedHtml;

    /**
     * Set on the first call to getLabelBasedOnProjectToBeRendered and returned as is afterwards;
     * no setter resets it.
     */
    private String cachedLabel = null;
    
    private boolean isFinished;
    
    /**
     * Starts as the reference's own project, so no project suffix is shown until
     * setScopeToBeRenderedIn supplies a different project.
     */
    @Nullable
    private String projectIdToBeRenderedIn;

    public SharedPlanItem(@NotNull PlanReference reference, @NotNull String name) {
        this.reference = reference;
        this.name = name;
        this.projectIdToBeRenderedIn = reference.projectId(); 
    }

    private SharedPlanItem() {
    }

    @Override
    @NotNull
    public PlanReference getReference() {
        return reference;
    }

    @Override
    @NotNull
    public String getLabel() {
        // A blank due date leaves the bare name; name N with due date D gives "N (D)".
        if (StringUtils.isEmptyTrimmed(dueDate)) {
            return name;
        }
        return name + " (" + dueDate + ")";
    }

    @NotNull
    public String getLabelBasedOnProjectToBeRendered() {
        if (cachedLabel != null) {
            return cachedLabel;
        }
        String label = getLabel();
        // The project suffix follows any due date: plan in project B shown in project A gives "N
        // (D) (B)".
        if (!StringUtils.areEqual(projectIdToBeRenderedIn, getReference().projectId())) {
            label += " (" + getReference().projectId() + ")";
        }
        cachedLabel = label;
        return label;
    }
    
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    @Nullable
    public String getIcon() {
        return null;
    }

    @Override
    @Nullable
    public String getTooltip() {
        return tooltip;
    }

    @NotNull
    public SharedPlanItem setColor(@Nullable String color) {
        this.color = color;
        this.cachedRenderedHtml = null;
        return this;
    }

    @NotNull
    public SharedPlanItem setTooltip(@Nullable String tooltip) {
        this.tooltip = tooltip;
        this.cachedRenderedHtml = null;
        return this;
    }

    @NotNull
    public SharedPlanItem setDueDate(@Nullable String dueDate) {
        this.dueDate = dueDate;
        this.cachedRenderedHtml = null;
        return this;
    }
    
    @NotNull
    public SharedPlanItem setScopeToBeRenderedIn(@Nullable String projectIdToBeRenderedIn) {
        this.projectIdToBeRenderedIn = projectIdToBeRenderedIn;
        this.cachedRenderedHtml = null;
        return this;
    }
    
    @Nullable
    public String getDueDate() {
        return this.dueDate;
    }

    @NotNull
    public SharedPlanItem setIsFinished(boolean finished) {
        this.isFinished = finished;
        return this;
    }

    @NotNull
    public SharedPlanItem setUnresolvable(boolean b) {
        this.unresolvable = b;
        this.cachedRenderedHtml = null;
        return this;
    }

    public boolean isUnresolvable() {
        return unresolvable;
    }

    /**
     * Renders with no icon link and in HTML (not PDF) mode.
     */
    public void render(@NotNull HtmlContentBuilder builder, @NotNull FontIcon.Size fontSize, int labelMaxLength, boolean renderDueDate) {
        render(builder, fontSize, labelMaxLength, renderDueDate, null, false);
    }

    public void render(@NotNull HtmlContentBuilder builder, @NotNull FontIcon.Size fontSize, int labelMaxLength, boolean renderDueDate, @Nullable PortalLink iconLink, boolean isForPDF) {
        
        // A stored rendering takes priority over every argument passed in.
        if (this.cachedRenderedHtml != null) {
            builder.html(this.cachedRenderedHtml);
            return;
        }
        
        HtmlTagBuilder span = builder.tag().span();
        span.attributes()
            .id(SPANID_PREFIX + (getReference().id()))
            .title(createTooltip());
        // Only one style is applied: unresolvable (italic) wins over finished (line-through).
        if (this.unresolvable) {
            span.attributes().style("font-style:italic;");
        } else if (this.isFinished) {
            span.attributes().style("text-decoration: line-through;");
        }
        
        // With a link, only the icon sits inside an anchor opening a new window; the label stays
        // outside the anchor.
        if (iconLink != null) {
            HtmlTagBuilder a = span.append().tag().a();
            a.attributes().style("white-space:nowrap;");
            a.attributes().target("_blank").href(iconLink);
            renderIcon(a.append().tag(), fontSize, this.color);
        } else {
            renderIcon(span.append().tag(), fontSize, this.color);
        }

        String truncatedLabel = getTruncatedLabel(labelMaxLength);
        // For PDF the label follows a non-breaking space and, when finished, is wrapped in raw
        // strike tags written as HTML around the escaped text.
        if (isForPDF) {
            StringBuilder sb = new StringBuilder();
            sb.append(" &nbsp;");
            sb.append(this.isFinished ? "<strike>" : "");
            span.append().html(sb.toString());
            span.append().text(truncatedLabel);
            if (this.isFinished) {
                span.append().html("</strike>");
            }
        } else {
            span.append().text(truncatedLabel);
        }

        // The due date goes in its own span at normal weight so it does not inherit the outer
        // span's styling weight.
        if (renderDueDate && !StringUtils.isEmptyTrimmed(dueDate)) {
            HtmlTagBuilder dateSpan = span.append().tag().span();
            dateSpan.attributes().
                    style("font-weight:normal !important;");
            dateSpan.append().text(" (" + this.dueDate + ")");
        }
        // Adds the plan's project id when the item is shown in another project's scope.
        if (!StringUtils.areEqual(getReference().projectId(), this.projectIdToBeRenderedIn)) {
            HtmlTagBuilder projectSpan = span.append().tag().span();
            projectSpan.attributes().
                    style("font-weight:normal !important;");
            projectSpan.append().text(" (" + this.getReference().projectId() + ")");
        }
    }

    @Nullable
    private String createTooltip() {
        String tooltip = this.getTooltip();
        // Only a non-null tooltip gets the project prefix, e.g. plan in B shown in A with tooltip
        // T becomes "B / T".
        if (tooltip != null && !StringUtils.areEqual(getReference().projectId(), this.projectIdToBeRenderedIn)) {
            tooltip = this.getReference().projectId() + " / " + tooltip;
        }
        return tooltip;
    }

    public void renderForPDF(@NotNull HtmlContentBuilder append) {
        // PDF output uses the large icon, truncates the name to 30 characters and always includes
        // the due date.
        render(append, FontIcon.Size.Large, 30, true, null, true);
    }
    
    @NotNull
    private String getTruncatedLabel(int labelMaxLength) {
        String labelToRender = this.name;
        // A negative maximum disables truncation; a 40-character name with maximum 30 becomes its
        // first 30 characters plus "...", 33 in all, and maximum 0 leaves only "...".
        if (labelMaxLength >= 0 && labelMaxLength < name.length()) {
            labelToRender = name.substring(0, labelMaxLength) + "...";
        }
        return labelToRender;
    }

    public void render(@NotNull HtmlContentBuilder builder, @NotNull FontIcon.Size fontSize) {
        // -1 renders the full name without truncation.
        render(builder, fontSize, -1, true);
    }
    
    public void renderAsClickableIconAndText(@NotNull HtmlContentBuilder builder, @Nullable PortalLink iconLink) {
        render(builder, FontIcon.Size.Relative, -1, true, iconLink, false);
    }
    
    @Override
    public void render(@NotNull HtmlContentBuilder builder) {
        render(builder, FontIcon.Size.Relative);
    }

    @NotNull
    public String getIconHtml(@NotNull UiContext context, @Nullable FontIcon.Size size) {
        // Uses this item's color, unlike the static icon helpers, which take their color as an
        // argument.
        HtmlBuilder builder = context.createHtmlBuilderFor().gwt();
        renderIcon(builder.append(), size, this.color);
        return builder.toString();
    }

    @NotNull
    public static String getMenuIconHtml(@NotNull UiContext context,  @Nullable FontIcon.Size size) {
        // Menu and navigation icons differ from the default only by their fixed gray color.
        return getDefaultIconHtml(context, size, "#9a9a9a");
    }

    @NotNull
    public static String getNavigationIconHtml(@NotNull UiContext context,  @Nullable FontIcon.Size size) {
        return getDefaultIconHtml(context, size, "#6c6c6c");
    }

    @NotNull
    public static String getDefaultIconHtml(@NotNull UiContext context,  @Nullable FontIcon.Size size) {
        return getDefaultIconHtml(context, size, null);
    }

    @NotNull
    public static String getDefaultIconHtml(@NotNull UiContext context,  @Nullable FontIcon.Size size, @Nullable String color) {
        HtmlBuilder builder = context.createHtmlBuilderFor().gwt();
        renderIcon(builder.append(), size, color);
        return builder.toString();
    }

    private static void renderIcon(@NotNull HtmlTagSelector<HtmlTagBuilder> builder, @Nullable FontIcon.Size size, @Nullable String color) {
        HtmlTagBuilder b = builder.i();
        HtmlAttributesBuilder iconAttributes = b.attributes();
        // A null size leaves only the base icon classes.
        String sizeClass = size != null ? (" " + size.getCssClass()) : "";
        iconAttributes.className(awesomeFontClass + sizeClass);
        // A blank color adds no inline style, so the icon keeps the inherited color.
        if (!StringUtils.isEmptyTrimmed(color)) {
            iconAttributes.style("color: " + color);
        }
        // Closes the i tag so that later content is appended after the icon, not inside it.
        b.finished();
    }

    /**
     * Nothing is stored until the caller picks a target on the returned selector; that call
     * renders the given renderable, or this item when it is null, and keeps the HTML for later
     * render calls.
     */
    @NotNull
    public HtmlBuilderTargetSelector<SharedPlanItem> cacheRenderedValueFor(@NotNull UiContext context, @Nullable Renderable renderable) {
        return new AbstractHtmlBuilderTargetSelector<SharedPlanItem>(context) {
            @Override
            @NotNull
            public SharedPlanItem target(@NotNull HtmlBuilderTarget target) {
                cachedRenderedHtml = RenderableUtil.render(this.context, renderable == null ? SharedPlanItem.this : renderable).target(target);
                return SharedPlanItem.this;
            }
        };
    }

    /**
     * Returns true only for non-null markup that starts with an i tag, as renderIcon produces.
     */
    public static boolean isAwesomeFont(@Nullable String html) {
        if (html != null && html.startsWith("<i")) {
            return true;
        }
        return false;
    }

    /**
     * Two items with the same reference but different names, colors or flags are equal and hash
     * alike.
     */
    @Override
    public int hashCode() {
        return reference.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SharedPlanItem) {
            return reference.equals(((SharedPlanItem) obj).reference);
        }
        return false;
    }

    @Override
    public String toString() {
        return getLabel();
    }
    
    @NotNull
    public PlanRenderer render(@NotNull UiContext context) {
        return new Renderer(context);
    }
    
    /**
     * Fluent renderer over the enclosing item; withLinks and context come from EmptyRenderer, and
     * withDueDate starts false.
     */
    private class Renderer extends EmptyRenderer<PlanRenderer> implements PlanRenderer {
        
        private boolean withDueDate;

        public Renderer(@NotNull UiContext context) {
            super(context);
        }

        @Override
        @NotNull
        public PlanRenderer withDueDate(boolean value) {
            this.withDueDate = value;
            return this;
        }

        @Override
        @NotNull
        public PlanRenderer withDueDate() {
            return withDueDate(true);
        }

        @Override
        public void htmlTo(@NotNull HtmlContentBuilder builder) {
            // With links on, the whole item is written inside an anchor to the reference's link,
            // opened in a new window.
            if (this.withLinks) {
                HtmlTagBuilder a = builder.tag().a();
                a.attributes().target("_blank").href(SharedPlanItem.this.getReference().createLink(this.context));
                builder = a.append();
            }
            // Renders at relative size with no truncation, showing the due date only when
            // withDueDate was set.
            SharedPlanItem.this.render(builder, FontIcon.Size.Relative, -1, withDueDate);
        }

    }
}
