/*
 * Edits a working calendar: either a user's calendar layered on a base calendar, or the base
 * calendar itself, chosen in the constructor. setParameters reads the user id and loadCalendars
 * fetches CalendarData. calendarDataLoaded then binds the chosen calendar to the form, fills the
 * regular work days composite and enters edit mode. Changes in the composite or the form model set
 * the modified flag, which drives the save and revert buttons. save validates and asks for
 * confirmation, then doSave filters the exception rows, joins them to the regular work days and
 * sends a copy of the calendar. The form is reloaded from the server's reply.
 */
package com.cydevia.portal.js.calendar.internal;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.internal.shared.calendar.CalendarData;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSCalendarElement;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSWorkingCalendar;
import com.cydevia.alm.ui.client.model.UserDataService;
import com.cydevia.alm.ui.client.model.UserDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CalendarForm extends PreviewForm<JSWorkingCalendar, FormModel, CalendarFormLayouter> {

	/**
	 * Editor for the weekly schedule, drawn in place of the regularDayPanel field.
	 */
	private CalendarWorkDaysComposite workDaysComposite;

	/**
	 * True when editing a user's calendar. Base entries are then shown but left out of what is
	 * saved.
	 */
	private boolean isUserCalendar = true;

	/**
	 * Set by changes in the composite or the model. Cleared after a load, refresh or revert.
	 */
	private boolean modified = false;

	/**
	 * Null in base calendar mode.
	 */
	private JSWorkingCalendar userCalendar;
	private JSWorkingCalendar baseCalendar;

	private String userLabel;
	/**
	 * Taken from the "id" parameter and passed to both load and save.
	 */
	private String userId;

	private final UserDataServiceAsync service = (UserDataServiceAsync) CydeviaRPCRB.setTo(GWT
			.create(UserDataService.class));

	/**
	 * Cancel is relabelled as revert and the history tab is removed. The composite listener
	 * updates the buttons only on the first change, since later changes leave their state the
	 * same.
	 */
	public CalendarForm(boolean userCalendar) {
		super(false, false);

		this.isUserCalendar = userCalendar;
		createToolbarButtons(false, true);
		createSimpleRefreshButton();
		cancelButton.setLabel(Localization.getString("definition.revert"));

		tabs.removeTab(historyTab);
		
		workDaysComposite = new CalendarWorkDaysComposite(isUserCalendar);
		registerChild(workDaysComposite);
		workDaysComposite.addListener(new CalendarWorkDaysComposite.IListener() {

			public void valueChanged() {
				if (!modified) {
					modified = true;
					updateButtonStates();
				}
			}
		});

		layouter = new CalendarFormLayouter(this);
		registerChild(layouter);
	}

	/**
	 * The exception list editor is told the calendar mode and edits inline rather than on demand.
	 */
	public IJSEditor createEditor(String fieldId) {
		IJSEditor editor = super.createEditor(fieldId);

		if (editor != null) {
			if ("calendarEventElements".equals(fieldId)) {
				((JSCalendarElementEditor) editor).setUserCalendar(isUserCalendar);
				editor.setEditOnDemand(false);
			}
		}

		return editor;
	}

	/**
	 * Save needs changes and a calendar that allows modification, while revert needs only changes.
	 */
	protected void updateButtonStates() {
		saveButton.setEnabled(modified && !data.cannotModify());
		cancelButton.setEnabled(modified);
	}

	protected boolean isModified() {
		return modified;
	}

	/**
	 * loadCalendars is asynchronous, so the button is re-enabled and modified cleared before the
	 * data arrives. calendarDataLoaded clears modified again when it does.
	 */
	protected void refresh() {
		refreshButton.setDisabled(true);

		loadCalendars();

		modified = false;
		updateButtonStates();

		refreshButton.setDisabled(false);
	}

	@Override
	public void revert() {
		if (modified) {
			if (JSSharedUtil.confirm(Localization.getString("administration.workItems.revertChanges.confirmation"),
					true)) {
				// Both the form fields and the separate work days composite have to be restored.
				doRevert();
				workDaysComposite.revertValues();
				modified = false;
				updateButtonStates();
			}
		}
	}

	protected void renderForm() {
		IHTMLBuilder builder = new HTMLBuilder();
		// Only user calendars get a heading naming the user.
		if (isUserCalendar) {
			builder.appendElementStart("div", null, "font-weight:bold;", null);
			builder.appendText(Localization.getString("administration.workItems.userCalendarFor") + ' ' + userLabel);
			builder.appendElementEnd("div");
		}

		layouter.render(builder);
		getContent().setInnerHTML(builder.toString());

	}

	public void save() {
		String message = validate();
		if (message != null) {
			JSSharedUtil.alert(message);
			return;
		}

		if (JSSharedUtil.confirm(Localization.getString("administration.workItems.saveChangesInCalendar.confirmation"),
				true)) {
			startProgressWindow();
			// The regular work days from the composite start the list that doSave extends with the
			// exception rows.
			doSave(workDaysComposite.getRegularWorkDays());
		}
	}

	/**
	 * Returns null when both checks pass, and joins the two messages with a blank line when both
	 * fail.
	 */
	public String validate() {
		String superResult = super.validate();

		String myResult = workDaysComposite.validateForSave();

		if (superResult == null && myResult == null) {
			return null;
		} else if (superResult == null) {
			return myResult;
		} else if (myResult == null) {
			return superResult;
		}

		return superResult + "\n\n" + myResult;
	}
	
	@Override
	protected void executeSave(@NotNull SaveChanges changes, RPCCallback<JSWorkingCalendar> saveCallback) {
		doSave(new ArrayList<JSCalendarElement>());
	}

	@SuppressWarnings("unchecked")
	private void doSave(List<JSCalendarElement> data) {
		Logger.info("Saving user calendar ...");

		List<JSCalendarElement> rowData = (List<JSCalendarElement>) model.getFieldData("calendarEventElements");
		// With no rows, only the passed list is saved.
		if (rowData != null && rowData.size() > 0) {
			for (Iterator<JSCalendarElement> iter = rowData.iterator(); iter.hasNext();) {
				JSCalendarElement element = iter.next();
				if (element.getDateFrom() != null && element.getDateTo() != null && element.getTitle() != null) {
					if (element.isRemoved()) {
						iter.remove();
					}
				} else {
					iter.remove();
				}
			}

			data.addAll(rowData);
		}
		debugCalendarElements(data);

		for (Iterator<JSCalendarElement> iter = data.iterator(); iter.hasNext();) {
			JSCalendarElement element = iter.next();
			if (element.isBase() && isUserCalendar) {
				iter.remove();
			}
		}
		debugCalendarElements(data);

		JSWorkingCalendar calendarForSave = new JSWorkingCalendar();
		if (isUserCalendar) {
			userCalendar.setCalendarElements(data);
			userCalendar.copyValuesTo(calendarForSave);
		} else {
			baseCalendar.setCalendarElements(data);
			baseCalendar.copyValuesTo(calendarForSave);
		}

		// Both callbacks ignore replies once the form is no longer registered.
		RPCCallback<CalendarData> calendarSaveCallback = new RPCRegisteredCallback<CalendarData>() {

			public void callback(CalendarData data) {
				if (!isRegisteredWithParents()) {
					return;
				}

				calendarDataLoaded(data);
				progressWindow.stopProgress((Localization.getString("definition.saved")));
			}

			public boolean handleError(Throwable error) {
				if (!isRegisteredWithParents()) {
					return false;
				}

				progressWindow.displayError(error);
				return true;
			}
		};

		service.saveCalendar(calendarForSave, userId, calendarSaveCallback);
	}

	protected boolean supportsDelete() {
		return false;
	}

	public String getPrototypeName() {
		return "workingCalendar";
	}

	/**
	 * A data change marks the form modified but does not refresh the buttons itself.
	 */
	protected FormModel createFormModel() {
		FormModel model = new FormModel();
		model.addListener(new FormModel.Listener() {

			public void allowedValuesChanged(String fieldId) {
			}

			public void dataChanged(String fieldId) {
				modified = true;
			}

			public void fieldModelRequested(String fieldId) {
			}

			public void oldDataChanged(String fieldId) {
			}

			public void readOnlyChanged(String fieldId) {
			}

			public void requiredChanged(String fieldId) {
			}
		});
		return model;
	}

	/**
	 * Any other object gets an escaped error message in place of the form.
	 */
	protected boolean isRightInstance(IJSUIObject object) {
		if (!(object instanceof JSWorkingCalendar)) {
			displayAuxContent(HTMLBuilder.escape2(Localization.getString("definition.error")
					+ Localization.getString("definition.colon") + " "
					+ Localization.getString("form.workitem.message.objectIsNotWorkingCalendar")), true);
			return false;
		}
		return true;
	}

	/**
	 * Every call starts a fresh load. Null parameters keep the previous user id.
	 */
	public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
		super.setParameters(context, subPath, parameters);
		if (parameters != null) {
			userId = parameters.get("id");
		}

		loadCalendars();
	}

	/**
	 * Adds the user id so that the same calendar can be opened again.
	 */
	public Map<String, String> getParameters() {
		Map<String, String> parameters = super.getParameters();
		if (parameters == null) {
			parameters = new HashMap<String, String>();
		}
		if (userId != null) {
			parameters.put("id", userId);
		}

		return parameters;
	}

	private void loadCalendars() {
		service.loadCalendarData(userId, new RPCRegisteredCallback<CalendarData>() {

			public void callback(CalendarData data) {
				calendarDataLoaded(data);
			}
		});
	}

	private void debugCalendar(JSWorkingCalendar calendar) {
	}

	private void debugCalendarElements(List elements) {
	}

	/**
	 * Null data is ignored. In user mode a missing user calendar throws, and the exception list
	 * merges base and user events. modified is reset after edit() so that the load itself leaves
	 * the form unmodified.
	 */
	private void calendarDataLoaded(CalendarData data) {
		if (data == null) {
			return;
		}

		debugCalendar(data.baseCalendar);
		debugCalendar(data.userCalendar);

		if (isUserCalendar) {
			if (data.userCalendar == null) {
				throw new NullPointerException("User calendar can't be NULL!");
			}

			this.userCalendar = data.userCalendar;
			this.baseCalendar = data.baseCalendar;

			this.userCalendar.setAllowedValues("calendarEventElements", CalendarUtilsJS.getEnums());
			this.userCalendar.setCalendarEventElements(CalendarUtilsJS.getCalendarEvents(baseCalendar, userCalendar));

			this.userLabel = data.userLabel;

			dataLoaded(this.userCalendar);
		} else {
			this.baseCalendar = data.baseCalendar;
			this.userCalendar = null;

			this.baseCalendar.setAllowedValues("calendarEventElements", CalendarUtilsJS.getEnums());
			this.baseCalendar.setCalendarEventElements(CalendarUtilsJS.getCalendarEvents(baseCalendar, null));

			dataLoaded(this.baseCalendar);
		}

		workDaysComposite.setRegularDays(CalendarUtilsJS.getRegularWorkDays(baseCalendar, userCalendar), baseCalendar);

		edit();

		modified = false;
		updateButtonStates();
	}

	public void renderField(IHTMLBuilder builder, String fieldId) {
		if (CalendarFormLayouter.KEY_REGULAR_SCHEDULE.equals(fieldId)) {
			workDaysComposite.render(builder);
		} else {
			super.renderField(builder, fieldId);
		}
	}

	/**
	 * Fields other than the two known ones get an empty label.
	 */
	public String getLabel(String fieldId) {
		if (CalendarFormLayouter.KEY_REGULAR_SCHEDULE.equals(fieldId)) {
			return Localization.getString("administration.workItems.regularSchedule");
		} else if ("calendarEventElements".equals(fieldId)) {
			return Localization.getString("administration.workItems.scheduleExceptions");
		}

		return "";
	}
}
