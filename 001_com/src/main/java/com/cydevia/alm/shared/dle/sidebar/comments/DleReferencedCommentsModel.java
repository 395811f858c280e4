/*
 * Keeps two flat lists of the same comments for the sidebar grid, with each thread flattened by
 * addRecursivelyToAndSetLastKnownIndex. The first holds verdict roots, newest first, followed by
 * referenced roots in id order; the second holds all of these roots sorted newest first.
 * initialize fills both lists, and getUiProxy builds the grid lazily from whichever list
 * sortedByTime selects. Insert and remove commands change both lists together but touch only the
 * grid row of the visible list. The code relies on the two lists keeping the same length and on
 * each thread occupying a contiguous run that ends at its last deep child.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEvent;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEventHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleReferencedCommentsModel implements HasUiProxy {
    public static final String GRID_DEBUG_ID = "cydevia-DLE-comment-sidebar-referenced-grid-debug-id";

    /**
     * Orders threads newest first by the date of their newest child: o2 is compared with o1 to
     * reverse the natural order, so a thread last touched at 20 sorts before one at 10. The
     * identity check returns 0 without reading any date.
     */
    static final Comparator<? super DleCommentModel> TIME_COMPARATOR = new Comparator<DleCommentModel>() {
        @Override
        public int compare(DleCommentModel o1, DleCommentModel o2) {
            if (o1 == o2) {
                return 0;
            }
            return o2.getNewestChildDate().compareTo(o1.getNewestChildDate());
        }
    };

    /**
     * Supplies rootComments, referencedCommentsIds and the view that receives grid events.
     */
    private DleCommentsModel commentsModel;
    /**
     * Structural order: verdict threads, then referenced threads; flattenedCommentsByTime holds
     * the same entries with all threads newest first.
     */
    private StrictListImpl<DleCommentModel> flattenedComments = new StrictListImpl<DleCommentModel>();
    private StrictListImpl<DleCommentModel> flattenedCommentsByTime = new StrictListImpl<DleCommentModel>();
    /**
     * Decides which of the two lists the grid rows mirror; every row index is resolved through it.
     */
    private boolean sortedByTime;

    /**
     * Transient, so left out of serialized state; only getUiProxy sets these.
     */
    private transient UiContext context;
    private transient SharedGrid grid;

    public DleReferencedCommentsModel(@NotNull DleCommentsModel commentsModel) {
        this.commentsModel = commentsModel;
    }

    @SuppressWarnings("unused")
    private DleReferencedCommentsModel() { // serialization
    }

    /**
     * Sorts the verdict roots before flattening them, while referenced roots keep the order of
     * referencedCommentsIds. The combined list is sorted newest first by
     * addToFlattenedCommentsByTime through asList() before it is flattened into the time list and
     * returned to the caller.
     */
    @NotNull
    StrictListImpl<DleCommentModel> initialize() {
        StrictListImpl<DleCommentModel> verdictRootComments = getRootVerdictComments();
        sortByTime(verdictRootComments);
        addToFlattenedComments(verdictRootComments);

        StrictListImpl<DleCommentModel> referencedRootComments = getRootReferencedComments();
        addToFlattenedComments(referencedRootComments);

        StrictListImpl<DleCommentModel> comments = new StrictListImpl<DleCommentModel>();
        comments.addAll(verdictRootComments);
        comments.addAll(referencedRootComments);
        addToFlattenedCommentsByTime(comments);
        return comments;
    }

    @NotNull
    private StrictListImpl<DleCommentModel> getRootVerdictComments() {
        StrictListImpl<DleCommentModel> verdictRootComments = new StrictListImpl<DleCommentModel>();
        for (DleCommentModel comment : commentsModel.rootComments.values()) {
            if (comment.isVerdictComment()) {
                verdictRootComments.add(comment);
            }
        }
        return verdictRootComments;
    }

    @NotNull
    private StrictListImpl<DleCommentModel> getRootReferencedComments() {
        StrictListImpl<DleCommentModel> referencedRootComments = new StrictListImpl<DleCommentModel>();
        // Walks the referenced ids in order and removes, through the iterator, any id with no
        // matching root, so referencedCommentsIds is pruned as a side effect.
        Iterator<String> iterator = commentsModel.referencedCommentsIds.iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            DleCommentModel comment = commentsModel.rootComments.get(id);
            if (comment != null) {
                referencedRootComments.add(comment);
            } else {
                iterator.remove();
            }
        }
        return referencedRootComments;
    }

    private void addToFlattenedComments(@NotNull StrictListImpl<DleCommentModel> comments) {
        for (DleCommentModel comment : comments) {
            comment.addRecursivelyToAndSetLastKnownIndex(flattenedComments, false);
        }
    }

    /**
     * Sorts the given roots in place newest first, then appends each whole thread to the
     * time-ordered list.
     */
    private void addToFlattenedCommentsByTime(@NotNull StrictListImpl<DleCommentModel> referencedRootComments) {
        sortByTime(referencedRootComments);
        for (DleCommentModel comment : referencedRootComments) {
            comment.addRecursivelyToAndSetLastKnownIndex(flattenedCommentsByTime, true);
        }
    }

    private void sortByTime(@NotNull StrictListImpl<DleCommentModel> comments) {
        Collections.sort(comments.asList(), TIME_COMPARATOR);
    }

    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Builds the grid only once and keeps context for later row widgets. The row count taken
        // from flattenedComments fits either order because both lists hold the same entries.
        if (grid == null) {
            this.context = context;
            grid = context.create().composite().grid().resize(flattenedComments.size(), 1).setStylePrimaryName("cydevia-dle-SidebarComments-Grid").ensureDebugId(GRID_DEBUG_ID);
            addHandlers();
            setWidgets(sortedByTime ? flattenedCommentsByTime : flattenedComments);
        }
        return grid;
    }

    /**
     * Overwrites cells 0 to size-1 without resizing, so the grid must already have that many rows.
     */
    private void setWidgets(@NotNull StrictListImpl<DleCommentModel> comments) {
        for (int i = 0; i < comments.size(); i++) {
            grid.getCell(i, 0).setWidget(comments.get(i).getUiProxy(context));
        }
    }

    /**
     * Both handlers map the row under the pointer to its comment and pass it to the view.
     */
    private void addHandlers() {
        this.grid.addCellClickHandler(new SharedGridCellEventHandler() {
            @Override
            public void handle(@NotNull SharedGridCellEvent event) {
                commentsModel.getView().handleClickOnGrid(getCommentForEvent(event));
            }
        }).addCellMouseOverHandler(new SharedGridCellEventHandler() {
            @Override
            public void handle(@NotNull SharedGridCellEvent event) {
                commentsModel.getView().handleMouseOverOnGrid(getCommentForEvent(event));
            }
        });
    }

    @NotNull
    private DleCommentModel getCommentForEvent(@NotNull SharedGridCellEvent event) {
        // A row index equals a position in the visible list, because insert and remove keep rows
        // and list in step.
        int rowIndex = event.getCell().getRowIndex();
        return sortedByTime ? flattenedCommentsByTime.get(rowIndex) : flattenedComments.get(rowIndex);
    }

    /**
     * Repaints every row from the other list; no resize is needed since both lists are equally
     * long. The grid must already exist.
     */
    void toggleSort() {
        sortedByTime = !sortedByTime;
        setWidgets(sortedByTime ? flattenedCommentsByTime : flattenedComments);
    }

    /**
     * The row is inserted only at the position in the visible order; the other order shows the
     * comment after the next toggle.
     */
    private void insert(int index, int indexByTime, @NotNull DleCommentModel comment) {
        flattenedComments.add(index, comment);
        flattenedCommentsByTime.add(indexByTime, comment);
        insertRow(sortedByTime ? indexByTime : index, comment);
    }

    private void insertRow(int rowIndex, @NotNull DleCommentModel comment) {
        grid.insertRow(rowIndex);
        grid.getCell(rowIndex, 0).setWidget(comment.getUiProxy(context));
    }

    private void remove(int index, int indexByTime) {
        flattenedComments.remove(index);
        flattenedCommentsByTime.remove(indexByTime);
        grid.removeRow(sortedByTime ? indexByTime : index);
    }

    @NotNull
    CommonUndoableCommand insertNewRootComment(@NotNull DleCommentModel comment, @Nullable DleCommentModel previousComment) {
        int index = 0;
        if (previousComment != null) {
            DleCommentModel lastDeepChild = previousComment.getLastDeepChild();
            index = flattenedComments.indexOfInstance(lastDeepChild, lastDeepChild.lastKnownIndex) + 1;
        }
        comment.lastKnownIndex = index;
        return new InsertCommand(index, 0, comment);
    }

    @NotNull
    CommonUndoableCommand insertReply(@NotNull DleCommentModel newComment) {
        // Puts the reply after the parent's last deep child. It is looked up separately in each
        // list, with that list's cached position, because the positions differ between orders.
        DleCommentModel parentComment = ObjectUtils.notNull(newComment.getParent());
        DleCommentModel lastDeepChild = parentComment.getLastDeepChild();

        int index = flattenedComments.indexOfInstance(lastDeepChild, lastDeepChild.lastKnownIndex) + 1;
        int indexByTime = flattenedCommentsByTime.indexOfInstance(lastDeepChild, lastDeepChild.lastKnownIndexByTime) + 1;

        return new InsertCommand(index, indexByTime, newComment);
    }

    @NotNull
    CommonUndoableCommand remove(@NotNull DleCommentModel comment) {
        StrictListImpl<DleCommentModel> comments = new StrictListImpl<DleCommentModel>();
        comment.addRecursivelyTo(comments);

        int index = flattenedComments.indexOfInstance(comment, comment.lastKnownIndex);
        int indexByTime = flattenedCommentsByTime.indexOfInstance(comment, comment.lastKnownIndexByTime);
        return new RemoveCommand(index, indexByTime, comments.toImmutable());
    }

    /**
     * Applies itself in the constructor, so creating the command performs the insert. Undo removes
     * the one entry at the same indices, which holds only while the lists are in the state execute
     * left them.
     */
    private final class InsertCommand implements CommonUndoableCommand {
        private final int index;
        private final int indexByTime;
        private final DleCommentModel comment;

        private InsertCommand(int index, int indexByTime, @NotNull DleCommentModel comment) {
            this.index = index;
            this.indexByTime = indexByTime;
            this.comment = comment;
            execute();
        }

        private void execute() {
            insert(index, indexByTime, comment);
        }

        @Override
        public void undo(@NotNull CommonEventContextWithParts context) {
            remove(index, indexByTime);
        }

        @Override
        public void redo(@NotNull CommonEventContextWithParts eventContext) {
            execute();
        }

    }

    private final class RemoveCommand implements CommonUndoableCommand {
        private final int index;
        private final int indexByTime;
        private final ImmutableStrictList<DleCommentModel> comments;

        private RemoveCommand(int index, int indexByTime, @NotNull ImmutableStrictList<DleCommentModel> comments) {
            this.index = index;
            this.indexByTime = indexByTime;
            this.comments = comments;
            execute();
        }

        /**
         * Removes at the same indices once per collected comment, since each removal shifts the
         * next thread member into place. For example, a root at 4 with two replies needs three
         * removals at 4 to clear positions 4 to 6.
         */
        private void execute() {
            for (int i = 0; i < comments.size(); i++) {
                remove(index, indexByTime);
            }
        }

        @Override
        public void undo(@NotNull CommonEventContextWithParts context) {
            int index = this.index;
            int indexByTime = this.indexByTime;
            for (DleCommentModel comment : comments) {
                insert(index, indexByTime, comment);
                index++;
                indexByTime++;
            }
        }

        @Override
        public void redo(@NotNull CommonEventContextWithParts eventContext) {
            execute();
        }

    }

    @NotNull
    public List<DleCommentModel> getVerdictComments() {
        List<DleCommentModel> comments = new ArrayList<DleCommentModel>();
        for (DleCommentModel comment : flattenedCommentsByTime) {
            if (comment.isVerdictComment()) {
                comments.add(comment);
            }
        }
        return comments;
    }

}
