/*
 * Provides the shared behaviour of StrictList implementations that reject null elements. Bulk
 * operations, conversions and iteration are built on the size, get, add, set, remove and indexOf
 * methods that a subclass supplies. The iterator records the modification counter when it is
 * created and throws ConcurrentModificationException once the counter differs. asList returns a
 * java.util.List view whose calls delegate back to this object, so a change made through either
 * one is seen by the other.
 */
package com.cydevia.alm.shared.util.colections;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.CollectionUtils;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractStrictList<E extends Object> implements StrictList<E> {

    /**
     * Counts the structural changes reported through modified(); MyIterator compares this value
     * with the one it recorded.
     */
    private int modificationCount;

    /**
     * The iterator notices a change only if the subclass calls this method for it.
     */
    protected void modified() {
        modificationCount++;
    }

    @Override
    public void addAllTo(@NotNull Collection<? super E> collection) {
        CollectionUtils.addAllFromTo(this, collection);
    }

    @Override
    public void clear() {
        // Removes from the highest index downward, so each remove(i) takes the current last
        // element and no remaining element has to move.
        for(int i=size()-1; i>=0; i--) {
            remove(i);
        }
    }

    @Override
    public boolean containsAll(@NotNull Iterable<? extends E> elements) {
        for(E element : elements) {
            // null elements are never contained
            if(element == null || !contains(element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(@NotNull Iterable<? extends E> elements) {
        for(E element : elements) {
            // A null element throws before it is added, but elements added earlier in the same
            // call stay in the list.
            checkNotNull(element);
            add(element);
        }
        return true;
    }

    @Override
    public boolean addAll(int index, @NotNull Iterable<? extends E> elements) {
        for(E element : elements) {
            checkNotNull(element);
            add(index, element);
            // Advancing the index keeps the inserted elements in their iteration order: inserting
            // [a, b] at 2 puts a at 2 and b at 3.
            index++;
        }
        return true;
    }

    @Override
    public boolean removeAll(@NotNull Iterable<? extends E> elements) {
        boolean modified = false;

        for(E element : elements) {
            // Null entries in the argument are skipped instead of rejected, because the list
            // cannot contain them.
            if(element != null) {
                modified |= remove(element);
            }
        }

        return modified;
    }

    @Override
    public boolean retainAll(@NotNull Iterable<? extends E> elements) {
        // Builds a copy of this list and removes the given elements from the copy, which leaves
        // the entries to drop. The removals then run against this list, so it is not altered while
        // the copy is being worked out. The method returns true when the copy is not empty.
        StrictList<E> elementsToRemove = new StrictListImpl<E>(this);
        elementsToRemove.removeAll(elements);

        for(E element : elementsToRemove) {
            remove(element);
        }

        return !elementsToRemove.isEmpty();
    }

    @Override
    public boolean contains(@NotNull E element) {
        if(indexOf(element) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    @NotNull
    public E getLast() {
        // On an empty list this asks get for index -1, so the outcome depends on how the
        // subclass's get handles an index out of range.
        return get(size()-1);
    }

    @Override
    @NotNull
    public Iterator<E> iterator() {
        return new MyIterator();
    }

    /**
     * Iterates by index: cursor is the next position to read, and lastReturned is the position of
     * the element last returned, or -1 when remove is not allowed.
     */
    private class MyIterator implements Iterator<E> {
        private int cursor;
        private int lastReturned = -1;
        /**
         * Recorded at creation and refreshed after the iterator's own remove, so only changes made
         * outside the iterator cause ConcurrentModificationException.
         */
        private int expectedModificationCount;

        private MyIterator() {
            this.expectedModificationCount = modificationCount;
        }

        @Override
        public boolean hasNext() {
            checkForCoModification();
            if (cursor < size()) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public E next() {
            checkForCoModification();
            try {
                E next = get(cursor);
                this.lastReturned = cursor;
                cursor++;
                return next;
            } catch (IndexOutOfBoundsException e) {
                // Checked again before reporting the end of the list, so a list that shrank
                // concurrently raises ConcurrentModificationException instead of
                // NoSuchElementException.
                checkForCoModification();
                throw new NoSuchElementException();
            }
        }

        private void checkForCoModification() {
            if (AbstractStrictList.this.modificationCount != this.expectedModificationCount) {
                throw new ConcurrentModificationException();
            }
        }

        @Override
        public void remove() {
            if (this.lastReturned == -1) {
                throw new IllegalStateException();
            }
            checkForCoModification();

            // A null result from remove(int) is taken to mean the element has already gone, and it
            // is reported as a concurrent change.
            if (AbstractStrictList.this.remove(this.lastReturned) != null) {
                this.lastReturned = -1;
                // Later elements have moved down one slot, so the cursor steps back to stay on the
                // element that followed the removed one. Resetting lastReturned forbids a second
                // remove without a call to next.
                cursor--;
                // Catches up with the counter that the removal has just increased through
                // modified().
                this.expectedModificationCount = AbstractStrictList.this.modificationCount;
            } else {
                throw new ConcurrentModificationException();
            }
        }
    }

    @Override
    @NotNull
    public ArrayList<E> toArrayList() {
        ArrayList<E> result = new ArrayList<E>();
        addAllTo(result);
        return result;
    }

    @Override
    @NotNull
    public E [] toArray(@NotNull E [] a) {
        int size = size();

        // Unlike Collection.toArray, the array length must equal the size exactly: with a size of
        // 3, an array of length 4 throws IllegalArgumentException instead of being filled in part.
        if(size != a.length) {
            throw new IllegalArgumentException();
        }

        for(int i=0; i<size; i++) {
            a[i] = get(i);
        }

        return a;  
    }

    protected final void checkNotNull(@Nullable E element) {
        if(element == null) {
            throw new NullPointerException("null elements not allowed.");
        }
    }


    @Override
    @NotNull
    public ImmutableStrictList<E> toImmutable() {
        return new ImmutableStrictList<E>(this);
    }

    @Override
    @NotNull
    public List<E> asList() {
        return new ListAdapter();
    }

    /**
     * Live java.util.List view. AbstractList builds iteration, indexOf and its other methods from
     * get and size, and RandomAccess tells callers to loop by index.
     */
    private final class ListAdapter extends AbstractList<E> implements RandomAccess, IsSerializable, Serializable {

        @Override
        public E get(int index) {
            return AbstractStrictList.this.get(index); 
        }

        @Override
        public int size() {
            return AbstractStrictList.this.size();
        }

        @Override
        public E set(int index, E element) {
            return AbstractStrictList.this.set(index, element);
        }

        @Override
        public boolean add(E element) {
            return AbstractStrictList.this.add(element);
        }

        @Override
        public void add(int index, E element) {
            // The null check happens here, before the call is delegated, while add(E) relies on
            // the subclass's own add.
            AbstractStrictList.this.checkNotNull(element);
            AbstractStrictList.this.add(index, element);
        }

        @Override
        public boolean remove(Object o) {
            // The unchecked cast does not check the type, so an object of another type is passed
            // unchanged to the strict remove.
            @SuppressWarnings("unchecked")
            E element = (E) o;
            return AbstractStrictList.this.remove(element);
        }

        @Override
        public E remove(int index) {
            return AbstractStrictList.this.remove(index);
        }

    }

}
