/*
 * Tracks busy time as a start-ordered TreeSet of non-overlapping intervals and lists the free gaps
 * between them. addInterval absorbs every stored interval the new one overlaps into one merged
 * interval and returns the targets it overlapped; getSlots walks the same set to yield inclusive
 * free slots, ending with one open to Long.MAX_VALUE. Slot iterators read the live set, so adding
 * an interval during iteration can make them throw ConcurrentModificationException.
 */
package com.cydevia.alm.tracker.internal.planning;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Category;

public class IntervalCollection {

    /**
     * Either a plain interval carrying the caller's target, or a merged one with a null target
     * whose subintervals hold the plain intervals it absorbed.
     */
    private static class Interval implements Comparable {

        public long start;

        public long finish;

        private Collection subintervals = new ArrayList();

        /**
         * A null target from the caller looks like an empty merged interval: it takes up time but
         * never appears among the targets addInterval returns.
         */
        private Object target;

        public Interval(long start, long finish, Object target) {
            this.start = start;
            this.finish = finish;
            this.target = target;
        }

        public Object getTarget() {
            return target;
        }

        public Collection getSubintervals() {
            return subintervals;
        }

        /**
         * Start alone decides order and identity, so the TreeSet treats intervals with equal
         * starts as one element.
         */
        public int compareTo(Object obj) {
            Interval interval = (Interval) obj;
            if (start > interval.start) {
                return 1;
            }
            else {
                if (start == interval.start) {
                    return 0;
                }
                else {
                    return -1;
                }
            }
        }

        public boolean equals(Object obj) {
            if (obj instanceof Interval) {
                Interval interval = (Interval) obj;
                if (start == interval.start) {
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }

        public int hashCode() {
            return (int) start;
        }

        public String toString() {
            return new StringBuilder("[").append(start).append(",").append(finish).append("] [").append(
                            IntervalCollection.format(start)).append(" - ").append(
                            IntervalCollection.format(finish)).append("]").toString();
        }

    }

    private static Category log = Category.getInstance(IntervalCollection.class);

    private long colStart = 0;

    private SortedSet intervals = new TreeSet();

    public IntervalCollection(long start) {
        (IntervalCollection.this).colStart = start;
    }

    /**
     * Linear scan that returns the first overlapping interval found; addInterval calls it again
     * until none is left.
     */
    private Interval findOverlappingInterval(Interval interval) {
        for (Iterator iter = intervals.iterator(); iter.hasNext();) {
            Interval i = (Interval) iter.next();
            if (isOverlapping(interval, i)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Touching ends do not count: [0,10] and [10,20] give 10 < 10, false; [0,10] and [5,20] give 5
     * < 10, true.
     */
    private boolean isOverlapping(Interval i1, Interval i2) {
        // The later start must lie before the earlier finish.
        return (Math.max(i1.start, i2.start) < Math.min(i1.finish, i2.finish));
    }

    /**
     * A plain input goes in as one subinterval and a merged input's subintervals are copied flat,
     * so nesting stays one level deep.
     */
    private static Interval mergeIntervals(Interval i1, Interval i2) {
        Interval interval = new Interval(Math.min(i1.start, i2.start), Math.max(i1.finish, i2.finish), null);
        if (i1.getTarget() != null) {
            interval.getSubintervals().add(i1);
        }
        else {
            interval.getSubintervals().addAll(i1.getSubintervals());
        }
        if (i2.getTarget() != null) {
            interval.getSubintervals().add(i2);
        }
        else {
            interval.getSubintervals().addAll(i2.getSubintervals());
        }
        return interval;
    }

    /**
     * Finish is inclusive: start 11, finish 10 is empty and returns an empty list, while start 12
     * throws. Example: after [0,10] A and [5,20] B the set holds [0,20] with A and B; adding
     * [15,30] C returns [B], as A ends before C, and leaves [0,30].
     */
    public Collection addInterval(long start, long finish, Object target) {
        if (start > finish + 1) {
            throw new IllegalArgumentException(new StringBuilder("start > finish: ").append(start).append(" > ").append(
                            finish).toString());
        }
        else if (start == finish + 1) {
            return Collections.EMPTY_LIST;
        }
        Interval interval = new Interval(start, finish, target);
        Interval merged = interval;
        // Trying to find overlapping interval to merge the current interval with
        Interval overlapping = findOverlappingInterval(interval);
        // The guard skips building log strings when debug is off.
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder().append(interval).append(" overlapping ").append(overlapping).toString());
        }
        // For each overlapping interval found, collect the targets it shares
        // with the new interval.
        Collection overlappingTargets = null;
        while (overlapping != null) {
            if (overlappingTargets == null) {
                overlappingTargets = new LinkedList();
            }
            // A merged interval contributes only the subintervals overlapping the new one; a plain
            // interval contributes its own target.
            if (overlapping.getTarget() == null) {
                for (Iterator it = overlapping.getSubintervals().iterator(); it.hasNext();) {
                    Interval subinterval = (Interval) it.next();
                    if (isOverlapping(subinterval, interval)) {
                        overlappingTargets.add(subinterval.getTarget());
                    }
                }
            }
            else {
                overlappingTargets.add(overlapping.getTarget());
            }
            // Remove found interval from collection and merge it into the result;
            // the result is added to the collection once no overlap is left.
            // Removal relies on compareTo, meaning the interval with the same start is taken out.
            intervals.remove(overlapping);
            merged = mergeIntervals(overlapping, merged);
            // The search uses the new interval's own bounds, not the growing merged one, so only
            // intervals the new one overlaps are absorbed.
            overlapping = findOverlappingInterval(interval);
        }
        intervals.add(merged);
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder().append(intervals.size()).append(" intervals").toString());
        }
        // The shared empty list is immutable; a non-empty result is a fresh LinkedList that may
        // list one target more than once.
        return overlappingTargets == null ? Collections.EMPTY_LIST : overlappingTargets;
    }

    private static DateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private static String format(long date) {
        // Open-ended slots end at Long.MAX_VALUE, printed as "MAX" in log text.
        if (date == Long.MAX_VALUE) {
            return "MAX";
        }
        return TIME_FORMAT.format(new Date(date));
    }

    /**
     * Free gap with inclusive bounds, as built by the slot iterator.
     */
    public static class Slot {

        public long start;

        public long finish;

        public Slot(long start, long finish) {
            this.start = start;
            this.finish = finish;
        }

        public int hashCode() {
            return (int) (start * 2 + finish);
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof Slot)) {
                return false;
            }
            Slot other = (Slot) obj;
            if (start == other.start && finish == other.finish) {
                return true;
            }
            else {
                return false;
            }
        }

        public String toString() {
            return new StringBuilder("Slot[").append(start).append(" - ").append(finish).append("] [").append(
                            IntervalCollection.format(start)).append(" - ").append(
                            IntervalCollection.format(finish)).append("]").toString();
        }

    }

    /**
     * Example: with colStart 0 and intervals [10,20] and [30,40], getSlots(5) yields [5,9],
     * [21,29], [41,MAX]; getSlots(15) starts at [21,29].
     */
    public Iterator getSlots(long start) {
        return new SlotIterator(start);
    }

    private class SlotIterator implements Iterator {

        private Iterator iter;

        private Slot nextSlot;

        private long start;

        private boolean end = false;

        public SlotIterator(long start) {
            // The start is clamped to colStart and the first slot computed eagerly, so hasNext
            // only tests for null.
            this.start = Math.max(start, colStart);
            this.iter = IntervalCollection.this.intervals.iterator();
            this.nextSlot = findNextSlot();
        }

        private Slot findNextSlot() {
            if (end) {
                return null;
            }
            while (iter.hasNext()) {
                Interval interval = (Interval) iter.next();
                if (start > interval.finish) {
                    continue;
                }
                long thisStart = start;
                start = interval.finish + 1;
                // A gap exists only when the cursor lies before the interval; adjacent [10,20] and
                // [21,30] leave none.
                if (thisStart < interval.start) {
                    return new Slot(thisStart, interval.start - 1);
                }
            }
            // The trailing open slot is always produced once, so the first call never returns
            // null; the flag makes later calls return null.
            end = true;
            return new Slot(start, Long.MAX_VALUE);
        }

        public boolean hasNext() {
            return nextSlot != null ? true : false;
        }

        public Object next() {
            Slot slot = nextSlot;
            nextSlot = findNextSlot();
            return slot;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
