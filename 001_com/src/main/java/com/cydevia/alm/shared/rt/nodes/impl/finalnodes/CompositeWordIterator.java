/*
 * Merges the word iterators of a list of rich text nodes into one token stream, optionally
 * preceded by one synthetic first token. A cursor made of currentNodeIndex and currentSubIterator
 * moves forward lazily. subIteraror skips nodes that yield no tokens, and next moves to the
 * following node as soon as the current one is drained. The synthetic token's insert puts a node
 * at the head of the shared list and moves the cursor on by one.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.InternalRichTextNode;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompositeWordIterator implements Iterator<RichTextToken> {
    private final StrictList<? extends RichTextNode> nodes;
    private int currentNodeIndex;
    private @Nullable Iterator<RichTextToken> currentSubIterator;
    private boolean useFakeToken = false;
    private boolean isFirstTime = true;
    private UiContext context;

    public CompositeWordIterator(@NotNull UiContext context, @NotNull StrictList<? extends RichTextNode> nodes) {
        this.context = context;
        this.nodes = nodes;
    }

    /**
     * Returns the open iterator, or opens node iterators from currentNodeIndex onward until one
     * has a token; returns null once the index reaches nodes.size(). Example: with nodes [A with
     * no tokens, B with two], A is opened, found empty and skipped, and B's iterator is returned.
     */
    private @Nullable Iterator<RichTextToken> subIteraror() {
        while (currentSubIterator == null && currentNodeIndex < nodes.size()) {
            // Every node must be an InternalRichTextNode, or this cast throws ClassCastException.
            currentSubIterator = ((InternalRichTextNode) nodes.get(currentNodeIndex)).getWordIterator(context);
            if (currentSubIterator.hasNext()) {
                return currentSubIterator;
            }
            goToNextNode();
        }
        return currentSubIterator;
    }

    private void goToNextNode() {
        currentSubIterator = null;
        currentNodeIndex++;
    }

    @Override
    public boolean hasNext() {
        // The synthetic token is reported before any node is consulted, so an empty node list
        // still yields one token.
        if (useFakeToken && isFirstTime) {
            return true;
        }
        Iterator<RichTextToken> subIteraror = subIteraror();
        if (subIteraror == null) {
            return false;
        }
        boolean result = subIteraror.hasNext();
        return result;
    }

    @Override
    public RichTextToken next() {
        if (useFakeToken && isFirstTime) {
            isFirstTime = false;
            return new FakeFirstToken();
        }
        Iterator<RichTextToken> subIteraror = subIteraror();
        if (subIteraror != null) {
            RichTextToken next = subIteraror.next();
            // Advancing right after the last token means the next hasNext opens the following node
            // instead of asking a drained iterator.
            if (!subIteraror.hasNext()) {
                goToNextNode();
            }
            return next;
        }
        // Past the end this throws UnsupportedOperationException, not NoSuchElementException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Must be called before the first next to take effect; returns this for chaining.
     */
    public CompositeWordIterator useFakeToken() {
        useFakeToken = true;
        return this;
    }

    private class FakeFirstToken implements RichTextToken {
        @Override
        public boolean isEqual(@NotNull RichTextToken another) {
            return another instanceof FakeFirstToken;
        }

        @Override
        public void insert(@NotNull RichTextNode node) {
            ((StrictList<RichTextNode>) nodes).add(0, node);
            goToNextNode();
        }
    }

}
