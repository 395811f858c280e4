/*
 * Static helpers for the HTML of change notifications. They render a three-column table of field
 * diffs (name, removed, added), convert persistence field diffs into their JS form, and look up
 * field labels with a shared fallback. They also open and close a titled panel; renderPanelStart
 * and renderPanelEnd must be called as a pair around the panel content.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.NotificationHTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.renderers.HistoryRenderer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.Styles;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NotificationRendererHelper {
	/**
	 * Private, so the class is only used through its static methods.
	 */
	private NotificationRendererHelper() {
	}

	/**
	 * Opens the table and header row, then writes one row for each non-null field except
	 * "comments". Signature and text diffs fill one cell spanning the removed and added columns,
	 * feature-selection changes are written by HistoryRenderer, and any other field gets separate
	 * removed and added cells. The table is closed even when no row is written.
	 */
	public static void renderCustomFieldsDiff(@NotNull JSFieldDiff[] changedFields, @NotNull NotificationHTMLBuilder builder) {
		builder.appendTable("0", "1", (String) null, "width:100%;border-collapse:collapse");
		appendHeaderRow(builder);
		JSFieldDiff[] fields = changedFields;
		int length = changedFields.length;

		for (int i = 0; i < length; ++i) {
			JSFieldDiff changedField = fields[i];
			JSFieldDiff field = changedField;
			if(field != null && !field.getId().equals("comments")) {
				builder.appendElementStart("tr", (String) null, (String) null, (String) null);
				builder.appendElementStart("td", (String) null, Styles.FIELD_NAME_STYLE, "valign='top'");
				builder.appendText(field.getLabel());
				builder.appendElementEnd("td");
				if(HistoryRenderer.canUseSignatureDiff(field)) {
					builder.appendCellStart("2", (String) null, (String) null, "top", (String) null, Styles.FIELD_DATA_STYLE);
					HistoryRenderer.appendSignatureDiffCellContent(builder, field);
					builder.appendElementEnd("td");
				} else if(HistoryRenderer.canUseTextDiff(field)) {
					builder.appendCellStart("2", (String) null, (String) null, "top", (String) null, Styles.FIELD_DATA_STYLE);
					HistoryRenderer.appendTextDiffCellContent(builder, field, false);
					builder.appendElementEnd("td");
				} else if(HistoryRenderer.isFeatureSelectionField(field)) {
					HistoryRenderer.appendFeatureSelectionChanges(builder, field);
				} else {
					appendNormallDiffCells(builder, field);
				}

				builder.appendElementEnd("tr");
			}
		}

		builder.appendElementEnd("table");
	}

	/**
	 * Column widths of 10%, 45% and 45% add up to the full table width; the labels come from
	 * localization keys.
	 */
	private static void appendHeaderRow(@NotNull NotificationHTMLBuilder builder) {
		builder.appendElementStart("tr", (String) null, (String) null, (String) null);
		builder.appendElementStart("th", (String) null, "width:10%;" + Styles.TABLE_HEADER_STYLE, (String) null);
		builder.appendText(Localization.getString("notifications.label.field"));
		builder.appendElementEnd("th");
		builder.appendElementStart("th", (String) null, "width:45%;" + Styles.TABLE_HEADER_STYLE, (String) null);
		builder.appendText(Localization.getString("notifications.label.removed"));
		builder.appendElementEnd("th");
		builder.appendElementStart("th", (String) null, "width:45%;" + Styles.TABLE_HEADER_STYLE, (String) null);
		builder.appendText(Localization.getString("notifications.label.added"));
		builder.appendElementEnd("th");
		builder.appendElementEnd("tr");
	}

	/**
	 * Renders the same diff twice: the first call (true) fills the column under the removed header
	 * and the second (false) fills the column under the added header.
	 */
	private static void appendNormallDiffCells(@NotNull NotificationHTMLBuilder builder, @NotNull JSFieldDiff field) {
		builder.appendElementStart("td", (String) null, Styles.FIELD_DATA_STYLE, "valign='top'");
		HistoryRenderer.renderFieldDiff(builder, field, true, null);
		builder.appendElementEnd("td");
		builder.appendElementStart("td", (String) null, Styles.FIELD_DATA_STYLE, "valign='top'");
		HistoryRenderer.renderFieldDiff(builder, field, false, null);
		builder.appendElementEnd("td");
	}

	/**
	 * A missing before or after object gives a null transformer for that side. Each diff is
	 * converted in input order, so the list has one entry per input diff and is empty for an empty
	 * array.
	 */
	@NotNull
	public static List<JSFieldDiff> getJSFieldsDiff(@NotNull IPObjectNotificationData notificationData, @NotNull IFieldDiff[] changedFields) {
		IJSObjectTransformer transformerBefore = notificationData.getBefore() == null ? null : (IJSObjectTransformer) notificationData.getBefore().adapt(IJSObjectTransformer.class);
		IJSObjectTransformer transformerAfter = notificationData.getAfter() == null ? null : (IJSObjectTransformer) notificationData.getAfter().adapt(IJSObjectTransformer.class);
		LinkedList<JSFieldDiff> result = new LinkedList<>();
		IFieldDiff[] fieldDiffs = changedFields;
		int length = changedFields.length;

		for (int i = 0; i < length; ++i) {
			IFieldDiff fieldDiff = fieldDiffs[i];
			result.add(PObjectDataProvider.transformDiffToJS(fieldDiff, transformerBefore, transformerAfter));
		}

		return result;
	}

	/**
	 * The object's own label wins; the shared label is used only when it is null, so an empty
	 * label is kept.
	 */
	public static String getFieldLabel(IJSUIObject workItem, String field) {
		String label = workItem.getLabel(field);
		if(label == null) {
			label = JSSharedUtil.getFieldLabel(field);
		}

		return label;
	}

	/**
	 * Opens a div and an outer table, and writes the title in a shaded inner table in the first
	 * row. It then starts a second row and opens its content cell, which renderPanelEnd's raw HTML
	 * closes along with the row, table and div.
	 */
	public static void renderPanelStart(String title, IHTMLBuilder builder) {
		builder.appendElementStart("div", (String) null, "margin-top:10px;width:100%;", (String) null);
		builder.appendTable("0", "2", (String) null, "width:100%;");
		builder.appendElementStart("tr", (String) null, "width:100%;", (String) null);
		builder.appendElementStart("td", (String) null, (String) null, (String) null);
		builder.appendTable("0", "4", (String) null, "width:100%;border-radius:5px;background: #E1F0FF;");
		builder.appendElementStart("tr", (String) null, (String) null, (String) null);
		builder.appendElementStart("td", (String) null, "width:100%;padding:8px;color:#0E4A90;font-weight:bold;font-size:16px;text-shadow:#ffffff 1px 1px 0.01em;", (String) null);
		builder.appendText(title);
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");
		builder.appendElementEnd("table");
		// Closes the title cell and row opened above and starts the row that holds the panel
		// content.
		builder.appendHTML("</td></tr><tr>");
		builder.appendElementStart("td", (String) null, "padding:5px;", (String) null);
	}

	public static void renderPanelEnd(IHTMLBuilder builder) {
		builder.appendHTML("</td></tr></table></div>");
	}
}
