/*
 * Presents the children of one underlying node as a list of wrapper nodes built on demand. The
 * count is read through the proxy and kept in childCount, which holds either an exact count or one
 * of two negative markers. Wrappers come from the factory on first get and stay in a cache indexed
 * like the children. Each change goes to both the cache and the proxy, then fixes the moved node's
 * parent and index hint and calls modified().
 */
package com.cydevia.alm.shared.html.impl;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.shared.api.utils.collections.NotStrictTransformer;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictTransformer;
import com.cydevia.alm.shared.html.ModelParentNode;
import com.cydevia.alm.shared.util.colections.AbstractStrictList;
import com.cydevia.alm.shared.util.colections.ElementOperation;
import com.cydevia.alm.shared.util.colections.SimpleList;
import com.cydevia.alm.shared.util.colections.SimpleSmallList;
import com.cydevia.alm.shared.util.colections.SimpleSparseList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlChildNodesImpl<T, IN extends InternalModelNode> extends AbstractStrictList<IN> {

    /**
     * Set as the parent of every wrapper this list materializes or adopts; may be null.
     */
    @Nullable
    private final ModelParentNode parent;
    @NotNull
    private final ModelNodeFactory<T, IN> factory;
    @NotNull
    private final ModelChildNodesProxy<T, IN> proxy;

    /**
     * Markers kept in childCount: UNKNOWN means nothing was asked yet, SOME_BUT_COUNT_UNKNOWN
     * means children exist but were not counted; zero and up is an exact count.
     */
    private final int UNKNOWN = -2;
    private final int SOME_BUT_COUNT_UNKNOWN = -1;
    private int childCount = UNKNOWN;
    /**
     * Null until the first access that needs wrappers; slots for children not yet visited stay
     * null.
     */
    private SimpleList<IN> cache;

    public HtmlChildNodesImpl(@Nullable ModelParentNode parent, @NotNull ModelNodeFactory<T, IN> factory, @NotNull ModelChildNodesProxy<T, IN> proxy) {
        this.parent = parent;
        this.factory = factory;
        this.proxy = proxy;
    }

    /**
     * Throws unless the count is already known to be zero, then falls back to UNKNOWN so the new
     * children are counted through the proxy on next use.
     */
    public void resetAfterSetInnerHtml() {
        if(childCount != 0) {
            throw new IllegalStateException("childCount: " + childCount);
        }
        childCount = UNKNOWN;
    }

    /**
     * Forgets everything known about the children: cached wrappers are detached from this parent
     * and the count is asked for again on next use.
     */
    public void resetAfterOutsideModification() {
        childCount = UNKNOWN;

        // Cached wrappers no longer match the children by index, so each gets its parent cleared;
        // empty slots are skipped.
        if (cache != null) {
            cache.executeOnNotNull(new ElementOperation<IN>() {

                @Override
                public void execute(IN element) {
                    InternalModelNode notNull = element;
                    notNull.setParent(null);
                }
            });
        }
        cache = null;

        modified();
    }

    @Override
    public boolean isEmpty() {
        if (childCount == UNKNOWN) {
            childCount = proxy.hasChildNodes() ? SOME_BUT_COUNT_UNKNOWN : 0;
        }
        if(childCount == 0) {
            return true;
        }
        return false;
    }

    @Override
    public int size() {
        if (isEmpty()) {
            return 0;
        }

        // Example: with childCount at UNKNOWN and three children, isEmpty stores -1, then this
        // asks the proxy and stores 3.
        if (childCount == SOME_BUT_COUNT_UNKNOWN) {
            childCount = proxy.getChildCount();
        }

        return childCount;
    }

    @NotNull
    @Override
    public IN get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Index out of bounds: " + index + " size: " + size());
        }

        // Extends the cache to index + 1 slots so the requested slot exists; get(2) on a fresh
        // list asks for 3.
        initializeCache(index + 1);

        IN child = cache.get(index);
        // First visit of this slot: wrap the underlying child and keep the wrapper so later calls
        // return the same instance, attached to this parent.
        if (child == null) {
            child = factory.createFor(proxy.getChild(index));
            cache.set(index, child);
            child.setParent(parent);
        }

        child.setIndexInParent(index);

        return child;
    }

    /**
     * @param desiredSize must be greater then index you need
     */
    private void initializeCache(int desiredSize) {
        if (cache == null) {
            // On the client fewer than 50 children get SimpleSmallList and more get
            // SimpleSparseList; elsewhere it is always SimpleSparseList. Size is read once, at
            // creation.
            if(GWT.isClient()) {
                cache = size() < 50 ? new SimpleSmallList<IN>() : new SimpleSparseList<IN>();
            } else {
                cache = new SimpleSparseList<IN>();
            }
        }
        cache.extend(desiredSize);
    }

    @Nullable
    public IN getFirstChild() {
        if (isEmpty()) {
            return null;
        }

        return get(0);
    }

    @Nullable
    public IN getLastChild() {
        if (isEmpty()) {
            return null;
        }

        return get(size() - 1);
    }

    @Override
    public boolean add(@NotNull IN child) {
        // Taking the child out first means re-adding one already here moves it to the end instead
        // of listing it twice.
        remove(child);

        int sizeBefore = size();

        // The cache must cover all sizeBefore slots so the appended wrapper lands at index
        // sizeBefore, matching the proxy's new last child.
        initializeCache(sizeBefore);
        cache.add(child);
        proxy.appendChild(child);

        updateParentAfterAdding(child);
        child.setIndexInParent(sizeBefore);

        updateCountsAfterAdding();

        return true;
    }

    private void updateParentAfterAdding(@NotNull IN child) {
        final ModelParentNode oldParent = child.getParent();
        if (oldParent != null) {
            oldParent.removeChild(child);
        }
        child.setParent(parent);
    }

    private void updateCountsAfterAdding() {
        childCount++;

        modified();
    }

    @Override
    public boolean remove(@Nullable IN child) {
        // Without a cache no wrapper was ever handed out here, so the child cannot be one of ours.
        if (cache == null || child == null) {
            return false;
        }
        boolean result = cache.remove(child, child.getLastKnownIndexInParent());
        if (result) {
            proxy.removeChild(child);
            child.setParent(null);
            if (childCount > 0) { // it can be even -1, do not decrease as we are not sure about it
                childCount--;
            }

            modified();
        }
        return result;
    }

    @NotNull
    @Override
    public IN remove(int index) {
        final IN removed = get(index);
        remove(removed);
        return removed;
    }

    @Override
    public void add(int index, @NotNull IN child) {
        if (index < 0 || index > size()) {
            throw new IndexOutOfBoundsException("Index out of bounds: " + index + " size: " + size());
        }

        // Equal to size appends; a smaller index inserts before the child now there, so add(1, x)
        // on [a, b, c] gives [a, x, b, c].
        if (index == size()) {
            add(child);
        } else {
            final IN referenceChild = get(index);
            insertBefore(child, referenceChild);
        }
    }

    private void insertBefore(@NotNull IN newChild, @NotNull IN referenceChild) {
        // Rejected because removing newChild below would also remove the reference.
        if (newChild == referenceChild) {
            throw new IllegalStateException("referenceChild is same as newChild");
        }

        remove(newChild);

        // Looked up after the removal, which may shift it: inserting a before c in [a, b, c] finds
        // c at 1 and yields [b, a, c].
        final int index = indexOf(referenceChild);

        if (index < 0) {
            throw new IllegalStateException("referenceChild not found among known child nodes.");
        }

        cache.add(index, newChild);

        proxy.insertBefore(newChild, referenceChild);

        updateParentAfterAdding(newChild);
        newChild.setIndexInParent(index);

        updateCountsAfterAdding();
    }

    public void replace(@NotNull IN newChild, @NotNull IN oldChild) {
        final int index = indexOf(oldChild);

        if (index < 0) {
            throw new IllegalStateException("oldChild not found among known child nodes.");
        }

        replaceImpl(newChild, oldChild, index);
    }

    private void replaceImpl(IN newChild, IN oldChild, final int index) {
        if (newChild == oldChild) {
            throw new IllegalStateException("oldChild is same as newChild");
        }

        // Detaching first can shift oldChild down, so its index is looked up only afterwards.
        remove(newChild);
        updateParentAfterAdding(newChild);
        final int at = indexOf(oldChild);

        // Example: replacing c by a in [a, b, c] leaves [b, c], so c is found at 1 and the result
        // is [b, a]; the removal already lowered childCount.
        cache.set(at, newChild);

        proxy.replaceChild(newChild, oldChild);

        newChild.setIndexInParent(at);

        // our count didn't change

        oldChild.setParent(null);

        modified();
    }

    @NotNull
    @Override
    public IN set(int index, @NotNull IN child) {
        final IN old = get(index);
        replaceImpl(child, old, index);
        return old;
    }

    @Nullable
    public IN getNextSibblingOf(@NotNull IN child) {
        int index = indexOf(child);
        final int nextIndex = index + 1;
        if (nextIndex < size()) {
            return get(nextIndex);
        } else {
            return null;
        }
    }

    @Nullable
    public IN getPreviousSibblingOf(@NotNull IN child) {
        // A child not in this list gives index -1, so the previous index is negative and null is
        // returned.
        int index = indexOf(child);
        final int previousIndex = index - 1;
        if (previousIndex >= 0) {
            return get(previousIndex);
        } else {
            return null;
        }
    }

    @Override
    public int indexOf(@Nullable IN child) {
        if(child == null) {
            return -1;
        }
        return indexOfInstance(child, child.getLastKnownIndexInParent());
    }

    @Override
    public int indexOfInstance(@Nullable IN child, int lastKnownIndex) {
        // A child whose parent is not this list's parent cannot be here, and without a cache none
        // can be.
        if (cache == null || child == null || child.getParent() != parent) {
            return -1;
        }
        int index = cache.indexOfInstance(child, lastKnownIndex);
        // The found position, or -1, is stored back as the child's hint.
        if (index != lastKnownIndex) {
            child.setIndexInParent(index);
        }
        return index;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{ ");
        boolean first = true;
        for (IN node : this) {
            if(first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(node);
        }
        sb.append(" }");
        return sb.toString();
    }

    @NotNull
    @Override
    public <OT> StrictListImpl<OT> toTransformed(@NotNull StrictTransformer<IN, OT> transformer) {
        final StrictListImpl<OT> transformed = new StrictListImpl<OT>();
        for (IN element : this) {
            transformed.add(transformer.transform(element));
        }
        return transformed;
    }

    @NotNull
    @Override
    public <OT> StrictListImpl<OT> toTransformed(@NotNull NotStrictTransformer<IN, OT> transformer) {
        final StrictListImpl<OT> transformed = new StrictListImpl<OT>();
        for (IN element : this) {
            // Elements mapped to null are dropped, so the result can be shorter than this list.
            OT t = transformer.transform(element);
            if (t != null) {
                transformed.add(t);
            }
        }
        return transformed;
    }
}
