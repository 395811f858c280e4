/*
 * Provides the time-scale part of the time matrix query panel. A combo picks "month" (a month
 * calendar) or "custom" (from/to date editors), and its listener swaps the shown widget and
 * carries the dates across. Three checkboxes filter for items with work records, items updated in
 * the period and the user's own work records. `getStartDate` and `getEndDate` read whichever mode
 * is active. `getParameters` and `setTimeParameters` turn this state into parameter keys and back,
 * writing only values that differ from the defaults.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.portal.js.viewers.querypanel.AbstractQueryPanel;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JSMonthCalendar;
import com.cydevia.reina.web.js.widgets.editors.JSCalendarEditor;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class QPTimeMatrixCol extends HTMLJsContainerWidget {

	/**
	 * Created and injected on the first `css()` call, then reused.
	 */
	private static CssBundle CSSB;

	public static final CSS css() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	protected interface CssBundle extends ClientBundle {
		@Source("QPTimeMatrixCol.css")
		CSS css();
	}

	public interface CSS extends CssResource {

		String Css();

		String ContainerCss();
	}

	private JComboBox<String> comboScale;
	private JSCalendarEditor calendarFrom;
	private JSCalendarEditor calendarTo;
	private JSMonthCalendar monthCalendar;
	private HTMLComposite composite = new HTMLComposite();
	private HTMLContainer scopeContainer;
	private HTMLComposite customComposite;
	private JSCheckBox showOnlyItemsWithWorkRecords;
	private JSCheckBox showOnlyUpdatedItems;
	private JSCheckBox showOnlyMyWorkRecords;

	public QPTimeMatrixCol() {
		composite.setLayout(new RowLayout(false, "0", AbstractQueryPanel.css().Cell(), null));

		// The editors must exist before `createCustomComposite` adds them. The combo listener uses
		// them and `monthCalendar`, so all are created before the first `select` call.
		createScaleCombo();
		createFromCalendar();
		createToCalendar();
		createCustomComposite();

		scopeContainer = new HTMLContainer();
		scopeContainer.setCssClass(css().ContainerCss());
		monthCalendar = new JSMonthCalendar();

		composite.addChild(comboScale, new RowLayout.Data(css().Css()));
		composite.addChild(scopeContainer, null);

		createCheckboxesPart();
		registerChild(composite);
		comboScale.select(0); // combo "select(0)" means "month"
	}

	private void createScaleCombo() {
		List<JComboBox.ComboBoxItem<String>> scale = new ArrayList<JComboBox.ComboBoxItem<String>>();
		// The data values "month" and "custom" are compared with `==` throughout this class. That
		// works only because every side uses the same string literals.
		scale.add(new JComboBox.ComboBoxItem<String>(Localization.getString("form.query.month"), "month", null, null, "month", null));
		scale.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.custom"), "custom", null, null, "custom", null));

		comboScale = new JComboBox<String>("comboScale", scale, 80, false, false);
		comboScale.addListener(new JComboBox.Listener() {

			public void openChanged() {

			}

			public void selectionChanged() {
				if (comboScale.getSelectedItem() != null) {
					// Switching to month moves the calendar to the from-editor's date. Switching
					// to custom loads the editors with the calendar's current start and end, so
					// the range carries over in both directions.
					if (comboScale.getSelectedItem().getData() == "month") {
						monthCalendar.setDate(calendarFrom.getModel().getData().getJSDateOnly(), true);
						scopeContainer.setContent(monthCalendar);
					} else if (comboScale.getSelectedItem().getData() == "custom") {
						calendarFrom.getModel().setData(monthCalendar.getStartDate());
						calendarTo.getModel().setData(monthCalendar.getEndDate());
						scopeContainer.setContent(customComposite);
					}
				}
			}
		});
	}

	private void createFromCalendar() {
		// The default custom range runs from the first day of its month (`from`) to the last day
		// of the current date's month (`to`, set below).
		JSDateOnly from = new JSDateOnly();
		from.setFirstMonthDay();
		calendarFrom = new JSCalendarEditor() {
			@Override
			protected String getContainerActiveClass() {
				return JSCalendarEditor.css().ContainerActiveTimeMatrix();
			}
		};
		calendarFrom.createModel(from, null, null, false, false, false, false);
		calendarFrom.setEditOnDemand(false);
	}

	private void createToCalendar() {
		JSDateOnly to = JSDateOnly.parseDate(new Date());
		to.setLastMonthDay();
		calendarTo = new JSCalendarEditor() {
			@Override
			protected String getContainerActiveClass() {
				return JSCalendarEditor.css().ContainerActiveTimeMatrix();
			}
		};
		calendarTo.createModel(to, null, null, false, false, false, false);
		calendarTo.setEditOnDemand(false);
	}

	private void createCustomComposite() {
		customComposite = new HTMLComposite();
		customComposite.setLayout(new RowLayout(false, "0", null, null));
		HTMLTextWidget wfrom = new HTMLTextWidget(Localization.getString("form.query.from") + Localization.getString("definition.colon"));
		customComposite.addChild(wfrom, new RowLayout.Data(css().Css()));
		customComposite.addChild(calendarFrom, new RowLayout.Data(css().Css()));
		HTMLTextWidget wto = new HTMLTextWidget(Localization.getString("form.query.to") + Localization.getString("definition.colon"));
		customComposite.addChild(wto, new RowLayout.Data(css().Css()));
		customComposite.addChild(calendarTo, new RowLayout.Data(css().Css()));
	}

	/**
	 * Children are added in order: checkbox, then label, for each filter, so the layout shows them
	 * in that order after the scale combo and range.
	 */
	private void createCheckboxesPart() {
		createShowOnlyItemsWithWorkRecordsCheckBox();
		addWorkItemsWithWorkRecordsLabel(Localization.getString("form.query.timesheet.workItemsWithWorkRecords"));
		createShowOnlyUpdatedItemsCheckBox();
		HTMLTextWidget updatedLabel = new HTMLTextWidget(Localization.getString("form.query.timesheet.workItemsUpdatedInPeriod"));
		updatedLabel.setTooltip(Localization.getString("form.query.timesheet.workItemsUpdatedInPeriod.tooltip"));
		composite.addChild(updatedLabel, new RowLayout.Data(css().Css()));
		createMyWorkRecordsPart();
	}

	private void addWorkItemsWithWorkRecordsLabel(@NotNull String text) {
		HTMLTextWidget onlyWR = new HTMLTextWidget(text);
		onlyWR.setTooltip(Localization.getString("form.query.WorkItemsWithWorkRecordsTooltip"));
		composite.addChild(onlyWR, new RowLayout.Data(css().Css()));

	}

	private void createShowOnlyItemsWithWorkRecordsCheckBox() {
		showOnlyItemsWithWorkRecords = new JSCheckBox("", false, false);
		showOnlyItemsWithWorkRecords.setTooltip(Localization.getString("form.query.WorkItemsWithWorkRecordsTooltip"));
		composite.addChild(showOnlyItemsWithWorkRecords, new RowLayout.Data(css().Css()));
	}

	private void createShowOnlyUpdatedItemsCheckBox() {
		showOnlyUpdatedItems = new JSCheckBox("", false, false);
		showOnlyUpdatedItems.setTooltip(Localization.getString("form.query.timesheet.workItemsUpdatedInPeriod.tooltip"));
		composite.addChild(showOnlyUpdatedItems, new RowLayout.Data(css().Css()));
	}

	private void createMyWorkRecordsPart() {
		// Created with `true` where the other two checkboxes pass `false`. Only its unchecked
		// state is written out, as `my_wrs=no`.
		showOnlyMyWorkRecords = new JSCheckBox("", true, false);
		showOnlyMyWorkRecords.setTooltip(Localization.getString("form.query.timesheet.onlyMyWorkRecords.tooltip"));
		composite.addChild(showOnlyMyWorkRecords, new RowLayout.Data(css().Css()));
		String label = Localization.getString("form.query.timesheet.onlyMyWorkRecords");
		HTMLTextWidget myWR = new HTMLTextWidget(label);
		myWR.setTooltip(Localization.getString("form.query.timesheet.onlyMyWorkRecords.tooltip"));
		composite.addChild(myWR, new RowLayout.Data(css().Css()));
	}

	@Override
	public void render(final IHTMLJsBuilder builder) {
		composite.render(builder);
	}

	public JSMonthCalendar getMonthCalendar() {
		return monthCalendar;
	}

	public boolean showOnlyMyWorkRecords() {
		return showOnlyMyWorkRecords.isChecked();
	}

	public boolean showOnlyItemsWithWorkRecords() {
		return showOnlyItemsWithWorkRecords.isChecked();
	}

	/**
	 * Returns null when no scale is selected.
	 */
	public JSDateOnly getStartDate() {
		if (comboScale.getSelectedItem() != null) {
			if (comboScale.getSelectedItem().getData() == "month") {
				return monthCalendar.getStartDate();
			} else if (comboScale.getSelectedItem().getData() == "custom") {
				return calendarFrom.getModel().getData().getJSDateOnly();
			}
		}
		return null;
	}

	public JSDateOnly getEndDate() {
		if (comboScale.getSelectedItem() != null) {
			if (comboScale.getSelectedItem().getData() == "month") {
				return monthCalendar.getEndDate();
			} else if (comboScale.getSelectedItem().getData() == "custom") {
				return calendarTo.getModel().getData().getJSDateOnly();
			}
		}
		return null;
	}

	/**
	 * Assumes a selected combo item. Custom writes the from/to editor values. Month writes year
	 * and month only after the calendar reports `isChanged`. Each checkbox is written only when it
	 * differs from its starting state.
	 */
	public Map<? extends String, ? extends String> getParameters() {
		Map<String, String> result = new LinkedHashMap<String, String>();

		if (comboScale.getSelectedItem().getData() == "custom") {
			result.put("scale", "custom");
			result.put("scale_from", calendarFrom.getValue());
			result.put("scale_to", calendarTo.getValue());
		} else if (monthCalendar.isChanged) {
			result.put("scale", "month");
			// Both year and month come from the calendar's start date.
			result.put("scale_year", String.valueOf(monthCalendar.getStartDate().getNormalizedDate().getYear()));
			result.put("scale_month", String.valueOf(monthCalendar.getStartDate().getNormalizedDate().getMonth()));
		}

		if (showOnlyItemsWithWorkRecords.isChecked()) {
			result.put("wis_with_wrs", "yes");
		}

		if (showOnlyUpdatedItems != null && showOnlyUpdatedItems.isChecked()) {
			result.put("personal", "updated_all");
		}

		if (!showOnlyMyWorkRecords.isChecked()) {
			result.put("my_wrs", "no");
		}

		return result;
	}

	public void setTimeParameters(final PortalSiteContext context, final String relPath, final Map<String, String> parametersOrNull) {
		// A null map leaves every control unchanged.
		if (parametersOrNull == null) {
			return;
		}

		handleScaleParameters(parametersOrNull);

		// Only the key's presence matters, and its absence never unchecks the box, so an earlier
		// checked state stays.
		if ((parametersOrNull.get("wis_with_wrs")) != null) {
			showOnlyItemsWithWorkRecords.setChecked(true);
		}

		handleParameterUpdated(parametersOrNull);

		// Any `my_wrs` value unchecks the box; a missing key does not check it again.
		if ((parametersOrNull.get("my_wrs")) != null) {
			showOnlyMyWorkRecords.setChecked(false);
		}
	}

	private void handleParameterUpdated(@NotNull Map<String, String> parametersOrNull) {
		// Any of the four `updated_*` values checks the box, and any other value, including none,
		// unchecks it. Only `updated_all` is ever written back.
		String parameter = parametersOrNull.get("personal");
		if (null != showOnlyUpdatedItems) {
			boolean value = "updated_all".equals(parameter) || "updated_assigned".equals(parameter) || "updated_created".equals(parameter)
					|| "updated_awaiting_approval".equals(parameter);

			showOnlyUpdatedItems.setChecked(value);
		}
	}

	private void handleScaleParameters(@NotNull Map<String, String> parametersOrNull) {
		// Without a "scale" key, the mode and dates stay as they are.
		if ((parametersOrNull.get("scale")) != null) {
			if (("custom").equals(parametersOrNull.get("scale"))) {
				comboScale.select("custom");
				// From and to are parsed once and applied to the editors and the calendar
				// together, so both modes show the same range.
				JSDateOnly fromDate = JSDateOnly.parseDate(parametersOrNull.get("scale_from"));
				JSDateOnly toDate = JSDateOnly.parseDate(parametersOrNull.get("scale_to"));
				calendarFrom.getModel().setData(fromDate);
				monthCalendar.setDate(fromDate, toDate, true);
				calendarTo.getModel().setData(toDate);
			} else {
				// Any scale other than "custom" counts as month. A missing or non-numeric month or
				// year fails in `parseInt`, is swallowed, and leaves the calendar on its current
				// month.
				if (isCustom()) {
					comboScale.select("month");
				}
				try {
					monthCalendar.setDate(Integer.parseInt((parametersOrNull.get("scale_month"))), Integer.parseInt((parametersOrNull.get("scale_year"))));
				} catch (Exception e) {

				}
			}
		}
	}

	public boolean isUpdatedQuery() {
		if (showOnlyUpdatedItems != null) {
			if (showOnlyUpdatedItems.isChecked()) {
				return true;
			}
		}
		return false;
	}

	public boolean isCustom() {
		// Like `getParameters`, this assumes a selected combo item.
		if (comboScale.getSelectedItem().getData() == "custom") {
			return true;
		}
		return false;
	}
}
