/*
 * Edits one date-only value through a combo that says how the date is given: not selected, a free
 * calendar date, a time point from the supplied list, or the project start or finish date when
 * these are known. Picking a concrete date in the combo writes it straight into the model. Picking
 * "date" or "time point" swaps the matching sub-editor into a div beside the combo. Writes from
 * the combo and sub-editors run with changesByMe set, so the listener added in createModel skips
 * processDataChanged. Outside changes run processDataChanged, which selects the combo entry and
 * sub-editor value that match the new date. createModel must run before any sub-editor fires,
 * since their listeners write to the model it creates.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.JSCalendarEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSSelector;
import com.cydevia.reina.web.js.widgets.editors.JSSingleEditor;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class JSWorkReportDateEditor
    extends JSSingleEditor<JSDateOnly>
{
    /** The Constant TYPE_DATE. */
    private static final String TYPE_DATE = "date";

    /** The Constant TYPE_TIME_POINT. */
    private static final String TYPE_TIME_POINT = "timePoint";

    /** The date type combo. */
    private JComboBox dateTypeCombo;

    /** The date editor. */
    private JSCalendarEditor dateEditor;

    /** The subcontainer id. */
    private String subcontainerId;

    /** The time point selector. */
    private JSSelector<JSTimePoint> timePointSelector;

    /** The time point model. */
    private JSEditorModel<JSTimePoint> timePointModel;
    
    /**
     * Offered as a combo entry whose data is this date object itself, not a type string, so
     * selecting it writes the date directly.
     */
    private JSDateOnly projectStart;
    
    private JSDateOnly projectFinnish;


    /**
     * True only while this editor is writing to the model itself, so the model listener does not
     * re-derive the combo state from that write.
     */
    protected boolean changesByMe;

    
    /**
     * Instantiates a new JS work report date editor.
     * 
     * @param timePoints
     *            the time points
     */
    public JSWorkReportDateEditor(ArrayList<IJSUIValue> timePoints, JSDateOnly projectStart, JSDateOnly projectFinish)
    {
        super();

        List<JComboBox.ComboBoxItem> types = new ArrayList<JComboBox.ComboBoxItem>();
        
        this.projectStart=projectStart;
        this.projectFinnish = projectFinish;
        
        // This entry's data is null, so handleTypeChange clears the model, and processDataChanged
        // selects it for an empty model.
        types.add(new JComboBox.ComboBoxItem(Localization.getString("definition.notSelected"), null, null, null, null, null));

        // add 'date' type
        types.add(new JComboBox.ComboBoxItem(Localization.getString("definition.date"), null, null, null, TYPE_DATE, null));
        
        // add 'timepoint' type
        if (timePoints != null && !timePoints.isEmpty())
        {
            // Offered only when at least one time point exists, so an empty or null list leaves
            // just the free date choice.
            types.add(new JComboBox.ComboBoxItem(Localization.getString("definition.timePoint"), null, null, null,
                    TYPE_TIME_POINT, null));
        }

        if (projectStart!=null) {
            types.add(new JComboBox.ComboBoxItem(Localization.getString("dialog.workReport.label.projectStart"), null, null, null,
                    projectStart, null));            
        }

        if (projectFinish!=null) {
            types.add(new JComboBox.ComboBoxItem(Localization.getString("dialog.workReport.label.projectFinish"), null, null, null,
                    projectFinish, null));            
        }

        // Entry order here is only display order; processDataChanged applies its own priority when
        // choosing one.
        dateTypeCombo = new JComboBox(null, types, 150, false, false);
        dateTypeCombo.addListener(new JComboBox.Listener()
        {
            @Override
            public void selectionChanged()
            {
                // Data is either a type string or a JSDateOnly, and handleTypeChange branches on
                // which it is.
                handleTypeChange(dateTypeCombo.getSelectedItem().getData());
            }

            @Override
            public void openChanged()
            {
            }
        });
        registerChild(dateTypeCombo);

        // date editor
        dateEditor = new JSCalendarEditor();
        // The calendar works on JSDate, so its listener converts to JSDateOnly (or null) before
        // writing to the outer model.
        final JSEditorModel<JSDate> dateModel=dateEditor.createModel(null, null, null, false, false, false, false);
        dateModel.addListener(new JSEditorModel.DefaultListener(){
            @Override
            public void dataChanged()
            {
                JSDate jsDate=dateModel.getData();
                // Set before setData so the outer listener ignores this write; the finally block
                // resets it even when setData throws.
                changesByMe=true;
                try
                {
                    model.setData(jsDate != null ? jsDate.getJSDateOnly() : null);
                }
                catch (Exception e)
                {
                    // A failing setData is dropped here, so the outer model keeps whatever value
                    // it had.
                    return;
                }
                finally
                {
                    changesByMe = false;
                }
            }
        });
        dateEditor.setEditOnDemand(false);
        registerChild(dateEditor);

        timePointSelector = new JSSelector<JSTimePoint>();
        timePointModel = timePointSelector.createModel(null, null, new ListAllowedValues(timePoints), false, false,
                false, false);
        timePointModel.addListener(new JSEditorModel.DefaultListener(){
            @Override
            public void dataChanged()
            {
                changesByMe=true;
                try
                {
                    final JSTimePoint timePoint=timePointModel.getData();
                    // Stores the time point's date, not the time point; processDataChanged later
                    // finds the time point again by comparing dates.
                    model.setData(timePoint != null ? timePoint.getTime() : null);
                }
                catch (Exception e)
                {
                    return;
                }
                finally
                {
                    changesByMe = false;
                }
            }
        });
        timePointSelector.setEditOnDemand(false);
        registerChild(timePointSelector);
    }

    @Override
    protected void allowedValuesChanged2(){
    }

    @Override
    public void render(IHTMLJsBuilder builder){
        // patch to string insertion position in table widget (render only table and put builder at td text position)
        builder.appendHTML("</div>");

        builder.appendTable("0", "1", null, null);

        builder.appendHTML("<tr><td>");
        dateTypeCombo.render(builder);

        builder.appendHTML("</td><td>");
        // The id is kept so showSubeditor can replace this div's contents after the initial
        // render.
        subcontainerId = builder.appendElementStart("div", null, null, null, true, null);

        // Only the sub-editor matching the current selection is drawn; for "not selected" or a
        // project date the div stays empty.
        Object type=dateTypeCombo.getSelectedItem().getData();
        if (JSWorkReportDateEditor.TYPE_DATE.equals(type))
        {
            dateEditor.render(builder);
        }
        if (JSWorkReportDateEditor.TYPE_TIME_POINT.equals(type))
        {
            timePointSelector.render(builder);
        }

        builder.appendElementEnd("div");

        builder.appendHTML("</td></tr></table>");

    }

    @Override
    public String validate(){
        return null;
    }

    /**
     * Process data changed.
     */

    protected void processDataChanged()
    {
        final List<IJSUIValue> timepoints = timePointModel.getAllowedValues().get();

        // Checks run in a fixed order: empty, project start, project finish, time points, then
        // free date. For example, if the value equals both the project start and a time point's
        // date, the project start entry is selected.
        if (model.getData() == null){
            dateTypeCombo.select(null);
        } else if (projectStart!=null && model.getData().getDate().equals(projectStart.getDate())){
            dateTypeCombo.select(projectStart);
        } else if (projectFinnish!=null && model.getData().getDate().equals(projectFinnish.getDate())){
            dateTypeCombo.select(projectFinnish);
        } else if (timepoints != null)
        {
            for (final Object element : timepoints)
            {
                final JSTimePoint timePoint = (JSTimePoint) element;
                final JSDateOnly time = timePoint.getTime();
                if (time != null && time.equals(model.getData()))
                {
                    dateTypeCombo.select(TYPE_TIME_POINT);
                    timePointModel.setData(timePoint);
                    // Returning here skips the fallback below, which would otherwise switch the
                    // combo back to the free date type.
                    return;
                }
            }
            // No time point matched, so the value is shown as a free date in the calendar.
            dateTypeCombo.select(TYPE_DATE);
            dateEditor.getModel().setData(model.getData());
        }
        else
        {
            dateTypeCombo.select(TYPE_DATE);
            dateEditor.getModel().setData(model.getData());
        }
    }
    

    /**
     * Handle type change.
     * 
     * @param data
     *            the data
     */
    private void handleTypeChange(Object data)
    {
        // A String means a type entry was chosen; anything else is a concrete date or null.
        if (data instanceof String)
        {
            // Only switches the visible sub-editor; the model keeps its value until the sub-editor
            // changes.
            showSubeditor((String)data);
        }
        else
        {
            changesByMe = true;
            try
            {
                // For the "not selected" entry the data is null, so this clears the model.
                model.setData((JSDateOnly) data);
            }
            catch (Exception e)
            {
                return;
            }
            finally
            {
                changesByMe = false;
            }
        }
    }

    /**
     * Show subeditor.
     * 
     * @param type
     *            the type
     */
    private void showSubeditor(String type)
    {
        // Renders into a fresh builder and replaces the div's inner HTML, so an unknown type
        // leaves the div empty.
        IHTMLBuilder builder = new HTMLBuilder();
        if (TYPE_DATE.equals(type))
        {
            dateEditor.render(builder);
        }
        if (TYPE_TIME_POINT.equals(type))
        {
            timePointSelector.render(builder);
        }
        Element subcontainer = Document.get().getElementById(subcontainerId);
        // Null when render has not placed the div in the document yet, and then nothing is shown.
        if (subcontainer != null)
        {
            subcontainer.setInnerHTML(builder.toString());
        }
    }

    @Override
    public JSEditorModel<JSDateOnly> createModel(JSDateOnly data, String fieldLabel, IAllowedValues allowedValues,
            boolean readOnly, boolean canAdd, boolean canRemove, boolean required)
    {
        // Replaces any model created earlier; the sub-editor listeners always write to the current
        // one.
        model=new JSEditorModel<JSDateOnly>(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
        model.addListener(new JSEditorModel.DefaultListener(){
            @Override
            public void dataChanged()
            {
                // Writes made by this editor itself are skipped, so they do not reset the combo
                // they came from.
                if (!changesByMe){
                    processDataChanged();
                }
            }
        });
        return model;
    }

}
