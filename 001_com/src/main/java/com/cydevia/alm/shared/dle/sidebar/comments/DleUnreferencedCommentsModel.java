/*
 * Shows root comment threads that are not in the referenced set. Those roots are sorted newest
 * first with the referenced model's comparator and flattened into one list whose positions match
 * the grid rows. getUiProxy lazily builds a vertical panel with a header (label and delete-all
 * button) above the grid. insert, remove and setWidgets each refresh the delete-all button, so its
 * enabled state follows the list. Reply, remove and bulk-remove commands apply themselves on
 * construction, and undo reverses their list and grid changes.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEvent;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEventHandler;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import java.util.Collections;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleUnreferencedCommentsModel implements HasUiProxy {
    public static final String GRID_DEBUG_ID = "cydevia-DLE-comment-sidebar-unreferenced-grid-debug-id";

    private DleCommentsModel commentsModel;
    /**
     * Root threads in display order; flattenedComments expands them and maps one-to-one onto grid
     * rows.
     */
    private StrictListImpl<DleCommentModel> unreferencedRootComments;
    private StrictListImpl<DleCommentModel> flattenedComments = new StrictListImpl<DleCommentModel>();

    private transient UiContext context;
    private transient SharedPanel verticalPanel;
    private transient SharedGrid grid;
    private transient SharedButton deleteAllButton;
    /**
     * Read once when the header is created and not refreshed afterwards.
     */
    private transient boolean isPageEditable;

    public DleUnreferencedCommentsModel(@NotNull DleCommentsModel commentsModel) {
        this.commentsModel = commentsModel;
    }

    @SuppressWarnings("unused")
    private DleUnreferencedCommentsModel() { // serialization
    }

    /**
     * Puts every root into a hash set and removes the referenced ones. Because the set has no
     * order, the remaining roots are sorted newest first before flattening. Each root thus ends up
     * either in the referenced list or here, never both.
     */
    void initialize(@NotNull StrictListImpl<DleCommentModel> referencedRootComments) {
        StrictHashSet<DleCommentModel> comments = new StrictHashSet<DleCommentModel>(commentsModel.rootComments.values());
        comments.removeAll(referencedRootComments);
        unreferencedRootComments = new StrictListImpl<DleCommentModel>(comments);
        Collections.sort(unreferencedRootComments.asList(), DleReferencedCommentsModel.TIME_COMPARATOR);
        for (DleCommentModel comment : unreferencedRootComments) {
            comment.addRecursivelyToAndSetLastKnownIndex(flattenedComments, true);
        }
    }

    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The header is created before setWidgets, which needs deleteAllButton to exist when it
        // calls updateDeleteAllButtonEnabled.
        if (verticalPanel == null) {
            this.context = context;
            verticalPanel = context.create().composite().verticalPanel();
            createHeader();
            grid = context.create().composite().grid().setStylePrimaryName("cydevia-dle-SidebarComments-Grid").ensureDebugId(GRID_DEBUG_ID);
            verticalPanel.add(grid);
            addGridHandlers();
            setWidgets();
        }
        return verticalPanel;
    }

    private void createHeader() {
        // The click handler checks relevance again at click time, because comments may change
        // after the button was enabled. It passes only relevant roots, copied into an immutable
        // list, to the registered command.
        SharedPanel headerPanel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-dle-SidebarComments-UnreferencedHeader");
        headerPanel.add(context.create().simple().label(context.localization().getString("richtext.sidebar.comments.unreferencedComments")));
        isPageEditable = getDleModel().getPermissions().isPageEditable();
        headerPanel.add(deleteAllButton = context.create().button().tableBased().setIcon("/cydevia/ria/images/actions/delete.gif")
                .setStylePrimaryName("cydevia-dle-SidebarButton")
                .setLabel(context.localization().getString("richtext.sidebar.comments.deleteAll"))
                .setTitle(context.localization().getString("richtext.sidebar.comments.deleteAllUnreferencedComments"))
                .setEnabled(containsDeletableComment())
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        if (!containsRelevantComment()) {
                            return;
                        }
                        commentsModel.getDleModel().getCommandStack().registerCommand(new RemoveUnreferencedCommentsCommand(commentsModel,
                                new ImmutableStrictList<DleCommentModel>(getRelevantUnreferencedRootComments())));
                    }
                }));
        verticalPanel.add(headerPanel);
    }

    /**
     * Requires getUiProxy to have run, since deleteAllButton is created there.
     */
    void updateDeleteAllButtonEnabled() {
        deleteAllButton.setEnabled(containsDeletableComment());
    }

    /**
     * Needs both an editable page and at least one relevant comment; an editable page with no
     * relevant comments leaves the button disabled.
     */
    private boolean containsDeletableComment() {
        if (isPageEditable && containsRelevantComment()) {
            return true;
        }
        return false;
    }

    /**
     * Scans the flattened list, so a relevant reply under an irrelevant root still counts; the
     * scan stops at the first match.
     */
    private boolean containsRelevantComment() {
        for (DleCommentModel comment : flattenedComments) {
            if (commentsModel.getView().isRelevant(comment)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private StrictList<DleCommentModel> getRelevantUnreferencedRootComments() {
        StrictList<DleCommentModel> comments = new StrictListImpl<DleCommentModel>();
        for (DleCommentModel comment : unreferencedRootComments) {
            if (commentsModel.getView().isRelevant(comment)) {
                comments.add(comment);
            }
        }
        return comments;
    }

    @NotNull
    public DleModel getDleModel() {
        return commentsModel.getDleModel();
    }

    /**
     * Resizes the grid to the list length, then rewrites every cell. Used by the first build and
     * by the bulk command after the list is rebuilt.
     */
    private void setWidgets() {
        grid.resize(flattenedComments.size(), 1);
        for (int i = 0; i < flattenedComments.size(); i++) {
            grid.getCell(i, 0).setWidget(flattenedComments.get(i).getUiProxy(context));
        }
        updateDeleteAllButtonEnabled();
    }

    private void addGridHandlers() {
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
        int rowIndex = event.getCell().getRowIndex();
        return flattenedComments.get(rowIndex);
    }

    /**
     * Keeps list and grid in step, then re-evaluates whether delete-all applies.
     */
    private void insert(int index, @NotNull DleCommentModel comment) {
        flattenedComments.add(index, comment);
        insertRow(index, comment);
        updateDeleteAllButtonEnabled();
    }

    private void insertRow(int rowIndex, @NotNull DleCommentModel comment) {
        grid.insertRow(rowIndex);
        grid.getCell(rowIndex, 0).setWidget(comment.getUiProxy(context));
    }

    private void remove(int index) {
        flattenedComments.remove(index);
        grid.removeRow(index);
        updateDeleteAllButtonEnabled();
    }

    @NotNull
    CommonUndoableCommand insertReply(@NotNull DleCommentModel newComment) {
        DleCommentModel parentComment = ObjectUtils.notNull(newComment.getParent());
        DleCommentModel lastDeepChild = parentComment.getLastDeepChild();

        int index = flattenedComments.indexOfInstance(lastDeepChild, lastDeepChild.lastKnownIndex) + 1;

        return new InsertCommand(index, newComment);
    }

    @NotNull
    CommonUndoableCommand remove(@NotNull DleCommentModel comment) {
        StrictListImpl<DleCommentModel> comments = new StrictListImpl<DleCommentModel>();
        comment.addRecursivelyTo(comments);

        int index = flattenedComments.indexOfInstance(comment, comment.lastKnownIndex);
        return new RemoveCommand(index, comments.toImmutable());
    }

    @NotNull
    CommonUndoableCommand removeUnreferenced(@NotNull final ImmutableStrictList<DleCommentModel> comments) {
        // The snapshot is taken before execute runs, so undo restores the exact previous flat
        // order. execute drops the given roots, rebuilds the flat list from the remaining roots,
        // which refreshes their cached indices, and repaints. undo appends the roots back to the
        // end of unreferencedRootComments, while the grid takes its order from the snapshot.
        final ImmutableStrictList<DleCommentModel> flattenedCommentsCopy = flattenedComments.toImmutable();
        return new CommonUndoableCommand() {
            {
                execute();
            }

            private void execute() {
                unreferencedRootComments.removeAll(comments);

                flattenedComments.clear();
                for (DleCommentModel comment : unreferencedRootComments) {
                    comment.addRecursivelyToAndSetLastKnownIndex(flattenedComments, true);
                }
                setWidgets();
            }

            @Override
            public void undo(@NotNull CommonEventContextWithParts context) {
                unreferencedRootComments.addAll(comments);

                flattenedComments.clear();
                flattenedComments.addAll(flattenedCommentsCopy);
                setWidgets();
            }

            @Override
            public void redo(@NotNull CommonEventContextWithParts context) {
                execute();
            }
        };
    }

    /**
     * Applies itself in the constructor. Undo removes the single entry at the same index, which
     * assumes the list is as execute left it.
     */
    private final class InsertCommand implements CommonUndoableCommand {
        private final int index;
        private final DleCommentModel comment;

        private InsertCommand(int index, @NotNull DleCommentModel comment) {
            this.index = index;
            this.comment = comment;
            execute();
        }

        private void execute() {
            insert(index, comment);
        }

        @Override
        public void undo(@NotNull CommonEventContextWithParts context) {
            remove(index);
        }

        @Override
        public void redo(@NotNull CommonEventContextWithParts eventContext) {
            execute();
        }

    }

    private final class RemoveCommand implements CommonUndoableCommand {
        private final int index;
        private final ImmutableStrictList<DleCommentModel> comments;

        private RemoveCommand(int index, @NotNull ImmutableStrictList<DleCommentModel> comments) {
            this.index = index;
            this.comments = comments;
            execute();
        }

        private void execute() {
            // Removes at one index once per thread member, since each removal shifts the next
            // member into place. For example, three comments starting at 2 clear positions 2 to 4.
            for (int i = 0; i < comments.size(); i++) {
                remove(index);
            }
        }

        @Override
        public void undo(@NotNull CommonEventContextWithParts context) {
            // Reinserts the thread in collected order at consecutive positions; the local copy
            // keeps the field intact for redo.
            int index = this.index;
            for (DleCommentModel comment : comments) {
                insert(index, comment);
                index++;
            }
        }

        @Override
        public void redo(@NotNull CommonEventContextWithParts eventContext) {
            execute();
        }

    }

}
