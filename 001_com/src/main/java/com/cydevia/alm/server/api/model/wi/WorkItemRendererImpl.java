/*
 * Renders a work item as an HTML decorated label with an optional link, icons, a styled id and an
 * optional title. htmlTo is the entry point. It falls back to a bare id label when the work item
 * cannot be read, and otherwise builds the label in a fixed order: link, revision and type icons,
 * then id and title. Its output depends on flags that this class reads but does not declare, such
 * as withLinks, withIcon, withTitle, withDecoration, wrapTitle and maxTitleLength.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.api.utils.links.WorkItemLinkBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.shared.DefaultIconProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemRendererImpl extends EmptyWorkItemRenderer {
    public WorkItemRendererImpl(@NotNull UiContext context, @NotNull WorkItem workItem) {
        super(context, workItem);
    }

    /**
     * Used when the work item cannot be read, so it shows only the generic type icon and the id,
     * with a tooltip of the localized work item label, a colon and the reference path; no field of
     * the item is read.
     */
    private void appendNotAccessible(@NotNull HtmlContentBuilder builder) {
        HtmlDecoratedLabelBuilder labelBuilder = builder.decoratedLabel().styleNoWrap(true);
        labelBuilder.icon(HtmlLinkFactory.fromEncodedUrl(DefaultIconProvider.getDefaultIcon("type")));
        SharedLocalization localization = builder.context().localization();
        WorkItemReference reference = workItem.getReference();
        labelBuilder.tooltip(PrototypeEnum.WorkItem.label(localization) + localization.getString("definition.colon") + " " + reference.toPath());
        HtmlContentBuilder contentBuilder = labelBuilder.append();
        HtmlTagBuilder span = contentBuilder.tag().span();
        span.attributes().style("white-space: normal");
        span.append().text(reference.id());
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        // The read check comes first, so no other branch touches fields the user may not see.
        if (!workItem.can().read()) {
            appendNotAccessible(builder);
            return;
        }
        // For PDF output without a title, the label is wrapped in an inline-block nowrap div, and
        // builder is reassigned so that everything below goes inside that div.
        if(!withTitle && isPdf(builder.target())) {
            final HtmlTagBuilder div = builder.tag().div();
            div.attributes().style("display:inline-block;white-space:nowrap;");
            builder = div.append();
        }
        final HtmlDecoratedLabelBuilder labelBuilder = builder.decoratedLabel()
                                                        .styleNoWrap(true);
        if (withLinks) {
            labelBuilder.link(getWorkItemLink(), inNewWindow);
        }
        if (withIcon) {
            // The revision and baseline icon is added before the type icon, which sets their order
            // in the label.
            appendRevisionAndBaselineIcon(labelBuilder);
            EnumOptionField type = workItem.fields().type();
            labelBuilder.icon(type.iconLink());
        }
        appendIdAndTitle(labelBuilder);
    }

    @NotNull
    protected WorkItemLinkBuilder getWorkItemLink() {
        return workItem.getReference().createLink(context);
    }

    /**
     * Builds an inline style from the resolution and severity and wraps the id in a span only when
     * that style is non-empty. For example, a resolved item whose severity color is "red" gets
     * "text-decoration:line-through;color:red;", while an item with neither gets plain text.
     */
    private void appendDecoratedId(@NotNull HtmlContentBuilder contentBuilder, @NotNull String id) {
        String style = "";

        if (withDecoration) {
            if (!workItem.fields().resolution().is().empty()) {
                style += "text-decoration:line-through;";
            }
            EnumOption severity = workItem.fields().severity().get();
            if (severity != null) {
                String color = severity.fields().color().get();
                // A color that is empty or only whitespace adds no color rule.
                if (!StringUtils.isEmptyTrimmed(color)) {
                    style += "color:" + color + ";";
                }
            }
        }
        
        if (style.isEmpty()) {
            contentBuilder.text(id);
        } else {
            HtmlTagBuilder span = contentBuilder.tag().span();
            span.attributes().style(style);
            span.append().text(id);
        }
    }

    /**
     * The tooltip always holds both the id and the full title, even when withTitle is off or the
     * visible title is truncated.
     */
    private void appendIdAndTitle(@NotNull HtmlDecoratedLabelBuilder labelBuilder) {
        String id = workItem.fields().id().get();
        String title = workItem.fields().title().get();
        labelBuilder.tooltip(id + " - " + title);
        HtmlContentBuilder contentBuilder = labelBuilder.append();
        appendDecoratedId(contentBuilder, id);
        if (withTitle) {
            HtmlTagBuilder span = contentBuilder.tag()
                                        .span();
            // wrapTitle chooses between "normal" and "nowrap" for the title span only; the id
            // keeps the label's nowrap style.
            String wrapStyle = wrapTitle ? "normal" : "nowrap";
            span.attributes().style("white-space: " + wrapStyle);
            span.append().text(" - " + truncateTitle(title));
        }
    }
    
    /**
     * A null title gives an empty string, and a maxTitleLength below 1 turns truncation off.
     * Otherwise the title is cut to that many characters plus the localized ellipsis; for example,
     * with a limit of 5, "Login fails" (11 characters) becomes "Login" followed by the ellipsis.
     */
    @NotNull
    private String truncateTitle(@Nullable String title) {
        if(title == null) {
            return "";
        }
        if(maxTitleLength < 1) {
            return title;
        }
        if(title.length() > maxTitleLength) {
            return title.substring(0, maxTitleLength) + localization().getString("macro.workItems.ellipsisString");
        }
        return title;
    }
}
