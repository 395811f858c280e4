/*
 * Editor grid for a week of regular working hours. Each of the seven rows has a day name, start
 * and end time boxes and an icon that sets both times to zero; in user mode a leading check box
 * decides whether the row overrides the base calendar. setRegularDays fills the rows from elements
 * with weekday 1 to 7 and keeps a copy of the first list it receives, which revertValues reloads,
 * while getRegularWorkDays reads the rows back into new elements. Each keypress, check-box change
 * or icon click calls fireValueChanged, which notifies the registered listeners.
 */
package com.cydevia.portal.js.calendar.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.calendar.CalendarUtils;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSCalendarElement;
import com.cydevia.alm.tracker.web.internal.shared.calendar.JSWorkingCalendar;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IEditorWidget;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CalendarWorkDaysComposite  extends HTMLJsContainerWidget implements IEditorWidget{
	private static CssBundle CSSB;
	
	/**
	 * The bundle is created and its CSS injected on the first call only; later calls and all
	 * instances share it.
	 */
	public static final CSS css() {
		if (CSSB == null) {
			CSSB = (CssBundle) GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}

		return CSSB.css();
	}

    public static final int TEXTBOX_WIDTH = 70;
    /**
     * Copy of the days passed to the first setRegularDays call; later calls do not replace it.
     */
    private List<JSCalendarElement> originalDays;
    private HTMLComposite composite;
    /**
     * Created only in user mode and null otherwise, so each access is guarded by isUserComposite.
     */
    private JSCheckBox[] baseCheckBoxes;
    private JTextBox[] startTextBoxes;
    private JTextBox[] endTextBoxes;
    private JIconAction[] workingIcons;
    private List<IListener> listeners = new ArrayList<IListener>();
    private boolean isUserComposite;
    /**
     * Latest base calendar; an unticked user row shows this calendar's hours for its day.
     */
    private JSWorkingCalendar baseCalendar;

    public CalendarWorkDaysComposite(boolean isUserComposite) {
    	this.isUserComposite = isUserComposite;
    	if(isUserComposite){
            baseCheckBoxes = new JSCheckBox[7];
    	}
        startTextBoxes = new JTextBox[7];
        endTextBoxes = new JTextBox[7];
        workingIcons = new JIconAction[7];

        composite = new HTMLComposite();
        
        // User mode adds a check-box column, giving five columns instead of four, and an extra
        // blank header cell keeps the header row aligned.
        if(isUserComposite){
        	composite.setLayout(new GridLayout(5, "5", null, "margin: 0px; border-spacing: 6px 2px;"));
            composite.addChild(new HTMLTextWidget(""), null);
        }else{
        	composite.setLayout(new GridLayout(4, "5", null, "margin: 0px; border-spacing: 6px 2px;"));
        }
        // Header cells sit above the day name, start time, end time and icon columns, in that
        // order.
        composite.addChild(new HTMLTextWidget(""), null);
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.workItems.startTime")), null);
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.workItems.endTime")), null);
        composite.addChild(new HTMLTextWidget(""), null);

        for(int i = 0; i < 7; i++) {
        	// Final copy of i so each anonymous handler captures its own row index.
        	final int j = i;
        	// Children are added row by row in column order, so check box, day name, start, end
        	// and icon must be added in this sequence.
        	if(isUserComposite){
                baseCheckBoxes[j] = new JSCheckBox("", false, false);
                composite.addChild(baseCheckBoxes[i], null);
                
        		baseCheckBoxes[j].setValueChangedCallback(new IJSCallback() {
        			@Override
        			public void callBack() {
        				boolean checked = baseCheckBoxes[j].isChecked();
        				startTextBoxes[j].setEnabled(checked);
        				endTextBoxes[j].setEnabled(checked);
        				// Row j is 0-based while stored weekdays run 1 to 7, hence j+1; with no
        				// base calendar or no matching day the row shows zero times.
        				if (!checked) { // if deselected -> load base calendar value
        					JSCalendarElement day = null; 
							if (baseCalendar != null) {
								day = CalendarUtilsJS.findRegularWorkDay(baseCalendar.getCalendarElements(), j+1);
							}
        					loadDayToFields(j, day);
        				}
        				fireValueChanged();
        			}
        		});
        	}
            composite.addChild(new HTMLTextWidget(CalendarUtils.DAY_NAMES[i]), null);

            // One handler serves both boxes of the row and fires on every keypress, so listeners
            // hear of each typed key.
            IJSEventHandler handler = new IJSEventHandler() {
            	@Override
				public void handleEvent(Event event, Node target) {
					fireValueChanged();
				}
			};

            startTextBoxes[i] = new JTextBox("", "", false, false, css().TextCss());
            startTextBoxes[i].setHandler("keypress", handler, true);
            startTextBoxes[i].setWidth(TEXTBOX_WIDTH);
            composite.addChild(startTextBoxes[i], null);

            endTextBoxes[i] = new JTextBox("", "", false, false, css().TextCss());
            endTextBoxes[i].setHandler("keypress", handler, true);
            endTextBoxes[i].setWidth(TEXTBOX_WIDTH);
            composite.addChild(endTextBoxes[i], null);

            // In user mode the time boxes start disabled; the check-box callback enables them only
            // while the row is ticked.
            if(isUserComposite){
                startTextBoxes[i].setEnabled(false);
                endTextBoxes[i].setEnabled(false);
            }

            workingIcons[i] = new JIconAction("/cydevia/ria/images/actions/revert.gif",
            	new IJSEventHandler() {
				
					@Override
					public void handleEvent(Event event, Node target) {
                        // Ticking the user row makes the zeroed times count as this user's own
                        // entry, since only ticked rows are read back.
                        if(isUserComposite){
                    		baseCheckBoxes[j].setChecked(true);
                        }
                        startTextBoxes[j].setValue(CalendarUtils.formatTime(0));
                        endTextBoxes[j].setValue(CalendarUtils.formatTime(0));
                        fireValueChanged();
					}
				}, null, Localization.getString("administration.workItems.notWorkingDay"), false);
            composite.addChild(workingIcons[i], null);
        }

        registerChild(composite);
    }

    /**
     * Row i is filled from the regular element with weekday i + 1, or with zeros if there is none.
     * In user mode a row is ticked only when such an element exists and is not marked base, so
     * days inherited from the base calendar show unticked.
     */
    public void setRegularDays(List<JSCalendarElement> days, JSWorkingCalendar baseCalendar) {
    	this.baseCalendar = baseCalendar;
        // The elements are copied so later edits to the caller's list do not change the values
        // that revertValues restores.
        if (originalDays == null) {
            originalDays = new ArrayList<JSCalendarElement>();
            for (JSCalendarElement element : days) {
                JSCalendarElement newElement = new JSCalendarElement();
                element.copyValuesTo(newElement);
                originalDays.add(newElement);
            }
        }
        for(int i = 0; i < 7; i++) {
        	JSCalendarElement day = CalendarUtilsJS.findRegularWorkDay(days, i + 1);
        	if(isUserComposite){
        		baseCheckBoxes[i].setChecked(day == null ? false : !day.isBase());
        	}
            loadDayToFields(i, day);
        }
    }

    // pos - position in week, based from 0
    private void loadDayToFields(int pos, JSCalendarElement day) {
        if (pos >= 7 || pos < 0) {
            throw new IllegalArgumentException("Invalid argument for day position:" + pos);
        }
        if (day != null) {
            startTextBoxes[pos].setValue(CalendarUtils.formatTime(day.getTimeFrom()));
            endTextBoxes[pos].setValue(CalendarUtils.formatTime(day.getTimeTo()));
        } else {
            startTextBoxes[pos].setValue(CalendarUtils.formatTime(0));
            endTextBoxes[pos].setValue(CalendarUtils.formatTime(0));
        }

    }

    /**
     * Returns a localized message for the first row whose times fail to parse, are negative, end
     * before they start or go past 24:00; null means all seven rows are valid. For example, 17:00
     * to 09:00 fails, while 00:00 to 24:00 passes because end equals MAX_TIME_VALUE. Unticked user
     * rows are checked too.
     */
    public String validateForSave() {
        for(int i = 0; i < 7; i++) {
            try { 
                int start = CalendarUtilsJS.parseTime(startTextBoxes[i].getValue());
                int end = CalendarUtilsJS.parseTime(endTextBoxes[i].getValue());
                if (start < 0 || start > end || end > CalendarUtilsJS.MAX_TIME_VALUE) {
                	return Localization.getString("administration.workItems.invalidValuesInTimeTextFields");
                }                    
            } catch (Exception e) {
                return Localization.getString("administration.workItems.invalidValuesInTimeTextFields");
            }
        }
        return null;
    }

    /**
     * Builds fresh elements from the rows; rows with bad times are logged and skipped rather than
     * failing the call. In user mode only ticked rows are returned and they are marked non-base;
     * in base mode every valid row is returned marked base.
     */
    public List<JSCalendarElement> getRegularWorkDays() {
        List<JSCalendarElement> result = new ArrayList<JSCalendarElement>();
        for(int i = 0; i < 7; i++) {
            int start;
            int end;
            try { 
                start = CalendarUtilsJS.parseTime(startTextBoxes[i].getValue());
                end = CalendarUtilsJS.parseTime(endTextBoxes[i].getValue());
                if (start < 0 || start > end || end > CalendarUtilsJS.MAX_TIME_VALUE) {
                    Logger.error("Invalid values in text fields.");
                    continue;
                }                    
            } catch (Exception e) {
                Logger.error("Invalid values in text fields.");
                continue;
            }
        	if(!isUserComposite || baseCheckBoxes[i].isChecked()){
                JSCalendarElement day = new JSCalendarElement();
                day.setWeekDay(i + 1);
                day.setTitle("");
                day.setTimeFrom(start);
                day.setTimeTo(end);
                day.setBase(!isUserComposite);
                // A zero start and zero end, such as the icon's 0:00 to 0:00, becomes day type 0;
                // any other range becomes type 1.
                if ((start == 0) && (end == 0)) {
                    day.setDayType(0);
                } else {
                    day.setDayType(1);
                }
                result.add(day);
        	}
        }
        return result;
    }

    @Override
	public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    public interface IListener {
        public void valueChanged();
    }
    
    public void addListener(IListener listener) {
        listeners.add(listener);
    }
    public void removeListener(IListener listener) {
        listeners.remove(listener);
    }
    
    public void fireValueChanged(){
    	for (IListener iListener : listeners) {
			iListener.valueChanged();
		}
    }
    
    /**
     * Both answers are fixed regardless of edits: the discard check gives false and the
     * unsaved-changes check gives true.
     */
    @Override
    public boolean checkDiscardChanges(){
        return false;
    }
    
    @Override
    public boolean areThereUnsavedChanges(){
        return true;
    }

    /**
     * Reloads the first recorded day list with the most recently given base calendar, which also
     * resets the user check boxes.
     */
    public void revertValues(){
    	setRegularDays(originalDays, baseCalendar);
    }
    
    public interface CSS extends CssResource {

		public String TextCss();

	}

    /**
     * The stylesheet is read from CalendarWorkDaysComposite.css beside this class; TextCss
     * supplies the class name for the time boxes.
     */
    protected interface CssBundle extends ClientBundle {
    	@ClientBundle.Source("CalendarWorkDaysComposite.css")
        public CSS css();
	}
}
