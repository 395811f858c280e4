package com.cydevia.alm.tracker.internal.planning;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings({"unchecked","rawtypes"})
public class WorkingTimeUtils {
    private static WorkingTimeUtils instance = new WorkingTimeUtils();

    public static WorkingTimeUtils getInstance() {
        return instance;
    }
    
    /**
     * Go through slots within interval you're providing as a time window and check if
     * theirs duration sum is enough (or more) to fit work of some <code>size</code>.
     * 
     * @param start - slot start time
     * @param finish - slot finish time
     * @param size - work size in milliseconds
     * @param wtd - working time definition
     * @return time of work end if the <code>size</code> duration fits, or a
     * negative value which represent part of work remaining outside if it's not. You can use
     * Math.abs(value) to retrieve this remaining value. 
     */
    public long checkWork(long start, long finish, long size, IWorkingTimeDefinition wtd) {
        // Work never starts inside a vacancy, so the start moves to the beginning of the next
        // working period.
        if(wtd.inVacancy(start)) {
            start = shiftToPeriodEnd(start, wtd);
        }
        if(size == 0) {
            return start;
        }
        while(size > 0 && start < finish) {
            // finish + 1 is capped so that a finish of Long.MAX_VALUE does not overflow.
            long finishPlus = finish < Long.MAX_VALUE ? finish + 1 : Long.MAX_VALUE;
            // Ends the current working stretch at the next vacancy or just past finish, whichever
            // comes first.
            long vacancyStart = Math.min(shiftToBoundary(start, wtd, false), finishPlus);
            size -= vacancyStart - start;
            if(size <= 0) {
                // size is now zero or negative, so this steps back to the exact instant the work
                // ends. Example: start 0, vacancy at 10, size 6 gives size -4 and finish 6.
                finish = vacancyStart + size;
                continue;
            }
            if(vacancyStart == finish) {
                start = finish;
                continue;
            }
            start = shiftToBoundary(vacancyStart, wtd, false);
        }
        // A negative result is the work that did not fit. Example: 8 units of work in a window
        // with 5 working units returns -3.
        return size > 0 ? -size : finish;
    }

    /**
     * @param time - time to shift
     * @param wtd - working time definition
     * @return start of the vacancy or working period containing the time
     */
    public long shiftToPeriodStart(long time, IWorkingTimeDefinition wtd) {
        if(wtd.inVacancy(time)) {
            long vacancyStart = time;
            do {
                // Each step moves one unit before a boundary until the period kind changes; adding
                // 1 back gives the first instant of the period that contains time.
                vacancyStart = wtd.shiftToBoundary(vacancyStart, true) - 1;
            } while(wtd.inVacancy(vacancyStart));
            return vacancyStart + 1;
        }
        long nonvacancyStart = time;
        do {
            nonvacancyStart = wtd.shiftToBoundary(nonvacancyStart, true) - 1;
        } while(!wtd.inVacancy(nonvacancyStart));
        return nonvacancyStart + 1;
    }

    /**
     * @param time - time to shift
     * @param wtd - working time definition
     * @return end of the vacancy or working period containing the time
     */
    public long shiftToPeriodEnd(long time, IWorkingTimeDefinition wtd) {
        if(wtd.inVacancy(time)) {
            long vacancyEnd = time;
            do {
                vacancyEnd = wtd.shiftToBoundary(vacancyEnd, false);
            } while(wtd.inVacancy(vacancyEnd));
            return vacancyEnd;
        }
        long nonvacancyEnd = time;
        do {
            nonvacancyEnd = wtd.shiftToBoundary(nonvacancyEnd, false);
        } while(!wtd.inVacancy(nonvacancyEnd));
        return nonvacancyEnd;
    }

    public long shiftToBoundary(long time, IWorkingTimeDefinition wtd, boolean toPast) {
        if(toPast) {
            long periodStart = shiftToPeriodStart(time, wtd);
            // If time is already at a period start, this goes to the start of the previous period
            // so the result is strictly in the past.
            if(time == periodStart) {
                return shiftToPeriodStart(time - 1, wtd);
            }
            return periodStart;
        }
        return shiftToPeriodEnd(time, wtd);
    }

    public long calculateFinish(long start, long size, IWorkingTimeDefinition wtd) {
        // Zero or negative size finishes at start without any shifting.
        if(size <= 0) return start;
        if(wtd.inVacancy(start)) {
            start = shiftToPeriodEnd(start, wtd);
        }
        long vacancyStart = 0;
        // Each pass uses up one working period and then skips the vacancy that follows it.
        while(size > 0) {
            vacancyStart = shiftToPeriodEnd(start, wtd);
            size -= vacancyStart - start;
            start = shiftToPeriodEnd(vacancyStart, wtd);
        }
        // size is now at most zero, so this steps back into the last working period to the exact
        // end.
        return vacancyStart + size;
    }

    public long calculateStart(long finish, long size, IWorkingTimeDefinition wtd) {
        // Mirror of calculateFinish, walking backward from finish through working periods.
        if(size <= 0) return finish;
        if(wtd.inVacancy(finish)) {
            finish = shiftToPeriodStart(finish, wtd);
        }
        long nonvacancyStart = 0;
        while(size > 0) {
            nonvacancyStart = shiftToPeriodStart(finish - 1, wtd);
            size -= finish - nonvacancyStart;
            finish = shiftToPeriodStart(nonvacancyStart - 1, wtd);
        }
        return nonvacancyStart - size;
    }

    public IntervalCollection.Slot[] findSlots(long start, long size, IntervalCollection icol, boolean splitable, IWorkingTimeDefinition wtd) {
        List<IntervalCollection.Slot> slots = new LinkedList<IntervalCollection.Slot>();
        if(splitable) {
            for(Iterator iter = icol.getSlots(start); iter.hasNext();) {
                IntervalCollection.Slot slot = (IntervalCollection.Slot) iter.next();
                long finish = checkWork(slot.start, slot.finish, size, wtd);
                // A non-negative result means the remaining work fits and this slot ends the
                // search. A result of 0 is treated as a miss.
                if(finish > 0) { // take all next and break
                    slots.add(createSlot(slot.start, finish, wtd));
                    break;
                }
                long remainingSize = -finish;
                // If nothing fit at all, the slot is skipped without being recorded.
                if(size != remainingSize) { // size eats the slot entirely
                    slots.add(createSlot(slot.start, slot.finish, wtd));
                    size = remainingSize;
                }
            }
        } else {
            // Non-splittable work must fit whole inside a single slot, so partial slots are never
            // taken.
            for(Iterator iter = icol.getSlots(start); iter.hasNext();) {
                IntervalCollection.Slot slot = (IntervalCollection.Slot) iter.next();
                long finish = checkWork(slot.start, slot.finish, size, wtd);
                if(finish > 0) { // take and break
                    slots.add(createSlot(slot.start, finish, wtd));
                    break;
                }
            }
        }
        return (IntervalCollection.Slot[]) slots.toArray(new IntervalCollection.Slot[slots.size()]);
    }

    // Moves slot edges that fall inside a vacancy to the nearest working time: the start moves
    // forward and the finish moves back.
    private IntervalCollection.Slot createSlot(long start, long finish, IWorkingTimeDefinition wtd) {
        if(wtd.inVacancy(start)) {
            start = shiftToPeriodEnd(start, wtd);
        }
        if(wtd.inVacancy(finish)) {
            finish = shiftToPeriodStart(finish, wtd);
        }
        return new IntervalCollection.Slot(start, finish);
    }
}
