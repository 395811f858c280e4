/*
 * Lays out a time-based work report in a spreadsheet. createDocument starts the workbook and keeps
 * its Table, createTimeLine writes the timeline header rows and stores the timeline, and
 * addWorkInfo then writes one number cell per finest time unit. Calls must come in that order,
 * because createTimeLine uses the document and addWorkInfo reads the stored timeline.
 */
package com.cydevia.alm.tracker.internal.workreport.excel;

import com.cydevia.alm.tracker.calendar.IWorkingCalendar;
import com.cydevia.alm.tracker.internal.workreport.grouping.WorkInfo;
import com.cydevia.alm.tracker.internal.workreport.timeline.ITimeline;
import com.cydevia.platform.persistence.WrapperException;

import java.util.Calendar;
import java.util.SortedMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExcelWorkReportHelper {
    private String workSheetName;

    /**
     * Number of leading columns before the first timeline column; header rows are padded with
     * empty cells up to it.
     */
    private int timeStartColumn;

    private ITimeline timeline;

    private Document doc;

    private Element tableEl;

    public ExcelWorkReportHelper(String workSheetName, int timeStartColumn) {
        this.workSheetName = workSheetName;
        this.timeStartColumn = timeStartColumn;
    }

    /**
     * Checked exceptions from building the document are rethrown wrapped in WrapperException, and
     * the table and document are stored only on success.
     */
    public Document createDocument() {
        try {
            tableEl = ExcelHelper.createDocument(workSheetName);
            doc = tableEl.getOwnerDocument();
            return doc;
        } catch (Exception e) {
            throw new WrapperException(e);
        }
    }


    public Element getTable() {
        return tableEl;
    }


    /**
     * Level 0 of the timeline fills the given row, and each further level goes into a new row
     * inserted above the previous one, so higher levels end up on top. A unit of size 7 gets
     * MergeAcross 6 and spans seven columns, which keeps the header aligned with the per-unit
     * cells that addWorkInfo writes.
     */
    public void createTimeLine(Element row, ITimeline timeline) {
        this.timeline = timeline;
        ITimeline.TimeUnit[][] timeUnits = timeline.getTimelines();

        for (int i = 0; i < timeUnits.length; i++) {
            ITimeline.TimeUnit[] units = timeUnits[i];
            if (i > 0) {
                Element newRow = doc.createElement(ExcelHelper.EL_ROW);
                row.getParentNode().insertBefore(newRow, row);
                row = newRow;
            }
            // pad the row with empty cells up to the first time column
            ExcelHelper.fillCells(timeStartColumn, row);
            for (ITimeline.TimeUnit unit : units) {
                String label = unit.getLabel();
                int merge = unit.getSize() - 1;
                ExcelHelper.appendCell(row, null, ExcelHelper.STRING_TYPE, label, null, merge);
            }
        }
    }


    /**
     * For each unit of level 0, walks day by day from the unit start to its finish inclusive and
     * sums the times found for each day. For example, entries 2.0 and 1.5 within one week give the
     * text 3.5, while a sum of 0 leaves the cell without data.
     */
    public void addWorkInfo(Element row, WorkInfo workInfo, WorkReportCreator caller, IWorkingCalendar wc) {
        SortedMap times = workInfo.getSortedTimes();

        // Add work data
        for (ITimeline.TimeUnit unit : timeline.getTimelines()[0]) {
            double sum = 0; // sum values between unit start and finish.
            // Starts true only when a calendar is given and drops to false at the first working
            // day, so without a calendar no cell is grayed.
            boolean isNonworking = wc != null;
            long finish = unit.getFinish().getTime();
            Calendar day = caller.createCalendar(unit.getStart());
            while (day.getTimeInMillis() <= finish) {
                // An entry is found only when a map key equals the calendar's Date exactly, so the
                // keys must fall on the same day boundaries that caller.createCalendar produces.
                Double value = (Double) times.get(day.getTime());
                if (value != null) {
                    sum += value.doubleValue();
                }
                if (wc != null) {
                    if (wc.getWorkingDay(day.getTimeInMillis(), true).isWorking()) {
                        isNonworking = false;
                    }
                }
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            String value;
            if (sum != 0) {
                value = String.valueOf(sum);
            } else {
                value = null;
            }
            String styleId;
            if (isNonworking) {
                // unit contains no working day
                styleId = ExcelHelper.GRAY_NUMBER_STYLE_1;
            } else {
                styleId = ExcelHelper.NUMBER_STYLE_1;
            }
            ExcelHelper.appendCell(row, styleId, ExcelHelper.NUMBER_TYPE, value, null, 0);
        }
    }
}
