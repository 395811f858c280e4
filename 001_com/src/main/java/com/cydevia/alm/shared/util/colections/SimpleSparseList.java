/*
 * Stores a long, mostly null list compactly by keeping only runs of slots that hold elements. Each
 * run is an ArrayList sub-list whose first logical index sits at the same position in
 * startingIndexes, while size records the full logical length. A position covered by no run, or
 * lying past the end of the nearest run before it, reads as null. Reads and writes find the last
 * run that starts at or before an index, and inserts and removals then shift the start of every
 * later run by one. AddOrSetCommand handles add and set, and IndexOfOrRemoveCommand handles lookup
 * and removal by instance, searching outward from a position hint supplied by the caller.
 */
package com.cydevia.alm.shared.util.colections;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SimpleSparseList<E extends Object> implements SimpleList<E> {

    /**
     * Logical length including null gaps; it can be larger than the last stored position, for
     * example after extend or after adding nulls.
     */
    private int size;

    /**
     * Parallel to subLists, so entry i of each list describes the same run. Lookups scan from the
     * end and take the first start that is not above the index, which depends on these starts
     * being in ascending order.
     */
    private final ArrayList<Integer> startingIndexes = new ArrayList<Integer>();

    private final ArrayList<ArrayList<E>> subLists = new ArrayList<ArrayList<E>>();

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        if(size == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Carries one add or set request: add moves every later position up by one, while set only
     * replaces a value. A null value outside every run creates no storage.
     */
    private final class AddOrSetCommand {

        private final int index;
        private final E element;
        private final boolean add;

        public AddOrSetCommand(int index, @Nullable E element, boolean add) {
            this.index = index;
            this.element = element;
            this.add = add;
        }

        public void execute() {
            for(int i=startingIndexes.size()-1; i>=0; i--) {
                // search from the last list to the first list and insert into the first list that starts before this index
                int startingIndex = startingIndexes.get(i);
                if(startingIndex <= index) {
                    executeOnSubList(i, startingIndex);
                    return;
                }
            }
            // there are no subLists or the first subList must be changed to start before this index
            if(element == null) {
                // A null slot before the first run needs no storage, but an add still moves every
                // run right by one.
                increaseIndexesIfAdding(0);
            } else {
                // Passing -1 as the previous last index lets the new run start as low as 0; it
                // becomes run 0, ahead of any existing runs.
                insertNewSubList(0, -1);
            }
        }

        private void increaseIndexesIfAdding(int fromIndex) {
            if(add) {
                shiftIndexesFromBy(fromIndex, 1);
            }
        }

        private void executeOnSubList(int subListIndex, int startingIndex) {
            ArrayList<E> subList = subLists.get(subListIndex);
            // subIndex is the offset from the start of the run; an offset at or beyond the run's
            // size falls in the gap after the run.
            int subIndex = index - startingIndex;
            if(subIndex < subList.size()) {
                executeInsideSubList(subListIndex, subList, subIndex);
            } else {
                // insert after end
                if(element == null) {
                    // just increase indexes if they exist
                    increaseIndexesIfAdding(subListIndex+1);
                } else {
                    // there's a non-null element
                    int distance = subIndex - subList.size();
                    // A gap of fewer than 20 slots is filled with nulls inside the existing run,
                    // while a wider gap gets a separate run. For example, a run starting at 5 with
                    // 3 elements covers 5 to 7. Setting index 9 gives a distance of 1, so one null
                    // is padded and the element lands at 9. Setting index 40 gives a distance of
                    // 32, so a new run is started.
                    if(distance < 20) {
                        extendSubList(subListIndex, subList, subIndex);
                    } else {
                        // Passing the previous run's last logical index keeps the new run from
                        // overlapping it.
                        insertNewSubList(subListIndex+1, startingIndex + subList.size()-1);
                    }
                }
            }
        }

        private void extendSubList(int subListIndex, @NotNull ArrayList<E> subList, int subIndex) {
            for(int i=subList.size(); i<subIndex; i++) {
                subList.add(null);
            }
            subList.add(element);

            // The element was placed past the old end of this run, so only later runs need to move
            // right.
            if(add) {
                shiftIndexesFromBy(subListIndex+1, 1);
            }
        }

        private void executeInsideSubList(int subListIndex, @NotNull ArrayList<E> subList, int subIndex) {
            if(add) {
                subList.add(subIndex, element);
                // Only later runs shift; this run keeps its start because the insertion lies
                // inside it.
                shiftIndexesFromBy(subListIndex+1, 1);
            } else {
                subList.set(subIndex, element);
            }
        }

        private void insertNewSubList(int newSubListIndex, int previousSubListLastIndex) {
            // The new run starts at most 20 slots before index and never before the end of the
            // previous run, so there are at most 20 leading nulls. For example, if the previous
            // run ends at 7 and index is 40, then max(8, 20) = 20, and 20 nulls come before the
            // element.
            int newStartingIndex = Math.max(previousSubListLastIndex+1, index - 20);
            startingIndexes.add(newSubListIndex, newStartingIndex);

            // The new start is inserted first, so on an add the runs that must shift begin at
            // newSubListIndex+1.
            increaseIndexesIfAdding(newSubListIndex+1);

            ArrayList<E> subList = new ArrayList<E>();
            for(int i=newStartingIndex; i<index; i++) {
                subList.add(null);
            }
            subList.add(element);

            subLists.add(newSubListIndex, subList);
        }

    }


    @Override
    @Nullable
    public E get(int index) {
        if(index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index out of bounds: " + index + " size: " + size);
        }
        for(int i=startingIndexes.size()-1; i>=0; i--) {
            // search from the last list to the first list
            int startingIndex = startingIndexes.get(i);
            if(startingIndex <= index) {
                ArrayList<E> subList = subLists.get(i);
                int subIndex = index - startingIndex;
                // An offset past the end of the run is in a gap and reads as null.
                if(subIndex < subList.size()) {
                    return subList.get(subIndex);
                } else {
                    return null;
                }
            }
        }

        // Reached when the index lies before the first run or when there are no runs.
        return null;

    }

    @Override
    public void extend(int size) {
        // Only ever grows the logical length; no storage is allocated, so the new positions read
        // as null.
        if(size > this.size) {
            this.size = size;
        }
    }

    @Override
    public void add(@Nullable E element) {
        if(element != null) {
            // Appending at index size falls in the gap after the last run, so the command either
            // extends that run or starts a new one.
            new AddOrSetCommand(size, element, true).execute();
        }
        // otherwise increase size, nothing else to do
        size++;
    }

    @Override
    public void add(int index, @Nullable E element) {
        // An index equal to size is allowed and appends the element.
        if(index < 0 || index > size) {
            throw new IndexOutOfBoundsException("Index out of bounds: " + index + " size: " + size);
        }
        new AddOrSetCommand(index, element, true).execute();
        size++;
    }

    @Override
    public void set(int index, @Nullable E element) {
        if(index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index out of bounds: " + index + " size: " + size);
        }
        new AddOrSetCommand(index, element, false).execute();
    }

    /**
     * Finds an element by identity (==) rather than equals, starting near lastKnownIndex. When
     * remove is set, the first match found is also deleted. It returns the match's logical index,
     * or -1.
     */
    private final class IndexOfOrRemoveCommand {

        @NotNull
        private final E element;
        private final int lastKnownIndex;
        private final boolean remove;

        public IndexOfOrRemoveCommand(@NotNull E element, int lastKnownIndex, boolean remove) {
            this.element = element;
            this.lastKnownIndex = lastKnownIndex;
            this.remove = remove;
        }

        public int execute() {
            if(startingIndexes.isEmpty()) {
                return -1;
            }
            if(lastKnownIndex <= 0) {
                // last known unknown index; guessing from beginning
                return searchUp(0, 0);
            }

            for(int i=startingIndexes.size()-1; i>=0; i--) {
                // search from the last list to the first list
                int startingIndex = startingIndexes.get(i);
                if(startingIndex <= lastKnownIndex) {
                    ArrayList<E> subList = subLists.get(i);
                    int subIndex = lastKnownIndex - startingIndex;
                    // Fast path: the element is still exactly at the hinted position.
                    if(subIndex < subList.size() && subList.get(subIndex) == element) {
                        handleRemove(i, subList, subIndex);
                        return lastKnownIndex;
                    } else {
                        // The hint lies in this run or in the gap after it, so the search goes
                        // outward in both directions from there.
                        return searchBoth(i, subIndex);
                    }
                }
            }
            // subLists does not contain lastKnownIndex, so whatever exists must be located behind
            return searchUp(0, 0);
        }

        private int handleRemove(int index, @NotNull ArrayList<E> subList, int subIndex) {
            // Computed before the removal, so the returned index is the position the element
            // occupied.
            int result = startingIndexes.get(index) + subIndex;
            if(remove) {
                subList.remove(subIndex);

                // Later runs move left by one to close the hole, while this run closes its own
                // hole because ArrayList.remove shifts its tail.
                shiftIndexesFromBy(index + 1, -1);

                // Dropping an emptied run keeps the two parallel lists aligned and means no
                // zero-length run is ever searched.
                if(subList.isEmpty()) {
                    subLists.remove(index);
                    startingIndexes.remove(index);
                }

                size--;
            }

            return result;
        }

        /**
         * Alternates one upward check with one downward check, so a match close to the hint is
         * found before distant ones. The upward side starts at subIndex and moves into later runs.
         * The downward side starts at subIndex-1, limited to the run's last element, and moves
         * into earlier runs. For example, with the hint 5 slots into the gap after a 3-element
         * run, no upward check fits in that run and the downward side starts at offset min(4, 2) =
         * 2.
         */
        private int searchBoth(int index, int subIndex) {
            int downIndex = index;
            ArrayList<E> downSubList = subLists.get(downIndex);
            int downSubIndex = Math.min(subIndex-1, downSubList.size()-1);

            for(int i=index; i<subLists.size(); i++) {
                ArrayList<E> upSubList = subLists.get(i);

                int fromIndex = 0;
                if(i == index) {
                    // start in the middle
                    fromIndex = subIndex;
                }

                int upSize = upSubList.size();
                for(int j=fromIndex; j<upSize; j++) {
                    if(upSubList.get(j) == element) {
                        return handleRemove(i, upSubList, j);
                    }

                    // When the current lower run is used up, the downward side moves to the last
                    // element of the previous run; with no runs left below, the rest is a plain
                    // forward scan.
                    while(downSubIndex < 0) {
                        downIndex--;
                        if(downIndex < 0) {
                            // no more elements below
                            return searchUp(i, j+1);
                        }
                        // switch down list and continue
                        downSubList = subLists.get(downIndex);
                        downSubIndex = downSubList.size()-1;
                    }

                    if(downSubList.get(downSubIndex) == element) {
                        return handleRemove(downIndex, downSubList, downSubIndex);
                    }
                    downSubIndex--;
                }

            }

            // The upward side has run out, so the search finishes downward from where the downward
            // side stopped. That offset may be -1, which means the scan starts in the previous
            // run.
            return searchDown(downIndex, downSubIndex);
        }

        /**
         * Scans forward from the given run at offset subIndex, then through each later run from
         * its start.
         */
        private int searchUp(int index, int subIndex) {
            for(int i=index; i<subLists.size(); i++) {
                ArrayList<E> subList = subLists.get(i);

                int subSize = subList.size();

                int fromIndex = 0;
                if(i == index) {
                    // start in the middle
                    fromIndex = subIndex;
                }

                for(int j=fromIndex; j<subSize; j++) {
                    if(subList.get(j) == element) {
                        return handleRemove(i, subList, j);
                    }
                }
            }
            return -1;  // not found
        }

        /**
         * Scans backward from the given run at offset subIndex, then through each earlier run from
         * its end.
         */
        private int searchDown(int index, int subIndex) {
            for(int i=index; i>=0; i--) {
                ArrayList<E> subList = subLists.get(i);

                int fromIndex = subList.size() - 1;
                if(i == index) {
                    // start in the middle
                    fromIndex = subIndex;
                }

                for(int j=fromIndex; j>=0; j--) {
                    if(subList.get(j) == element) {
                        return handleRemove(i, subList, j);
                    }
                }
            }
            return -1;  // not found
        }

    }

    @Override
    public boolean remove(@NotNull E element, int lastKnownIndex) {
        int index = new IndexOfOrRemoveCommand(element, lastKnownIndex, true).execute();
        if(index >= 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int indexOfInstance(@NotNull E element, int lastKnownIndex) {
        return new IndexOfOrRemoveCommand(element, lastKnownIndex, false).execute();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void executeOnNotNull(@NotNull ElementOperation<E> operation) {
        // A nonzero size with no runs means every position is null, so there is nothing to visit.
        if(size == 0 || subLists.isEmpty()) {
            return;
        }

        if(subLists.size() != 1) {
            // The runs are snapshotted so the operation can add or remove runs without breaking
            // this loop. Each run's contents are copied only when its turn comes, so changes the
            // operation makes to later runs are still seen.
            for(Object subList : subLists.toArray()) {
                executeOnNotNullImpl((ArrayList<E>)subList, operation);
            }
        } else {
            executeOnNotNullImpl(subLists.get(0), operation);
        }
    }

    @SuppressWarnings("unchecked")
    private void executeOnNotNullImpl(@NotNull ArrayList<E> subList, @NotNull ElementOperation<E> operation) {
        if(subList.isEmpty()) {
            return;
        }

        if(subList.size() != 1) {
            // Copies the run before iterating so the operation may modify it; a run with one
            // element is read directly, without the copy.
            for(Object element : subList.toArray()) {
                if(element == null) {
                    continue;
                }
                operation.execute((E) element);
            }
        } else {
            E element = subList.get(0);
            if(element == null) {
                return;
            }
            operation.execute(element);
        }
    }

    /**
     * Moves the start of every run from fromIndex onward: +1 pushes later runs right after an
     * insert, and -1 pulls them left after a removal.
     */
    private void shiftIndexesFromBy(int fromIndex, int delta) {
        for(int i=fromIndex; i<startingIndexes.size(); i++) {
            startingIndexes.set(i, startingIndexes.get(i) + delta);
        }
    }

}
