/*
 * Renders the HTML pieces of one work item's card on a plan's work items board, reading the item's
 * fields through the shared API and the plan and PDF flag from the owning WorkItemsBoardRenderer.
 * Most add methods append one table cell to the row they are given and return it. Some return null
 * and append nothing when the item has no data to show, so callers lay out only the cells that
 * exist. The status color drives both the card border and the stripe, and all remaining-estimate
 * tooltips share one localized message. The current-user class name is computed once and then kept
 * in ownerClass.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.fields.DurationValue;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.model.user.UsersField;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemRenderer;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.api.utils.links.WorkItemLinkBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.core.util.types.duration.DurationTime;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class WiRenderer {

    @NotNull
    private final WorkItemsBoardRenderer workItemsBoardRenderer;
    @NotNull
    private final WorkItem workItem;
    /**
     * Cached result of ownerWiClassName; null means not computed yet, while an empty string means
     * the first assignee is not the current user.
     */
    private String ownerClass;

    public WiRenderer(@NotNull WorkItemsBoardRenderer workItemsBoardRenderer, @NotNull WorkItem workItem) {
        this.workItemsBoardRenderer = workItemsBoardRenderer;
        this.workItem = workItem;
    }

    @NotNull
    private SharedContext context() {
        // The context comes from the work item's transaction, so localization and the current user
        // id follow that transaction.
        return workItem.transaction().context();
    }

    @NotNull
    private SharedLocalization localization() {
        return context().localization();
    }

    // the main div for each workitem (which can have color left stripe)
    @NotNull
    public HtmlTagBuilder createChildWiCell(@NotNull HtmlContentBuilder builder, boolean compactView) {
        // The cell only sets a left border color; the rest of the border is left to the CSS class,
        // which gets a compact suffix when compactView is true.
        HtmlTagBuilder cell = builder.tag().div();
        cell.attributes().className("cydevia-WorkItemsBoardMacro-ChildWiCell" + WorkItemsBoardRenderer.compactSuffix(compactView));
        String color = getColor();
        if (color == null) { // default color
            color = "white";
        }
        cell.attributes().style("border-left-color: " + color + ";");
        return cell;
    }

    @Nullable
    private String getColor() {
        EnumOption status = workItem.fields().status().get();
        if (status != null) {
            String color = status.fields().color().get();
            if (!StringUtils.isEmpty(color)) {
                return color;
            }
        }
        return null;
    }

    // draws a colored left stripe depending on the wi status
    public void drawLeftStripe(@NotNull HtmlTagBuilder element) {
        String borderStyle = "";
        String color = getColor();
        // Without a status color the element gets a light grey border on top, bottom and left plus
        // a white background, so it still stands out.
        if (color == null) { // default color
            borderStyle = "border: solid #eeeeee; border-width:1px 0px 1px 1px;";
            color = "white";
        }
        element.attributes().style(borderStyle + "background-color:" + color + ";");
    }

    @Nullable
    public HtmlTagBuilder addAdditionalInfo(@NotNull HtmlTagBuilder row) {
        DurationValue remainingEstimate = workItem.fields().remainingEstimate().get();
        ArrayList<User> assignees = workItem.fields().assignee().toArrayList();
        // content holds the short visible text and hint the tooltip; both start empty and get the
        // same separators, so the two stay parallel.
        final StringBuilder content = new StringBuilder();
        final StringBuilder hint = new StringBuilder(content);

        // With an estimate of 2h and two assignees, content reads like "2h / AB, CD", while the
        // hint has the localized estimate message followed by the full user labels.
        if (remainingEstimate != null) {
            content.append(remainingEstimate.toString());
            hint.append(getRemainingEstimateHint(remainingEstimate));
            if (!assignees.isEmpty()) {
                content.append(" / ");
                hint.append(" / ");
            }
        }
        for (int i = 0; i < assignees.size(); i++) {
            if (i != 0) {
                content.append(", ");
                hint.append(", ");
            }
            User user = assignees.get(i);
            // Unresolvable users have no readable fields, so their id is shown instead of
            // initials.
            content.append(user.isUnresolvable() ? user.getReferenceToCurrent().id() : user.fields().initials().get());
            hint.append(user.label());
        }

        // The cell is added only when there is an estimate or at least one assignee.
        if (content.length() > 0) {
            HtmlTagBuilder cell = row.append().tag().td();
            cell.attributes()
                    .title(hint.toString())
                    .className("cydevia-WorkItemsBoardMacro-ChildWiCell-CompactInfo");
            cell.append().text(content.toString());
            return cell;
        } else {
            return null;
        }
    }

    @NotNull
    public HtmlTagBuilder addAvatar(@NotNull HtmlTagBuilder row) {
        HtmlTagBuilder cell = row.append().tag().td();
        // The fixed 38px width keeps the avatar column from growing with its content.
        shouldBeNonExtentableByContent(cell);
        cell.attributes().width("38px");
        HtmlTagBuilder div = cell.append().tag().div();
        div.attributes().className("cydevia-WorkItemsBoardMacro-AvatarContainer");

        ArrayList<User> assignees = workItem.fields().assignee().toArrayList();
        // With no assignees the empty avatar container is still returned, so the column keeps its
        // width.
        if (assignees.isEmpty()) {
            return cell;
        }

        StringBuilder assigneesList = new StringBuilder();
        boolean isFirst = true;
        for (User user : assignees) {
            if (!isFirst) {
                assigneesList.append(", ");
            }
            assigneesList.append(user.label());
            isFirst = false;
        }

        String assigneesHint = assigneesList.toString();

        // Only the first assignee's avatar is drawn, while the tooltip lists every assignee's
        // label.
        User assigner = assignees.get(0);
        HtmlTagBuilder result = div.append().tag().img();
        result.attributes()
                .title(assigneesHint)
                .src(HtmlLinkFactory.fromEncodedUrl(assigner.isUnresolvable() ? "/cydevia/ria/images/avatar.png" : assigner.fields().avatarFileName().url()))
                .className("cydevia-WorkItemsBoardMacro-AvatarContainer-Avatar");

        // The count badge appears for two or more assignees. It shows the number up to 9 and "..."
        // from 10 on, and it uses a separate CSS class for PDF output.
        if (assignees.size() > 1) {
            HtmlTagBuilder numberDecorator = div.append().tag().div();
            String value = assignees.size() <= 9 ? Integer.toString(assignees.size()) : "...";
            numberDecorator.attributes()
                    .title(assigneesHint)
                    .className("cydevia-WorkItemsBoardMacro-NumberDecorator" + (workItemsBoardRenderer.isForPdf() ? "-pdf" : ""));
            numberDecorator.append().text(value);
        }
        return cell;
    }

    @Nullable
    public HtmlTagBuilder addPlannedEstimate(@NotNull HtmlTagBuilder row) {
        final InternalPlan plan = workItemsBoardRenderer.getPlan();
        final String estimationField = plan.fields().estimationField().get();
        final Float plannedEstimateForItem = plan.items().plannedEstimateFor(workItem);
        // All three conditions must hold: the plan has a planned estimate for this item, the plan
        // names an estimation field, and that field is defined on the item.
        if (plannedEstimateForItem != null && !StringUtils.isEmpty(estimationField) &&
                workItem.fields().get(estimationField).is().defined()) {
            Field field = workItem.fields().get(estimationField);
            HtmlTagBuilder cell = row.append().tag().td();
            String fieldLabel = StringUtils.getNotNullTrimmed(field.label());
            String sep = localization().getString("definition.colon");
            String fieldValue = plannedEstimateForItem.toString();
            // The tooltip is the field label, the localized colon and the value, e.g. "Story
            // Points: 5.0" for a planned estimate of 5.
            cell.attributes().title(fieldLabel + sep + " " + fieldValue).className("cydevia-WorkItemsBoardMacro-TopLevelWICell-CustomFieldBasedEstimate");
            cell.append().text(fieldValue);
            return cell;
        } else {
            return null;
        }
    }

    @Nullable
    public HtmlTagBuilder addRemainingEstimate(@NotNull HtmlTagBuilder row) {
        // Uses getIfCan rather than get; a null result means no cell is added.
        DurationValue remainingEstimate = workItem.fields().remainingEstimate().getIfCan();
        if (remainingEstimate == null) {
            return null;
        }
        HtmlTagBuilder cell = row.append().tag().td();
        cell.attributes()
                .title(getRemainingEstimateHint(remainingEstimate))
                .className("cydevia-WorkItemsBoardMacro-ChildWiCell-RemainingEstimate");
        cell.append().text(remainingEstimate.toString());
        return cell;
    }

    public static final String NonExtendableCellClassName = "cydevia-WorkItemsBoardMacro-NonExtendable";

    @Nullable
    public HtmlTagBuilder addProgressWidget(@NotNull HtmlTagBuilder parent) {
        // Items on a plan using custom-field-based calculation get no time progress bar.
        String calculationType = workItemsBoardRenderer.getPlan().fields().calculationType().optionId();
        if ("customFieldBased".equals(calculationType)) {
            return null;
        }

        DurationTime timeSpent = workItem.getOldApi().getTimeSpent();
        DurationTime remainingEstimate = workItem.getOldApi().getRemainingEstimate();

        // Missing durations count as zero hours.
        float timeSpentValue = timeSpent == null ? 0 : timeSpent.getHours();
        float remainingEstimateValue = remainingEstimate == null ? 0 : remainingEstimate.getHours();

        // Values below 0.0001 hours are treated as zero. When both are zero there is nothing to
        // draw, which also keeps the percentage divisions below from dividing by zero.
        if (Math.abs(timeSpentValue) < 0.0001 && Math.abs(remainingEstimateValue) < 0.0001) {
            return null;
        }
        HtmlTagBuilder result = parent.append().tag().td();
        shouldBeNonExtentableByContent(result);

        HtmlTagBuilder progressTable = result.append().tag().table();
        progressTable.attributes().style("width:100%;");
        HtmlTagBuilder row = progressTable.append().tag().tr();
        // Each part's width is its share of the total, e.g. 3h spent and 1h remaining give 75% and
        // 25%; a zero part gets no cell. timeSpent is non-null here, since a null would have
        // counted as zero.
        if (Math.abs(timeSpentValue) >= 0.0001) {
            String timSpentString = timeSpent.toString();
            HtmlTagBuilder td = row.append().tag().td();
            td.attributes()
                    .className("cydevia-WorkItemsBoardMacro-TimeSpentProgressValue")
                    .title(localization().getString("macro.workitems-board.timeSpent.hint", timSpentString))
                    .width(Float.toString(100f * timeSpentValue / (timeSpentValue + remainingEstimateValue)) + "%");
        }
        if (Math.abs(remainingEstimateValue) >= 0.0001) {
            HtmlTagBuilder td = row.append().tag().td();
            td.attributes()
                    .className("cydevia-WorkItemsBoardMacro-RemainingEstimateProgressValue")
                    .title(getRemainingEstimateHint(ObjectUtils.notNull(remainingEstimate)))
                    .width(Float.toString(100f * remainingEstimateValue / (timeSpentValue + remainingEstimateValue)) + "%");
        }

        return result;
    }

    private void shouldBeNonExtentableByContent(@NotNull HtmlTagBuilder td) {
        td.attributes().className(NonExtendableCellClassName);
    }

    @Nullable
    public HtmlTagBuilder addWiStatusIcon(@NotNull HtmlTagBuilder row) {
        EnumOption status = workItem.fields().status().get();
        if (status == null) {
            return null;
        }
        HtmlLink imageLink = status.fields().iconURL().link();
        if (imageLink == null) {
            return null;
        }
        HtmlTagBuilder cell = row.append().tag().td();
        HtmlTagBuilder a = cell.append().tag().a();
        // The status icon is wrapped in a link to the work item.
        a.attributes().href(getUrl());
        HtmlTagBuilder img = a.append().tag().img();
        img.attributes().src(imageLink);
        shouldBeNonExtentableByContent(cell);
        cell.attributes().width("18px;").title(StringUtils.getNotNullTrimmed(status.label()));
        return cell;
    }

    public void renderWiHtml(@NotNull HtmlContentBuilder parentBuilder, boolean withTitle) {
        // Titles are rendered on one line, and for PDF output they are truncated to maxTitleLength
        // characters.
        WorkItemRenderer renderer = workItem.render().withLinks().withTitle(withTitle);
        if (withTitle) {
            renderer.wrapTitle(false); // without breaks
        }
        if (withTitle && workItemsBoardRenderer.isForPdf()) {
            renderer = renderer.withTruncatedTitle(maxTitleLength);
        }
        renderer.htmlTo(parentBuilder);
    }

    @NotNull
    public WorkItemLinkBuilder getUrl() {
        return workItem.getReference().createLink(context());
    }

    @NotNull
    public String ownerWiClassName() {
        // Only the first assignee is checked against the current user. The class name has a
        // leading space so it can be appended straight after another class name.
        if (ownerClass == null) {
            UsersField assignees = workItem.fields().assignee();
            if (!assignees.isEmpty()) {
                User assigner = assignees.iterator().next();
                if (!assigner.isUnresolvable() && assigner.fields().id().get().equals(context().currentUserId())) {
                    ownerClass = " cydevia-WorkItemsBoardMacro-currentUser";
                    return ownerClass;
                }
            }
            ownerClass = "";
        }
        return ownerClass;
    }

    @NotNull
    private String getRemainingEstimateHint(@NotNull DurationValue remainingEstimate) {
        return localization().getString("macro.workitems-board.remainingEstimate.hint", remainingEstimate.toString());
    }

    /**
     * Overload for the older API's duration type, used by the progress widget.
     */
    @NotNull
    private String getRemainingEstimateHint(@NotNull DurationTime remainingEstimate) {
        return localization().getString("macro.workitems-board.remainingEstimate.hint", remainingEstimate.toString());
    }

    private static final int maxTitleLength = 80;

    @NotNull
    public String truncateTitle() {
        String title = workItem.fields().title().get();
        // For a title of 100 characters, the first 80 are kept and the localized ellipsis string
        // is appended; shorter titles are returned unchanged.
        if (title.length() > maxTitleLength) {
            title = title.substring(0, maxTitleLength) + localization().getString("macro.workItems.ellipsisString");
        }
        return title;
    }
}
