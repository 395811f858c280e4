/*
 * Builds a row of coloured buttons, one for each status option of a test run or plan, and marks
 * the current one as selected along with its finished date. Clicking a button checks the write
 * permission, asks for confirmation, then calls the status service. When the service replies, the
 * clicked button becomes the selected one and shows the returned date. The button indices, the
 * dateLabels list and the textLabels list run in parallel: entry i of each belongs to status i.
 */
package com.cydevia.alm.ui.client.wiki.statusbutton;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.alm.ui.client.widgets.EasyDialog;
import com.cydevia.alm.ui.client.widgets.MultiButtonWidget;
import com.cydevia.alm.ui.client.widgets.RpcAwarePanel;
import com.cydevia.alm.ui.client.widgets.basic.VerticalClickablePanel;
import com.cydevia.alm.ui.shared.wiki.status.StatusData;
import com.cydevia.alm.ui.shared.wiki.status.StatusDataService;
import com.cydevia.alm.ui.shared.wiki.status.StatusDataServiceAsync;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class StatusButton {

	@NotNull
	private final StatusDataServiceAsync statusService = CydeviaRPCRB.setTo(GWT.<StatusDataService> create(StatusDataService.class));
	@NotNull
	private final StatusData.Type type;
	@NotNull
	private final String projectId;
	@NotNull
	private final String targetId;
	@NotNull
	private final StatusData data;
	@NotNull
	private final RpcAwarePanel panel;
	@NotNull
	private final MultiButtonWidget buttons;
	/**
	 * Filled in the same order as the buttons, so index i here matches button i in switchStatus.
	 */
	@NotNull
	private final List<HTML> dateLabels = new ArrayList<HTML>();
	@NotNull
	private final List<HTML> textLabels = new ArrayList<HTML>();

	StatusButton(@NotNull final StatusData.Type type, @NotNull String projectId, @NotNull String targetId, @NotNull StatusData data) {

		this.type = type;
		this.projectId = projectId;
		this.targetId = targetId;
		this.data = data;

		panel = new RpcAwarePanel();
		panel.setStylePrimaryName("cydevia-StatusButtonExtension-buttonsPanel");

		buttons = new MultiButtonWidget("cydevia-StatusButtonExtension-buttons");

		// Stays 0 when no option equals the current status, so the first button is then selected.
		// For example, with statuses [Open, Done] and current Done, index 1 is selected.
		int selectedIndex = 0;
		final List<JSEnumOption> allStatuses = data.getAllStatuses();

		if (allStatuses != null) {
			final JSEnumOption currentStatus = data.getCurrentStatus();
			for (int i = 0; i < allStatuses.size(); ++i) {
				createStatusButton(i);
				if (allStatuses.get(i).equals(currentStatus)) {
					selectedIndex = i;
				}
			}
			// Only runs when a status list exists. With a null list, no buttons are created and
			// nothing is selected.
			switchStatus(selectedIndex, data.getFinishedOn());
		}

		HorizontalPanel _panel = new HorizontalPanel();
		_panel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		_panel.setWidth("100%");
		_panel.add(buttons);
		
		panel.add(_panel);
	}

	/**
	 * The index i is captured by the click handler and later passed to switchStatus, so it must
	 * equal the position at which this button is added.
	 */
	private void createStatusButton(final int i) {
		final JSEnumOption option = ObjectUtils.notNull(data.getAllStatuses()).get(i);

		final HTML textLabel = new HTML(option.getLabel());
		textLabels.add(textLabel);

		String dateLabelText = "";
		// Only the current status's button starts with a formatted finished date, and every other
		// date label starts empty.
		if (option.equals(data.getCurrentStatus())) {
			dateLabelText = JSSharedUtil.formatDateAndTime(data.getFinishedOn());
		}
		final HTML dateLabel = new HTML(dateLabelText);
		dateLabels.add(dateLabel);

		buttons.addButtonContent(option.statusColor, createButtonContent(textLabel, dateLabel), new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Without write permission, a notice is shown and the method returns before any
				// confirmation or RPC.
				if (!data.getHasPermissions()) {
					EasyDialog.custom().title(Localization.getString("macro.general.noWritePermission"))
							.text(Localization.getString("macro.general.noWritePermissionText"))
							.buttonGreen(Localization.getString("definition.ok"), null, null, true).show();
					return;
				}
				ConfirmDialog.confirm(getConfirmDialogTitle(), getConfirmDialogMessage(), Localization.getString("definition.save"), "executeTestExtension.rewriteTestRecord", new IJSCallback() {

					@Override
					public void callBack() {
						statusService.switchStatus(type, targetId, projectId, option.getId(), new RPCWidgetCallback<Date>(null, panel, false) {
							@Override
							public void callback(Date result) {
								// The service returns the new date, which switchStatus puts on the
								// clicked button while clearing the dates of the others.
								switchStatus(i, result);
							}
						});
					}
				});
			}
		}, false);
	}

	@NotNull
	private String getConfirmDialogTitle() {
		// Only TestRun and Plan have texts. Any other type throws when a button is clicked,
		// because both dialog methods are called then.
		switch (type) {
		case TestRun:
			return Localization.getString("macro.status-button.doYouWantOverwriteTestRunStatusTitle");
		case Plan:
			return Localization.getString("macro.status-button.doYouWantOverwritePlanStatusTitle");
		default:
			throw new IllegalArgumentException();
		}
	}

	@NotNull
	private String getConfirmDialogMessage() {
		switch (type) {
		case TestRun:
			return Localization.getString("macro.status-button.doYouWantOverwriteTestRunStatus");
		case Plan:
			return Localization.getString("macro.status-button.doYouWantOverwritePlanStatus");
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Selects changeIndex and applies the selected text style to its date and label. Every other
	 * index gets an empty date and the unselected style.
	 */
	private void switchStatus(int changeIndex, @Nullable Date date) {
		buttons.setSelected(changeIndex);
		for (int i = 0; i < dateLabels.size(); i++) {
			HTML dateLabel = dateLabels.get(i);
			HTML textLabel = textLabels.get(i);
			if (i == changeIndex) {
				dateLabel.setText(JSSharedUtil.formatDateAndTime(date));
				buttons.configureTextStyle(dateLabel, i, true);
				buttons.configureTextStyle(textLabel, i, true);
			} else {
				dateLabel.setText("");
				buttons.configureTextStyle(dateLabel, i, false);
				buttons.configureTextStyle(textLabel, i, false);
			}
		}
	}

	private Widget createButtonContent(@NotNull HTML labelText, @NotNull HTML labelDate) {

		labelText.setStylePrimaryName("cydevia-StatusButtonExtension-buttons-labelText");
		labelDate.setStylePrimaryName("cydevia-StatusButtonExtension-buttons-dateText");

		final VerticalClickablePanel buttonContent = new VerticalClickablePanel();
		buttonContent.add(labelText);

		String buttonText = labelText.getText();
		// Multi-word labels longer than 10 characters are shrunk to 12px. For example, "In
		// Progress Now" (15 characters, contains a space) is shrunk, while "Completed" is left as
		// it is.
		if (buttonText != null && buttonText.contains(" ") && buttonText.length() > 10) {
			labelText.getElement().getStyle().setFontSize(12, Style.Unit.PX);
		}
		buttonContent.getElement().getStyle().setProperty("tableLayout", "fixed");

		buttonContent.add(labelDate);
		buttonContent.setWidth("100%");
		buttonContent.setHeight("100%");
		// The label takes the upper 65% of the button and sits at the bottom of that cell, leaving
		// the rest for the date below it.
		buttonContent.setCellHeight(labelText, "65%");
		buttonContent.setCellVerticalAlignment(labelText, HasVerticalAlignment.ALIGN_BOTTOM);
		buttonContent.setCellHorizontalAlignment(labelText, HasHorizontalAlignment.ALIGN_CENTER);
		buttonContent.setCellVerticalAlignment(labelDate, HasVerticalAlignment.ALIGN_MIDDLE);
		buttonContent.setCellHorizontalAlignment(labelDate, HasHorizontalAlignment.ALIGN_CENTER);
		return buttonContent;
	}

	@NotNull
	Widget getVisualProxy() {
		return panel;
	}
}
