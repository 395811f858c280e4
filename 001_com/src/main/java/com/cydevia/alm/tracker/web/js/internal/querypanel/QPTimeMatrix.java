/*
 * Builds the query panel for the time matrix from two parts: a row part that holds the work-item
 * query, and a column part that picks the time range and work-record filters. The constructor
 * registers both parts and a tracker switch, and any change in the month calendar reruns the
 * search at once. `constructQuery` starts from the row query with the type added. When either part
 * asks for it, it appends an `updated:[start TO end]` clause built from `getDateRange`. Parameters
 * are merged from both parts on read and pushed to both on write, and the first write triggers the
 * initial search. Checks for unsaved changes go to the `TimeMatrix` passed in.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.tracker.web.js.internal.timeMatrix.TimeMatrix;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardSwitch;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.querypanel.AbstractQueryPanel;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.JSAbstractDate;
import com.cydevia.reina.web.js.util.JSDateRange;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JSMonthCalendar;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QPTimeMatrix extends AbstractQueryPanel implements IWorkItemsQPOrTable {

	private QPTimeMatrixRow rows;
	private QPTimeMatrixCol cols;
	private TimeMatrix timeMatrix;
	private TrackerCardSwitch trackerSwitch;

	public QPTimeMatrix(TimeMatrix t) {
		super(true);
		this.timeMatrix = t;

		// The row part gets the inherited merged search button, so its query block works with the
		// panel's search button.
		rows = new QPTimeMatrixRow(this.searchButtonMerged);
		this.registerChild(rows);
		cols = new QPTimeMatrixCol();
		// Picking another month in the calendar searches right away, without waiting for the
		// search button.
		cols.getMonthCalendar().addListener(new JSMonthCalendar.IListener() {
			@Override
			public void valueChanged(JSDateRange dateRange) {
				QPTimeMatrix.this.fireSearchCallback();
			}
		});
		this.registerChild(cols);

		trackerSwitch = new TrackerCardSwitch("time_sheet", null);
		this.registerChild(trackerSwitch);
	}

	@Override
	protected boolean supportTableCustomization() {
		return false;
	}

	protected String getHelpContextId() {
		return "time_sheet";
	}

	@Override
	public void render(final IHTMLJsBuilder builder) {
		// The first row has the full-width query cell, then the result, tracker switch and
		// multi-action cells. The second row holds the column part in one wide cell.
		renderContainerStart(builder, JSToolbar.css().CssTwoLine());
		builder.appendCellStart(null, null, null, "middle", null, "width:100%;");
		rows.render(builder);
		builder.appendElementEnd("td");
		renderResultRow(builder);
		renderTrackerSwitch(builder);
		renderMultiActionButton(builder);
		renderContainerNewRow(builder);
		builder.appendElementStart("td", null, null, "colspan=\"20\"");
		cols.render(builder);
		builder.appendElementEnd("td");
		renderContainerEnd(builder);
	}

	protected void renderTrackerSwitch(final IHTMLJsBuilder builder) {
		builder.appendElementStart("td", css().IconCell(), null, null);
		trackerSwitch.render(builder);
		builder.appendElementEnd("td");
	}

	@Override
	protected String getSearchButtonClass() {
		return JSUtil.isMSIE ? css().CellSearchButtonIE() : css().Cell();
	}

	@Override
	public void setScope(IScope s) {
		// The row part also needs the scope, because its work-item block builds its query against
		// it.
		super.setScope(s);
		rows.setScope(s);
	}

	@Override
	public boolean checkDiscardChanges() {
		return timeMatrix.checkDiscardChanges();
	}

	@Override
	public boolean areThereUnsavedChanges() {
		return timeMatrix.areThereUnsavedChanges();
	}

	public String constructQuery() {
		// Row query first, then the type from `pagePath` added by `QPTrackerTable`; the date
		// clause below is appended to this.
		String result = QPTrackerTable.addTypeToQuery(rows.constructQuery(scope), pagePath);
		if (rows.isUpdatedQuery() || cols.isUpdatedQuery()) {

			JSAbstractDate.NormalizedDate nsDate = getDateRange().getNormalizedStartDate();
			int startYear = nsDate.getYear();
			int startMonth = nsDate.getMonth();
			int startDay = nsDate.getDay();

			JSAbstractDate.NormalizedDate neDate = getDateRange().getNormalizedEndDate();
			int endYear = neDate.getYear();
			int endMonth = neDate.getMonth();
			int endDay = neDate.getDay();

			// Month and day are zero-padded to two digits after the year; for example, month 3 and
			// day 7 give "0307".
			String startDate = String.valueOf(startYear) + (startMonth < 10 ? "0" + startMonth : startMonth) + (startDay < 10 ? "0" + startDay : startDay);
			String endDate = String.valueOf(endYear) + (endMonth < 10 ? "0" + endMonth : endMonth) + (endDay < 10 ? "0" + endDay : endDay);

			// A blank or null row query gets only the date clause, so no dangling AND is produced.
			if (result != null && result.trim().length() > 0) {
				result += " AND updated:[" + startDate + " TO " + endDate + "]";
			} else {
				result = "updated:[" + startDate + " TO " + endDate + "]";
			}
		}
		Logger.info("Constructed query: " + result);
		return result;
	}

	public Map<String, String> getParameters() {

		// Column entries are put into the map the row part returns, so on a key clash the column
		// value wins.
		Map<String, String> parameters = rows.getParameters();
		Map<? extends String, ? extends String> colParameters = cols.getParameters();
		if (colParameters != null) {
			parameters.putAll(cols.getParameters());
		}
		return parameters;
	}

	public void setParameters(final PortalSiteContext context, final String relPath, final Map<String, String> parametersOrNull) {
		// The base class sees the parameters first; the initial search is fired below only on the
		// first call, guarded by `firstTime`.
		wantSearch = false;
		super.setParameters(context, relPath, parametersOrNull);

		rows.setWorkItemQParameters(context, relPath, parametersOrNull);
		cols.setTimeParameters(context, relPath, parametersOrNull);

		// the first time parameters arrive, trigger the initial query request
		if (firstTime) {
			firstTime = false;
			fireSearchCallback();
		}
	}

	public Map<String, String> getWorkItemQParameters() {

		Map<String, String> parameters = rows.getParameters();
		Map<? extends String, ? extends String> colParameters = cols.getParameters();
		if (colParameters != null) {
			parameters.putAll(cols.getParameters());
		}
		return parameters;
	}

	/**
	 * Same push to both parts as `setParameters`, but without the base-class call or the
	 * `wantSearch` reset.
	 */
	public void setWorkItemQParameters(final PortalSiteContext context, final String relPath, final Map<String, String> parametersOrNull) {
		rows.setWorkItemQParameters(context, relPath, parametersOrNull);
		cols.setTimeParameters(context, relPath, parametersOrNull);

		// the first time parameters arrive, trigger the initial query request
		if (firstTime) {
			firstTime = false;
			fireSearchCallback();
		}
	}

	public JSDateRange getDateRange() {
		// In custom mode, the calendar's range object gets the start and end from the custom
		// from/to editors. Otherwise it keeps the selected month.
		JSDateRange dr = cols.getMonthCalendar().getDateRange();

		if (cols.isCustom()) {
			dr.setStartDate(cols.getStartDate());
			dr.setEndDate(cols.getEndDate());
		}

		return dr;
	}

	public boolean showOnlyItemsWithWorkRecords() {
		return cols.showOnlyItemsWithWorkRecords();
	}

	public boolean showOnlyMyWorkRecords() {
		return cols.showOnlyMyWorkRecords();
	}

	@Override
	public boolean isLayoutSwitchingSupported() {
		return true;
	}

	public void showResetQuery(@Nullable QPBlockBubbleWI.ResetQueryContext propertyContex) {
		// Supplies the reset dialog with the current navigation scope and a way to apply a
		// replacement query.
		QueryWarningButtonWithDialog.DefaultQueryData defaultQueryData = new QueryWarningButtonWithDialog.DefaultQueryData() {
			@Override
			@NotNull
			public Scope getScope() {
				return new ScopeImpl(NavigationControler.getInstance().getCurrentContext().getScope());
			}

			@Override
			public void setQueryParameter(@Nullable String query) {
				// Copies the merged parameters, replaces only "query", hands them to the row part
				// and searches again.
				Map<String, String> parameters = new LinkedHashMap<String, String>(QPTimeMatrix.this.getParameters());
				parameters.put("query", query);
				QPTimeMatrix.this.rows.setParameters(parameters);
				QPTimeMatrix.this.fireSearchCallback();
			}
		};
		rows.showResetQuery(defaultQueryData, propertyContex);
	}
}
