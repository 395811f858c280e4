/*
 * Edits a list of work records as a table with user, date, time-spent, type and comment columns,
 * rendered in that order. Rows for which isAddingRow holds get live widgets (combo boxes,
 * calendar, duration and text editors), whose listeners write values into the record and call
 * fireElementChanged; every other row is rendered read-only. Each added, changed or removed
 * element triggers checkTimeSpentChange, which, once setEditorReference has supplied a duration
 * editor, adds the time of added records and subtracts that of removed ones from it. The shared
 * configuration decides which header gets a required marker and which messages validateElement
 * returns, and setCloseDate makes records on or before that date invalid.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecord;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecordsConfig;
import com.cydevia.alm.tracker.web.internal.shared.WorkRecordsAllowedValues;
import com.cydevia.portal.js.editors.JSDurationEditor;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.JSBooleanEditor;
import com.cydevia.reina.web.js.widgets.editors.JSCalendarEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSWorkRecordsEditor extends JSListEditor<JSWorkRecord> {

    @Override
    protected boolean areRequiredFieldsFilled(JSWorkRecord workRecord, boolean isLastItem) {
        // The last row is the one still being filled in, so it only needs a user and a date; every
        // earlier row must also have time spent.
        if (isLastItem) {
            return workRecord.getUser() != null && workRecord.getDate() != null;
        } else {
            return workRecord.getUser() != null && workRecord.getDate() != null && workRecord.getTimeSpent() != null;
        }
    }

    @Override
    protected JSWorkRecord createEmptyDataInstance() {
        // Prefills a new row: it copies user, date and type from the current last row when that
        // row isAdded, so several entries can be typed in a sequence; otherwise it uses the
        // current user and today's date.
        JSWorkRecord workRecord = new JSWorkRecord();

        // set workRecord from previous item
        JSWorkRecord previous = null;
        // editorModel can be null here, so the fallback branch is taken and the new row starts
        // with the current user and today.
        if (editorModel != null) {
            List<IJSListItem> data = editorModel.getData();
            if (data.size() > 0) {
                previous = (JSWorkRecord) data.get(data.size() - 1);
            }
        }

        if (previous != null && previous.isAdded()) {
            workRecord.setUser(previous.getUser());
            workRecord.setDate(previous.getDate());
            workRecord.setType(previous.getType());
        } else {
            // set workRecord's user according to current user
            workRecord.setUser(NavigationControler.getInstance().getCurrentUser());

            // set workRecord's date from current day for new elements
            workRecord.setDate(JSDateOnly.parseDate(new Date()));
        }

        return workRecord;
    }

    @Override
    protected void createColumnModels() {
        // Call order sets column order: user, date, timeSpent, type, comment; render and
        // setColumnWidth look columns up by these ids.
        createColumnModelForUser();
        createColumnModelForDate();
        createColumnModelForTimeSpent();
        createColumnModelForType();
        createColumnModelForComment();
    }

    @Override
    protected void allowedValuesChanged2() {
        // Rebuilds the user combo's items from the new allowed values; the combo is first created
        // when the adding row's user cell is rendered.
        combo.setItems(convertUserOptions());
    }

    protected JSWorkRecord getAddingWorkRecord() {
        // Returns the last row only when it is the adding row; an empty list or a plain last row
        // gives null, and callers then skip the update.
        @SuppressWarnings("unchecked")
        List<IJSListItem> list = editorModel.getData();
        if (list.size() > 0) {
            JSWorkRecord workRecord = (JSWorkRecord) list.get(list.size() - 1);

            if (isAddingRow(workRecord)) {
                return workRecord;
            }
        }

        return null;
    }

    @Override
    protected boolean isOpened() {
        return (combo != null && combo.isOpened());
    }

    private void createColumnModelForUser() {
        List<JSTableColumnModel<JSWorkRecord>> columns = columnsModel.columns();

        // User column, 200 wide at first; render narrows it to 115 in multi-edit mode.
        columns.add(new JSTableColumnModel<JSWorkRecord>(columnsModel, true, false, false, 200, false, "left") {

            @Override
            public String getId() {
                return "user";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(JSSharedUtil.getFieldLabel("WorkRecord", "user"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSWorkRecord workRecord, IHTMLJsContainerWidget container) {
                if (isAddingRow(workRecord)) {
                    // One combo is shared by all renders: it is built on the first render of an
                    // adding row and reused afterwards, so its listener is registered only once.
                    if (combo == null) {
                        combo = new JComboBox<JSUser>(null, convertUserOptions(), -1, false, false);
                        registerChild(combo);
                        combo.addListener(new JComboBox.Listener() {

                            @Override
                            public void selectionChanged() {
                                handleComboSelectionChanged();
                            }

                            @Override
                            public void openChanged() {
                                openChanged2();
                            }
                        });
                    }

                    JSUser user = workRecord.getUser();
                    // With no user on the record the combo keeps whatever it already showed.
                    if (user != null) {
                        combo.select(user);
                    }
                    combo.render(builder);
                } else {
                    JSUser user = workRecord.getUser();
                    if (user != null) {
                        user.render(builder, false, true);
                    }
                }
            }
        });
    }

    private void handleComboSelectionChanged() {
        // ignoreSelectionChanged lets inherited code change the selection without it being copied
        // into the record.
        if (!ignoreSelectionChanged) {
            JSWorkRecord workRecord = getAddingWorkRecord();
            if (workRecord != null) {
                JComboBox.ComboBoxItem<JSUser> selectedItem = combo.getSelectedItem();
                JSUser user = selectedItem.getData();
                // Writes the chosen user into the adding row and notifies, which then runs
                // checkTimeSpentChange through handleElementChanged.
                workRecord.setUser(user);

                fireElementChanged(workRecord);
            }
        }
    }

    /**
     * Reads the config from WorkRecordsAllowedValues once and caches it in the field.
     */
    private JSWorkRecordsConfig getConfiguration() {
        if (configuration == null) {
            IAllowedValues values = editorModel.getAllowedValues();
            if (values instanceof WorkRecordsAllowedValues) {
                WorkRecordsAllowedValues allowedValues = (WorkRecordsAllowedValues) values;
                if (allowedValues != null) {
                    configuration = allowedValues.getConfig();
                }
            }
        }
        // When allowed values are of another type or return no config, a default
        // JSWorkRecordsConfig is cached, so later calls return it and never look at the allowed
        // values again.
        if (configuration == null) {
            configuration = new JSWorkRecordsConfig();
        }
        return configuration;
    }

    private List<JComboBox.ComboBoxItem<JSUser>> convertUserOptions() {
        // Builds the user choices. With lazily loaded users the current user is listed first, so
        // there is a choice before the list arrives; the full list is appended only when
        // handleAllowedValuesLoader returns false.
        List<JComboBox.ComboBoxItem<JSUser>> result = new ArrayList<JComboBox.ComboBoxItem<JSUser>>();

        IAllowedValues values = editorModel.getAllowedValues();
        if (values instanceof WorkRecordsAllowedValues) {
            WorkRecordsAllowedValues allowedValues = (WorkRecordsAllowedValues) values;
            IAllowedValues users = allowedValues.getUsers();

            if (users != null && users.isLazyLoaded()) {
                // lazily loaded users: offer the current user up front
                JSUser user = NavigationControler.getInstance().getCurrentUser();
                result.add(new JComboBox.ComboBoxItem<JSUser>(user.getLabel(), user.getDescription(), user.getIconUrl(), user.getTooltip(), user, null));
            }

            if (!handleAllowedValuesLoader(users, result)) {
                if (users != null && users.get() != null) {
                    // Each allowed value is cast to JSUser, so the users list must hold only
                    // JSUser instances.
                    for (IJSUIValue value : users.get()) {
                        JSUser user = (JSUser) value;
                        result.add(new JComboBox.ComboBoxItem<JSUser>(user.getLabel(), user.getDescription(), user.getIconUrl(), user.getTooltip(), user, null));
                    }
                }
            }
        }

        return result;
    }

    private List<JComboBox.ComboBoxItem<JSEnumOption>> convertTypeOptions() {
        // Builds the type choices: with WorkRecordsAllowedValues the first item is "not selected"
        // with null data, followed by each option that isHiddenEnumOption does not filter out;
        // with any other allowed values the list comes back empty.
        List<JComboBox.ComboBoxItem<JSEnumOption>> result = new ArrayList<JComboBox.ComboBoxItem<JSEnumOption>>();

        IAllowedValues values = editorModel.getAllowedValues();
        if (values instanceof WorkRecordsAllowedValues) {
            WorkRecordsAllowedValues allowedValues = (WorkRecordsAllowedValues) values;

            // first null option is added
            result.add(new JComboBox.ComboBoxItem<JSEnumOption>(Localization.getString("definition.notSelected"), null, null, null, null, null));
            if (allowedValues != null && allowedValues.get() != null) {
                for (IJSUIValue type : allowedValues.get()) {
                    if (JSEnumOption.isHiddenEnumOption(type)) {
                        continue;
                    }
                    result.add(new JComboBox.ComboBoxItem<JSEnumOption>(type.getLabel(), null, type.getIconUrl(), null, (JSEnumOption) type, null));
                }
            }
        }

        return result;
    }

    private void createColumnModelForDate() {
        List<JSTableColumnModel<JSWorkRecord>> columns = columnsModel.columns();

        // Date column, 120 wide at first.
        columns.add(new JSTableColumnModel<JSWorkRecord>(columnsModel, true, false, false, 120, false, "left") {

            @Override
            public String getId() {
                return "date";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(JSSharedUtil.getFieldLabel("WorkRecord", "date"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSWorkRecord workRecord, IHTMLJsContainerWidget container) {
                if (isAddingRow(workRecord)) {
                    // A new calendar editor is built and registered on every render of the adding
                    // row, seeded with the record's current date.
                    JSCalendarEditor calendar = new JSCalendarEditor();
                    JSDateOnly date = workRecord.getDate() != null ? (workRecord.getDate()) : null;
                    final JSEditorModel<JSDate> model = calendar.createModel(date, null, null, false, false, false, false);

                    model.addListener(new JSEditorModel.DefaultListener() {

                        @Override
                        public void dataChanged() {
                            // Clearing the calendar is ignored, so the record keeps its last date
                            // rather than losing it.
                            if (model.getData() == null) {
                                return;
                            }
                            JSDateOnly selectedDate = model.getData().getJSDateOnly();
                            workRecord.setDate(selectedDate);

                            fireElementChanged(workRecord);

                            // The date is still stored and the change still fired; the alert only
                            // warns, and validateElement is what later reports the locked date.
                            if (isClosedDate(selectedDate)) {
                                JSSharedUtil.alert(Localization.getString("form.workitem.message.workRecordsLocked", closeDate.toString()));
                            }
                        }

                    });
                    calendar.setEditOnDemand(false);
                    registerChild(calendar);
                    calendar.render(builder);
                } else {
                    JSDateOnly date = workRecord.getDate();
                    if (date != null) {
                        date.render(builder, false, true);
                    }
                }
            }
        });
    }

    private void createColumnModelForType() {
        List<JSTableColumnModel<JSWorkRecord>> columns = columnsModel.columns();

        // Type column; its header gets a red asterisk when the configuration requires a type.
        columns.add(new JSTableColumnModel<JSWorkRecord>(columnsModel, true, false, false, 140, false, "left") {

            @Override
            public String getId() {
                return "type";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(JSSharedUtil.getFieldLabel("WorkRecord", "type"));
                if (getConfiguration() != null && getConfiguration().typeRequired) {
                    builder.appendHTML("<span style='color:red'>*</span>");
                }
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSWorkRecord workRecord, IHTMLJsContainerWidget container) {
                if (isAddingRow(workRecord)) {
                    // Type combos are kept per record in typeCombos, so a rerender reuses the same
                    // combo for the same record.
                    JComboBox<JSEnumOption> combo = typeCombos.get(workRecord);
                    if (combo == null) {
                        combo = new JComboBox<JSEnumOption>("", convertTypeOptions(), 135, false, false);
                        registerChild(combo);
                        typeCombos.put(workRecord, combo);
                    } else {
                        // On reuse the listener held in typeListener is removed before a new one
                        // is added, so one render leaves the combo with a single type listener.
                        combo.removeListener(typeListener);
                    }
                    // select runs before the listener is attached, so showing the stored type does
                    // not write it back or fire a change.
                    combo.select(workRecord.getType());
                    addTypeListener(combo, workRecord);

                    combo.render(builder);
                } else {
                    JSEnumOption type = workRecord.getType();
                    if (type != null) {
                        type.render(builder, true, true);
                    }
                }
            }
        });
    }

    /**
     * Creates the listener that copies the selected type into the record and keeps it in
     * typeListener for the next removal.
     */
    private void addTypeListener(JComboBox<JSEnumOption> combo, JSWorkRecord data) {
        final JComboBox<JSEnumOption> finalCombo = combo;
        final JSWorkRecord finalData = data;

        typeListener = new JComboBox.Listener() {

            @Override
            public void selectionChanged() {
                JComboBox.ComboBoxItem<JSEnumOption> selectedItem = finalCombo.getSelectedItem();
                // With no selected item the type is set to null; choosing "not selected" also
                // gives null because that item carries null data.
                finalData.setType(selectedItem != null ? selectedItem.getData() : null);
                fireElementChanged(finalData);
            }

            @Override
            public void openChanged() {
            }
        };
        combo.addListener(typeListener);
    }

    private void createColumnModelForComment() {
        List<JSTableColumnModel<JSWorkRecord>> columns = columnsModel.columns();

        // Comment column, 300 wide; a red asterisk marks it when the configuration requires a
        // comment.
        columns.add(new JSTableColumnModel<JSWorkRecord>(columnsModel, true, false, false, 300, false, "left") {

            @Override
            public String getId() {
                return "comment";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(JSSharedUtil.getFieldLabel("WorkRecord", "comment"));
                if (getConfiguration() != null && getConfiguration().commentRequired) {
                    builder.appendHTML("<span style='color:red'>*</span>");
                }
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSWorkRecord workRecord, IHTMLJsContainerWidget container) {
                if (isAddingRow(workRecord)) {
                    JSTextEditor editor = new JSTextEditor();
                    // A new text editor is built on each render, seeded with the record's comment;
                    // each edit writes the model's value into the record as it is.
                    final JSEditorModel<String> model = editor.createModel(workRecord.getComment(), null, null, false, false, false, false);

                    model.addListener(new JSEditorModel.DefaultListener() {

                        @Override
                        public void dataChanged() {
                            workRecord.setComment(model.getData());
                            fireElementChanged(workRecord);
                        }

                    });
                    editor.setEditOnDemand(false);
                    registerChild(editor);
                    editor.render(builder);
                } else {
                    String comment = workRecord.getComment();
                    if (comment != null) {
                        builder.appendText(comment);
                    }
                }
            }
        });
    }

    private void createColumnModelForTimeSpent() {
        List<JSTableColumnModel<JSWorkRecord>> columns = columnsModel.columns();

        // Time-spent column, 140 wide at first and 60 in multi-edit mode.
        columns.add(new JSTableColumnModel<JSWorkRecord>(columnsModel, true, false, false, 140, false, "left") {

            @Override
            public String getId() {
                return "timeSpent";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(JSSharedUtil.getFieldLabel("WorkRecord", "timeSpent"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSWorkRecord workRecord, IHTMLJsContainerWidget container) {
                if (isAddingRow(workRecord)) {
                    JSDurationEditor editor = new JSDurationEditor();
                    // Negative durations are accepted, so a record can reduce the total time
                    // spent.
                    editor.allowNegativeValues = true;
                    final JSEditorModel<Duration> model = editor.createModel(workRecord.getTimeSpent(), JSWorkRecordsEditor.this.editorModel.getFieldLabel(), null, false, false, false, false);

                    model.addListener(new JSEditorModel.DefaultListener() {

                        @Override
                        public void dataChanged() {
                            workRecord.setTimeSpent(model.getData());
                            fireElementChanged(workRecord);

                            // Recalculates right after the change notification so the referenced
                            // time-spent editor follows edits in this cell.
                            checkTimeSpentChange();
                        }

                    });
                    editor.setEditOnDemand(false);
                    if (isMultiEdit) {
                        editor.setMultiEditStyle();
                    }
                    registerChild(editor);
                    editor.render(builder);
                } else {
                    Duration duration = workRecord.getTimeSpent();
                    if (duration != null) {
                        duration.render(builder, false, true);
                    }
                }
            }
        });
    }

    @Override
    protected void handleElementAdded(IJSListItem element) {
        // Adding, changing and removing a row all recalculate the referenced time-spent editor
        // after the inherited handling has run.
        super.handleElementAdded(element);

        checkTimeSpentChange();
    }

    @Override
    protected void handleElementChanged(IJSListItem element) {
        super.handleElementChanged(element);

        checkTimeSpentChange();
    }

    @Override
    protected void handleElementRemoved(IJSListItem element) {
        super.handleElementRemoved(element);

        checkTimeSpentChange();
    }

    /**
     * Keeps the referenced duration editor at its base value plus the sum of added minus removed
     * records. previousTimeSpentChange holds the change applied last time, so it is subtracted
     * first. Example: editor 10h, previous change 0, added 2h, removed 1h gives change 1h and
     * shows 11h; after the removed row is dropped, base is 11h minus 1h, change 2h, and 12h is
     * shown.
     */
    private void checkTimeSpentChange() {
        // Does nothing until setEditorReference has been called.
        if (editorRef != null) {
            // Relies on updateTimesEditor, which setEditOnDemand creates.
            boolean updateOn = updateTimesEditor.getModel().getData();
            if (previousTimeSpentChange == null) {
                previousTimeSpentChange = new Duration();
            }

            // When updating is off and no earlier change is still applied there is nothing to
            // undo, so the editor is left alone.
            if (updateOn || !previousTimeSpentChange.isZero()) {
                Duration currentTimeSpent = editorRef.getModel().getData();
                if (currentTimeSpent == null) {
                    currentTimeSpent = new Duration();
                }
                Duration timeSpentChange;
                Duration newTimeSpent;
                // The base is the editor's value without the change this method applied last; an
                // empty editor counts as zero.
                Duration baseTimeSpent = currentTimeSpent.sub(previousTimeSpentChange);
                if (updateOn) {
                    timeSpentChange = new Duration();
                    List data = (List) editorModel.getData();
                    for (Object element : data) {
                        JSWorkRecord workRecord = (JSWorkRecord) element;
                        Duration timeSpent = workRecord.getTimeSpent();
                        if (timeSpent != null) {
                            // Only records marked added or removed count; unchanged records and
                            // those without a duration add nothing.
                            if (workRecord.isAdded()) {
                                timeSpentChange = timeSpentChange.add(timeSpent);
                            } else if (workRecord.isRemoved()) {
                                timeSpentChange = timeSpentChange.sub(timeSpent);
                            }
                        }
                    }

                    newTimeSpent = baseTimeSpent.add(timeSpentChange);
                } else {
                    timeSpentChange = new Duration();
                    newTimeSpent = baseTimeSpent;
                }

                // A total of zero or below clears the editor rather than showing a zero or
                // negative duration.
                if (newTimeSpent.isNegative() || newTimeSpent.isZero()) {
                    editorRef.getModel().setData(null);
                } else {
                    editorRef.getModel().setData(newTimeSpent.normalize());
                }
                editorRef.updateModelRef();
                // Stores what was just applied, so the next call can subtract it again.
                previousTimeSpentChange = timeSpentChange;
            }
        }
    }

    @Override
    public void setEditOnDemand(boolean newValue) {
        super.setEditOnDemand(newValue);

        // The update-times checkbox is built only once even if this is called again; it starts
        // checked and each toggle recalculates.
        if (updateTimesEditor == null) {
            updateTimesEditor = new JSBooleanEditor();
            final JSEditorModel<Boolean> model = updateTimesEditor.createModel(true, null, null, false, false, false, false);

            model.addListener(new JSEditorModel.DefaultListener() {

                @Override
                public void dataChanged() {
                    checkTimeSpentChange();
                }
            });
            updateTimesEditor.setEditOnDemand(false);
            registerChild(updateTimesEditor);
        }
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Normal mode uses the bundle's container class at full width; multi-edit mode narrows
        // columns, turns off table autoresize and fixes the width at 420px.
        String containerClass = css2().MultiEditWorkRecords();
        // A hidden editor renders with display none, so setVisible can show it later through
        // containerId.
        String containerStyle = visible ? "width: 100%" : "width: 100%; display:none";
        if (isMultiEdit) {
            containerClass = CssFonts.css().basic();

            setColumnWidth("user", 115);
            setColumnWidth("date", 115);
            setColumnWidth("timeSpent", 60);
            setColumnWidth("__actions", 30);

            table.setAutoresize(false);
            containerStyle = visible ? "width:420px" : "width:420px; display:none";
        }
        // The returned id is kept so setVisible can find this div in the document.
        containerId = builder.appendElementStart("div", containerClass, containerStyle, null, true, null);
        super.render(builder);

        // The update-times checkbox is rendered only while the list is editable.
        if (!editorModel.isReadOnly()) {
            builder.appendElementStart("div", null, "padding: 3px", null);
            renderUpdateTimesEditor(builder);
            builder.appendElementEnd("div");
        }
        builder.appendElementEnd("div");
    }

    private void setColumnWidth(String key, int width) {
        // Stops at the first column with the id; an unknown id changes nothing.
        for (JSTableColumnModel<JSWorkRecord> col : columnsModel.columns()) {
            if (key.equals(col.getId())) {
                col.setWidth(width);

                break;
            }
        }
    }

    private void renderUpdateTimesEditor(IHTMLJsBuilder builder) {
        // Lays out the checkbox and its label as one row of a two-cell table; the closing tags are
        // appended as raw HTML.
        builder.appendTable("0", "0", null, null);
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", null, null, null);
        updateTimesEditor.render(builder);
        builder.appendElementEnd("td");
        builder.appendElementStart("td", CssFonts.css().basic(), null, null);
        builder.appendText(Localization.getString("form.workitem.message.updateTSandRE"));
        builder.appendHTML("</td></tr></table>");
    }

    @Override
    protected void readOnlyChanged2() {
        super.readOnlyChanged2();

        // Mirrors the list's read-only state onto the checkbox; before setEditOnDemand has created
        // it there is nothing to update.
        if (updateTimesEditor != null) {
            updateTimesEditor.getModel().setReadOnly(editorModel.isReadOnly());
        }
    }

    @Override
    public void setMultiEditStyle() {
        super.setMultiEditStyle();

        // Multi-edit mode also hides the column header.
        setDisplayHeader(false);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        // Before render, or when containerId is not in the document, the lookup gives null and
        // only the inherited visibility changes.
        DivElement workRecords = (DivElement) Document.get().getElementById(containerId);
        if (workRecords != null) {
            workRecords.getStyle().setDisplay(visible ? Style.Display.BLOCK : Style.Display.NONE);
        }
    }

    /**
     * Supplying a duration editor turns on the time-spent synchronisation in checkTimeSpentChange.
     */
    public void setEditorReference(JSDurationEditor editorRef) {
        this.editorRef = editorRef;
    }

    /**
     * A null close date turns off date locking in the date cell and in validateElement.
     */
    public void setCloseDate(JSDateOnly closeDate) {
        this.closeDate = closeDate;
    }

    private boolean isClosedDate(JSDateOnly selectedDate) {
        // True when the date is on or before the close date; with close date the 10th, the 10th
        // and the 9th are locked and the 11th is not.
        if (closeDate != null && closeDate.compareTo(selectedDate) >= 0) {
            return true;
        }
        return false;
    }

    @Override
    protected String validateElement(JSWorkRecord element) {
        // Only rows with a duration are checked; rows without one always pass.
        if (element.getTimeSpent() != null) {
            // When both comment and type are required and both are missing, a single combined
            // message is returned before the separate ones.
            if (getConfiguration().commentRequired && element.getComment() == null && getConfiguration().typeRequired && element.getType() == null) {
                return Localization.getString("form.workitem.message.fillWRCommentAndType");
            } else if (getConfiguration().commentRequired && element.getComment() == null) {
                return Localization.getString("form.workitem.message.fillWRComment");
            } else if (getConfiguration().typeRequired && element.getType() == null) {
                return Localization.getString("form.workitem.message.fillWRType");
            }
            // In LiveDoc mode a comment containing a comma or a semicolon is rejected.
            if (isLiveDoc) {
                String comment = element.getComment();
                if (comment != null && (comment.indexOf(",") != -1 || comment.indexOf(";") != -1)) {
                    return Localization.getString("form.workitem.message.workRecordInvalidComment");
                }
            }
            JSDateOnly date = element.getDate();
            // Records on or before the close date are rejected with the close date in the message.
            if (date != null && isClosedDate(date)) {
                return Localization.getString("form.workitem.message.workRecordsLocked", closeDate.toString());
            }
        }

        return null;
    }

    @Override
    protected boolean canRemove(JSWorkRecord data) {
        // Rows added in this session can always be removed; other rows need the model's permission
        // and must not be closed.
        if (data.isAdded() ||
            (editorModel.canRemove() && !data.closed)) {
            return true;
        }
        return false;
    }

    public void setLiveDoc(boolean isLiveDoc) {
        this.isLiveDoc = isLiveDoc;
    }

    /**
     * Class names read from JSWorkRecordsEditor.css through the bundle below.
     */
    public interface CSS extends CssResource {

        String MultiEditWorkRecordsTop();

        String MultiEditWorkRecords();

        String MultiEditWorkRecordsCell();
    }

    protected interface CssBundle extends ClientBundle {

        @Source("JSWorkRecordsEditor.css")
        CSS css();
    }

    private static JSWorkRecordsEditor.CssBundle CSSB = null;

    /**
     * Creates the bundle lazily and injects its styles on first use; the static field lets every
     * instance share one injected stylesheet.
     */
    public static final JSWorkRecordsEditor.CSS css2() {
        if (CSSB == null) {
            CSSB = (JSWorkRecordsEditor.CssBundle) GWT.create(JSWorkRecordsEditor.CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private String containerId;
    private JSBooleanEditor updateTimesEditor;
    /**
     * Change in time spent that checkTimeSpentChange last applied to the referenced editor; it
     * starts as zero.
     */
    private Duration previousTimeSpentChange;
    private JSDurationEditor editorRef;
    /**
     * The single user combo, shared by renders of the adding row.
     */
    protected JComboBox<JSUser> combo;
    private JSDateOnly closeDate;
    /**
     * Type combos keyed by record, so rerenders reuse the combo built for the same record.
     */
    private Map<JSWorkRecord, JComboBox<JSEnumOption>> typeCombos = new HashMap<JSWorkRecord, JComboBox<JSEnumOption>>();
    /**
     * Only the most recently created type listener is kept, and it is the one removed on the next
     * reuse of a combo.
     */
    private JComboBox.Listener typeListener;
    /**
     * Cached configuration filled by getConfiguration; it is never reset to null.
     */
    private JSWorkRecordsConfig configuration;
    private boolean isLiveDoc;
}
