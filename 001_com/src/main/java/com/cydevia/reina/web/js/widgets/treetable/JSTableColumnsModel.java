package com.cydevia.reina.web.js.widgets.treetable;

import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Columns model for {@link JSTreeTable}.
 * 
 * @param <T>
 *            row data type
 */
public class JSTableColumnsModel<T> {

    /**
     * List of columns that reports every change made through it to the model listeners. Duplicates
     * are refused by add(Object), so a column appears at most once when added that way.
     */
    private class ColumnSet implements List<JSTableColumnModel<T>> {
        private List<JSTableColumnModel<T>> list = new ArrayList<JSTableColumnModel<T>>();

        @Override
        public int size() {
            return list.size();
        }

        @Override
        public boolean isEmpty() {
            return list.isEmpty();
        }

        @Override
        public boolean contains(Object o) {
            return list.contains(o);
        }

        @Override
        public Iterator<JSTableColumnModel<T>> iterator() {
            return list.iterator();
        }

        @Override
        public Object[] toArray() {
            return list.toArray();
        }

        @Override
        public <U> U[] toArray(U[] a) {
            return list.toArray(a);
        }

        @Override
        public boolean add(JSTableColumnModel<T> o) {
            // The duplicate check comes first so an already present column is neither added twice
            // nor announced again; the call then returns false.
            if (!list.contains(o) && list.add(o)) {
                fireColumnAdded(o);
                return true;
            }
            return false;
        }

        /**
         * The cast is unchecked, but it only runs after list.remove has found an equal element in
         * this list.
         */
        @SuppressWarnings("unchecked")
        @Override
        public boolean remove(Object o) {
            // Listeners hear about the removal only when something was actually removed.
            if (list.remove(o)) {
                fireColumnRemoved((JSTableColumnModel<T>) o);
                return true;
            }
            return false;
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return list.containsAll(c);
        }

        /**
         * A bulk add into an empty list fires a single columnsSet instead of one columnAdded per
         * column. Into a non-empty list, each column goes through add, so duplicates are skipped
         * and each new one fires columnAdded.
         */
        @Override
        public boolean addAll(Collection<? extends JSTableColumnModel<T>> c) {
            boolean changed = false;
            if (list.size() != 0) {
                for (JSTableColumnModel<T> tableColumnModel : c) {
                    changed |= add(tableColumnModel);
                }
                return changed;
            }
            // On the empty path, duplicates inside c are kept, and columnsSet fires even when c is
            // empty.
            changed = list.addAll(c);
            fireColumnsSet();
            return changed;
        }

        /**
         * Neither bulk removal is applied here; both return false and leave the list and the
         * listeners untouched.
         */
        @Override
        public boolean retainAll(Collection<?> c) {
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            return false;
        }

        /**
         * allColumnsRemoved fires even when the list was already empty.
         */
        @Override
        public void clear() {
            list.clear();
            fireAllColumnsRemoved();
        }

        /**
         * Inserting a collection at an index is not applied; the call returns false.
         */
        @Override
        public boolean addAll(int index, Collection<? extends JSTableColumnModel<T>> c) {
            return false;
        }

        @Override
        public JSTableColumnModel<T> get(int index) {
            return list.get(index);
        }

        /**
         * Listeners see the old column removed before the new one is added. The old column is read
         * first, so a bad index throws before anything fires.
         */
        @Override
        public JSTableColumnModel<T> set(int index, JSTableColumnModel<T> element) {
            fireColumnRemoved(list.get(index));
            JSTableColumnModel<T> o = list.set(index, element);
            fireColumnAdded(element);
            return o;
        }

        /**
         * Unlike add(Object), this accepts a column that is already in the list.
         */
        @Override
        public void add(int index, JSTableColumnModel<T> o) {
            list.add(index, o);
            fireColumnAdded(o);
        }

        /**
         * The column is fetched before removal so it can be passed to columnRemoved; a bad index
         * throws before any event.
         */
        @Override
        public JSTableColumnModel<T> remove(int index) {
            JSTableColumnModel<T> column = list.get(index);
            list.remove(index);
            fireColumnRemoved(column);
            return column;
        }

        @Override
        public int indexOf(Object o) {
            return list.indexOf(o);
        }

        @Override
        public int lastIndexOf(Object o) {
            return list.lastIndexOf(o);
        }

        /**
         * These views return null instead of an iterator or sublist, so any code that relies on
         * them, including List defaults that iterate through listIterator, gets null.
         */
        @Override
        public ListIterator<JSTableColumnModel<T>> listIterator() {
            return null;
        }

        @Override
        public ListIterator<JSTableColumnModel<T>> listIterator(int index) {
            return null;
        }

        @Override
        public List<JSTableColumnModel<T>> subList(int fromIndex, int toIndex) {
            return null;
        }
    }

    /**
     * Ordered list of the columns that sort the rows. Changes made through add and remove(Object)
     * are reported to the sorting listeners, and a column appears at most once.
     */
    private class SortingColumnsList implements List<JSTableColumnModel<T>> {
        private List<JSTableColumnModel<T>> list = new ArrayList<JSTableColumnModel<T>>();

        @Override
        public int size() {
            return list.size();
        }

        @Override
        public boolean isEmpty() {
            return list.isEmpty();
        }

        @Override
        public boolean contains(Object o) {
            return list.contains(o);
        }

        @Override
        public Iterator<JSTableColumnModel<T>> iterator() {
            return list.iterator();
        }

        @Override
        public Object[] toArray() {
            return list.toArray();
        }

        @Override
        public <U> U[] toArray(U[] a) {
            return list.toArray(a);
        }

        @Override
        public boolean add(JSTableColumnModel<T> o) {
            // Adding a column that is already sorting is a no-op that fires no event.
            if (list.contains(o)) {
                return false;
            }
            boolean result = list.add(o);
            if (result) {
                fireSortingColumnAdded(o);
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean remove(Object o) {
            boolean result = list.remove(o);
            if (result) {
                fireSortingColumnRemoved((JSTableColumnModel<T>) o);
            }
            return result;
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return list.containsAll(c);
        }

        /**
         * The columns are appended one by one at the end, so duplicates are skipped and each new
         * column fires columnAdded.
         */
        @Override
        public boolean addAll(Collection<? extends JSTableColumnModel<T>> c) {
            return addAll(list.size(), c);
        }

        /**
         * Columns are inserted in order starting at the index; columns already sorting are skipped.
         */
        @Override
        public boolean addAll(int index, Collection<? extends JSTableColumnModel<T>> c) {
            boolean changed = false;
            for (JSTableColumnModel<T> tableColumnModel : c) {
                if (!list.contains(tableColumnModel)) {
                    list.add(index++, tableColumnModel);
                    fireSortingColumnAdded(tableColumnModel);
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            return false;
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            return false;
        }

        /**
         * Clearing, set and remove by index notify the sorting listeners of each column removed
         * or added.
         */
        @Override
        public void clear() {
            List<JSTableColumnModel<T>> removed = new ArrayList<JSTableColumnModel<T>>(list);
            list.clear();
            for (JSTableColumnModel<T> column : removed) {
                fireSortingColumnRemoved(column);
            }
        }

        @Override
        public JSTableColumnModel<T> get(int index) {
            return list.get(index);
        }

        @Override
        public JSTableColumnModel<T> set(int index, JSTableColumnModel<T> element) {
            JSTableColumnModel<T> old = list.set(index, element);
            fireSortingColumnRemoved(old);
            fireSortingColumnAdded(element);
            return old;
        }

        /**
         * Moves an existing column to the index, or inserts a new one there. Either way
         * columnAdded fires, except when the column is already at that index. The index applies
         * after the old entry is removed: with [A,B,C], add(2, A) gives [B,C,A].
         */
        @Override
        public void add(int index, JSTableColumnModel<T> element) {
            int i = list.indexOf(element);
            if (i >= 0) {
                if (i == index) {
                    return;
                }
                list.remove(element);
            }
            list.add(index, element);
            fireSortingColumnAdded(element);
        }

        @Override
        public JSTableColumnModel<T> remove(int index) {
            JSTableColumnModel<T> column = list.remove(index);
            fireSortingColumnRemoved(column);
            return column;
        }

        @Override
        public int indexOf(Object o) {
            return list.indexOf(o);
        }

        @Override
        public int lastIndexOf(Object o) {
            return list.lastIndexOf(o);
        }

        @Override
        public ListIterator<JSTableColumnModel<T>> listIterator() {
            return list.listIterator();
        }

        @Override
        public ListIterator<JSTableColumnModel<T>> listIterator(int index) {
            return list.listIterator(index);
        }

        @Override
        public List<JSTableColumnModel<T>> subList(int fromIndex, int toIndex) {
            return list.subList(fromIndex, toIndex);
        }
    }

    /**
     * Listener for {@link JSTableColumnModel} sorting events.
     * 
     * @param <T>
     *            row data type
     */
    public static interface ITableColumnSortingListener<T> {

        /**
         * Called when a column has been added to the set of sorting columns.
         * 
         * @param column
         *            column that has been added to the set of sorting columns
         */
        void columnAdded(JSTableColumnModel<T> column);

        /**
         * Called when a column has been removed from the set of sorting
         * columns.
         * 
         * @param column
         *            column that has been removed from the set of sorted
         *            columns
         */
        void columnRemoved(JSTableColumnModel<T> column);

        /**
         * Set of sorting columns stays unchanged, only sorting direction of
         * some sorting column changed.
         * 
         * @param column
         *            column for which sorting direction changed
         */
        void columnSortingDirectionChanged(JSTableColumnModel<T> column);

        /**
         * Called when the sorting of the columns has changed.
         */
        void sortingChanged();
    }

    /**
     * Default implementation of {@link ITableColumnSortingListener}.
     * 
     * @param <T>
     *            row data type
     */
    public static class DefaultTableColumnSortingListener<T> implements ITableColumnSortingListener<T> {
        @Override
        public void columnAdded(JSTableColumnModel<T> column) {
        }

        @Override
        public void columnRemoved(JSTableColumnModel<T> column) {
        }

        @Override
        public void columnSortingDirectionChanged(JSTableColumnModel<T> column) {
        }

        @Override
        public void sortingChanged() {
        }
    }

    /**
     * Listener for changes in {@link JSTableColumnsModel}.
     * 
     * @param <T>
     *            row data type
     */
    public static interface ITableColumnModelListener<T> {
        /**
         * Called when column has been added via public {@link List} interface
         * of {@link JSTableColumnsModel#columns()}.
         * 
         * @param column
         *            column that has been added via public {@link List}
         *            interface
         */
        void columnAdded(JSTableColumnModel<T> column);

        /**
         * Called when column has been removed via public {@link List} interface
         * of {@link JSTableColumnsModel#columns()}.
         * 
         * @param column
         *            column that has been removed via public {@link List}
         *            interface
         */
        void columnRemoved(JSTableColumnModel<T> column);

        /**
         * Called when some column's visibility has been changed.
         * 
         * @param column
         *            column that has changed visibility
         */
        void columnVisibilityChanged(JSTableColumnModel<T> column);

        /**
         * Called when some column's width has been changed.
         * 
         * @param column
         *            column for which width has changed
         */
        void columnWidthChanged(JSTableColumnModel<T> column);

        /**
         * Fired when all columns have been removed via {@link List#clear()}
         * of {@link JSTableColumnsModel#columns()}.
         */
        void allColumnsRemoved();

        /**
         * Fired when columns have been added at once to the empty
         * {@link JSTableColumnsModel#columns()} list.
         */
        void columnsSet();

        /**
         * Fired when the header of a column changes.
         * 
         * @param column
         *            column for which header has changed
         */
        void columnHeaderChanged(JSTableColumnModel<T> column);
    }

    /**
     * Default implementation of {@link ITableColumnModelListener}.
     * 
     * @param <T>
     *            row data type
     */
    public static class DefaultTableColumnModelListener<T> implements ITableColumnModelListener<T> {
        @Override
        public void columnAdded(JSTableColumnModel<T> column) {
        }

        @Override
        public void columnRemoved(JSTableColumnModel<T> column) {
        }

        @Override
        public void columnVisibilityChanged(JSTableColumnModel<T> column) {
        }

        @Override
        public void allColumnsRemoved() {
        }

        @Override
        public void columnsSet() {
        }

        @Override
        public void columnWidthChanged(JSTableColumnModel<T> column) {
        }

        @Override
        public void columnHeaderChanged(JSTableColumnModel<T> column) {
        }
    }

    /**
     * Both lists are inner instances, so their events go to this model's listeners.
     */
    private List<JSTableColumnModel<T>> columns = new ColumnSet();
    private List<JSTableColumnModel<T>> sortingColumns = new SortingColumnsList();
    private List<ITableColumnModelListener<T>> listeners = new ArrayList<ITableColumnModelListener<T>>();
    private List<ITableColumnSortingListener<T>> sortingListeners = new ArrayList<ITableColumnSortingListener<T>>();
    private JSTableColumnModel<T> columnForTree;

    /**
     * Gets all columns of this model. Returned list allows to add, remove,
     * change and get information about columns. User code can listen for columns
     * changes via {@link #addModelListener(ITableColumnModelListener)}.
     */
    public List<JSTableColumnModel<T>> columns() {
        return columns;
    }

    /**
     * Gets all visible columns of this model. Only columns that have
     * {@link JSTableColumnModel#isVisible()} == true are returned, in the order
     * as they are in {@link #columns()}. Returned list <i>does not reflect</i>
     * later changes of visibility property of columns.
     * 
     * @return list of visible columns
     */
    public List<JSTableColumnModel> getVisibleColumns() {
        // This is a snapshot. Later visibility or column changes do not show in it.
        List<JSTableColumnModel> list = new ArrayList<JSTableColumnModel>();
        Iterator<JSTableColumnModel<T>> iter = columns.iterator();
        while (iter.hasNext()) {
            JSTableColumnModel element = iter.next();
            if (element.isVisible()) {
                list.add(element);
            }
        }
        return list;
    }

    /**
     * Gets list of the columns that participate in sorting. Adding a column to
     * the returned list fires
     * {@link ITableColumnSortingListener#columnAdded(JSTableColumnModel)},
     * removing a column by object fires
     * {@link ITableColumnSortingListener#columnRemoved(JSTableColumnModel)}.
     * Listeners to changes in this list can be added via
     * {@link #addModelSortingListener(ITableColumnSortingListener)}.
     * 
     * @return list of sorting columns
     */
    public List<JSTableColumnModel<T>> sortingColumns() {
        return sortingColumns;
    }

    /**
     * Listens for changes in sorting set of columns.
     */
    public void addModelSortingListener(ITableColumnSortingListener<T> listener) {
        sortingListeners.add(listener);
    }

    private void fireSortingColumnAdded(JSTableColumnModel<T> column) {
        for (ITableColumnSortingListener<T> listener : sortingListeners) {
            listener.columnAdded(column);
        }
    }

    private void fireSortingColumnRemoved(JSTableColumnModel<T> column) {
        for (ITableColumnSortingListener<T> listener : sortingListeners) {
            listener.columnRemoved(column);
        }
    }

    protected void fireColumnSortingDirectionChanged(JSTableColumnModel<T> column) {
        for (ITableColumnSortingListener<T> listener : sortingListeners) {
            listener.columnSortingDirectionChanged(column);
        }
    }

    /**
     * Public so callers can announce a sorting change that is not a list change.
     */
    public void fireSortingChanged() {
        for (ITableColumnSortingListener<T> listener : sortingListeners) {
            listener.sortingChanged();
        }
    }

    /**
     * Listens for changes in columns.
     */
    public void addModelListener(ITableColumnModelListener<T> listener) {
        listeners.add(listener);
    }

    /**
     * Listeners are called in registration order, on the caller's thread. Nothing stops the same
     * listener from being registered twice, in which case it is called twice.
     */
    private void fireColumnAdded(JSTableColumnModel<T> column) {
        for (ITableColumnModelListener<T> listener : listeners) {
            listener.columnAdded(column);
        }
    }

    private void fireColumnRemoved(JSTableColumnModel<T> column) {
        for (ITableColumnModelListener<T> listener : listeners) {
            listener.columnRemoved(column);
        }
    }

    protected void fireColumnVisibilityChanged(JSTableColumnModel<T> column) {
        for (ITableColumnModelListener<T> listener : listeners) {
            listener.columnVisibilityChanged(column);
        }
    }

    protected void fireColumnWidthChanged(JSTableColumnModel<T> column) {
        for (ITableColumnModelListener<T> listener : listeners) {
            listener.columnWidthChanged(column);
        }
    }

    private void fireAllColumnsRemoved() {
        for (ITableColumnModelListener<T> listener : listeners) {
            listener.allColumnsRemoved();
        }
    }

    private void fireColumnsSet() {
        for (ITableColumnModelListener<T> listener : listeners) {
            listener.columnsSet();
        }
    }

    /**
     * Notifies listeners that the header of a column has changed.
     * 
     * @param column
     *            the column for which header has changed.
     */
    public void fireColumnHeaderChanged(JSTableColumnModel<T> column) {
        for (ITableColumnModelListener<T> listener : listeners) {
            listener.columnHeaderChanged(column);
        }
    }

    /**
     * Gets the column that is used to render the tree, or <code>null</code>
     * if none has been set.
     */
    public JSTableColumnModel<T> getColumnForTree() {
        // The tree is only drawn when this column is set; it may be null.
        return columnForTree;
    }

    /**
     * Sets the column that is used to render the tree.
     */
    public void setColumnForTree(JSTableColumnModel<T> columnForTree) {
        this.columnForTree = columnForTree;
    }

    /**
     * Depending on node's row data, tells if this node must be rendered without
     * cells. If this node is rendered without cells, see also
     * {@link #renderRowWithoutCells(IHTMLJsBuilder, Object)} and
     * {@link #getRowWithoutCellsStyle(Object)}. Default implementation returns
     * <code>false</code>.
     * 
     * @param data
     *            row data of rendered node.
     */
    public boolean isRowWithoutCells(T data) {
        // Subclasses override these three hooks together to render rows with no cells.
        return false;
    }

    /**
     * Renders HTML for node that does not contain table cells in it. Default
     * implementation renders nothing.
     *  
     * @param builder builder where HTML for rendering of node with no cells must be provided.
     * @param data data of node that requires additional rendering
     */
    public void renderRowWithoutCells(IHTMLJsBuilder builder, T data) {
    }

    /**
     * Gets the style for a row for which {@link #isRowWithoutCells(Object)}
     * returns <code>true</code>. Default implementation returns empty string.
     * See also {@link #renderRowWithoutCells(IHTMLJsBuilder, Object)} method.
     * 
     * @param data current row's data
     * @return style of the row rendered with no cells
     */
    public String getRowWithoutCellsStyle(T data) {
        return ""; //$NON-NLS-1$
    }
}
