/*
 * Writes all comments of a work item into one spreadsheet cell as a single HTML text, within a
 * fixed 32767-character budget. Comments are formatted one at a time and added from the end of the
 * hierarchy-sorted list towards its start. When space runs out, the earlier comments are dropped
 * and a truncation marker is put in front. A truncation sets a flag on the shared export report
 * and is logged with the work item id.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.exporter;

import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.ILogger;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommentsSaver {
    // due to Excel limit comments must fit in 32767 characters limit;
    // info about truncated comments should fit as well
    private static final String MESSAGE_TRUNCATED = "<i>" 
            + Localization.getString("core.tracker.label.truncated") + "</i><br/>";
    @NotNull private final IExportHelper.IFormatter formatter;
    /**
     * Shared with the export command; its tooManyCharactersInCell flag is set here when comments
     * are cut.
     */
    @NotNull private final ExcelRoundTripExportCommand.Report report;
    @NotNull private final ILogger log;

    public CommentsSaver(
            @NotNull IExportHelper.IFormatter formatter,
            @NotNull ExcelRoundTripExportCommand.Report report,
            @NotNull ILogger log) {
        this.formatter = formatter;
        this.report = report;
        this.log = log;
    }

    /**
     * Room for the marker is reserved up front so it always fits once inserted. With a
     * 40-character marker, 32727 remain; a last comment of 30000 fits and leaves 2727. A
     * 3000-character comment before it does not fit, so the marker goes in front and the loop
     * stops, dropping even shorter comments further back.
     */
    public void saveComments(@NotNull SmlCell cell, @NotNull IWorkItem workItem) {
        StringBuilder builder = new StringBuilder();
        List<IComment> comments = workItem.getComments(false, ICommentBase.SortBy.Hierarchy);
        int availableChars = 32767 - countChars(MESSAGE_TRUNCATED);
        // Walks backwards and inserts at index 0, so the kept comments stay in list order.
        for (int idx = comments.size() - 1; idx >= 0; idx--) {
            IComment comment = comments.get(idx);
            String commentHtml = saveComment(comment);
            int commentChars = countChars(commentHtml);
            if (commentChars > availableChars) {
                builder.insert(0, MESSAGE_TRUNCATED);
                report.tooManyCharactersInCell = true;
                log.warn(
                        "Work item comments were truncated to fit into single cell: "
                        + workItem.getId());
                break;
            }
            builder.insert(0, commentHtml);
            availableChars -= commentChars;
        }
        // A work item with no comments gets a null text rather than empty HTML.
        Text text = builder.length() > 0 ? Text.html(builder.toString()) : null;
        cell.setText(text);
    }
    
    /**
     * Counts the chars of the HTML markup itself, tags included; null counts as zero.
     */
    private static int countChars(@Nullable String html) {
        return html != null ? html.length() : 0;
    }

    /**
     * Each comment is rendered on its own so its length can be checked before it is added.
     */
    @NotNull
    private String saveComment(@NotNull IComment comment) {
        String html = formatter.format(comment, null, null);
        return html;
    }
}
