/*
 * Moves comment markers from a secondary fragment into a primary one, so that text edits in the
 * primary survive while comments added on either side are kept. The constructor builds a
 * word-token iterator over each fragment and reads the first token of each. merge then walks the
 * two token streams in step, with one token of lookahead per side, and inserts clones of the
 * secondary's comments into the primary near the matching text. Comments left at the end are
 * appended. Last, primary markers whose ids the secondary removed are deleted. The primary
 * fragment is changed in place, and merge is meant to run once per instance.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RichTextFragmentMerger {

    @NotNull
    private RichTextFragment primaryFragment;

    @NotNull
    private CompositeWordIterator primaryIterator;

    @NotNull
    private CompositeWordIterator secondaryIterator;

    /**
     * Current lookahead token of each stream, or null once that stream is exhausted;
     * primaryPrevious is the last consumed primary token and serves as the anchor for inserting
     * comments.
     */
    RichTextToken primaryNext;
    RichTextToken secondaryNext;
    RichTextToken primaryPrevious;
    private Set<String> commentsRemovedFromPrimary;
    private Set<String> commentsRemovedFromSecondary;

    public RichTextFragmentMerger(
            @NotNull UiContext context, 
            @NotNull RichTextFragment primaryFragment, 
            @NotNull RichTextFragment secondaryFragment) {

        this.primaryFragment = primaryFragment;
        primaryIterator = primaryFragment.getWordIterator(context).useFakeToken();
        secondaryIterator = secondaryFragment.getWordIterator(context).useFakeToken();

        nextPrimary();
        nextSecondary();
    }

    private void nextPrimary() {
        primaryPrevious = primaryNext;
        primaryNext = next(primaryIterator);
    }

    private void nextSecondary() {
        secondaryNext = next(secondaryIterator);
    }

    @Nullable
    private static RichTextToken next(@NotNull Iterator<RichTextToken> iterator) {
        if (iterator.hasNext()) {
            return iterator.next();
        } else {
            return null;
        }
    }

    /**
     * Equal tokens advance both streams. A primary-only comment is skipped and kept. A secondary
     * comment is cloned into the primary after primaryPrevious unless the primary removed it. Any
     * other mismatch advances both streams without trying to realign, so the placement of comments
     * is positional.
     */
    public void merge(
            @NotNull Set<String> commentsRemovedFromPrimary, 
            @NotNull Set<String> removedFromComments) {

        this.commentsRemovedFromPrimary = commentsRemovedFromPrimary;
        this.commentsRemovedFromSecondary = removedFromComments;
        while ((primaryNext != null) && (secondaryNext != null)) {
            if (primaryNext.isEqual(secondaryNext)) {
                nextPrimary();
                nextSecondary();
            } else if (primaryNext instanceof RichTextCommentToken) {
                nextPrimary();
            } else if (secondaryNext instanceof RichTextCommentToken) {
                RichTextCommentMarker comment = ((RichTextCommentToken) secondaryNext).getComment();
                String commentId = comment.getCommentId();
                if (!commentsRemovedFromPrimary.contains(commentId)) {
                    RichTextCommentToken clonedToken = ((RichTextCommentToken) secondaryNext).cloneToken();
                    // The cloned token is made the current primary token, so the following
                    // nextPrimary makes it primaryPrevious, and a run of secondary comments is
                    // inserted one after another in the same order.
                    primaryPrevious.insert(clonedToken.getComment());
                    primaryNext = clonedToken;
                    nextPrimary();
                }
                nextSecondary();
            } else {
                nextPrimary();
                nextSecondary();
            }
        } 
        // Collection runs before the removal step, and the collected clones are appended only
        // after it, so the removal pass sees only markers that were already in the primary.
        List<RichTextNode> commentsForAdd = collectRemainingCommentsForAdd();
        removeCommentsFromPrimary();
        addRemainingCommentsToText(commentsForAdd);
    }

    private void removeCommentsFromPrimary() {
        for (RichTextCommentMarker comment : primaryFragment.getComments()) {
            if (this.commentsRemovedFromSecondary.contains(comment.getCommentId())) {
                comment.removeFromParent();
            }
        }
    }

    private void addRemainingCommentsToText(@NotNull List<RichTextNode> commentsForAdd) {
        for (RichTextNode richTextNode : commentsForAdd) {
            primaryFragment.appendChild(richTextNode);
        }
    }

    /**
     * Drains the rest of the secondary stream and clones any comment the primary did not delete;
     * e.g. if the primary ran out of tokens first, those comments are appended to the primary's
     * end.
     */
    @NotNull
    private List<RichTextNode> collectRemainingCommentsForAdd() {
        List<RichTextNode> commentsForAdd = new ArrayList<RichTextNode>();
        while (secondaryNext != null) {
            if (secondaryNext instanceof RichTextCommentToken) {
                RichTextCommentMarker comment = ((RichTextCommentToken) secondaryNext).getComment();
                String commentId = comment.getCommentId();
                if (!this.commentsRemovedFromPrimary.contains(commentId)) {
                    commentsForAdd.add(((RichTextCommentToken) secondaryNext).cloneToken().getComment());
                }
            }
            this.nextSecondary();
        }
        return commentsForAdd;
    }    
}
