/*
 * Shows a collapsible preview panel holding a flat, sortable tree table, filled from data that a
 * subclass loads asynchronously. A subclass supplies the columns, each a SortableColumnModel that
 * renders and compares one string value, and implements loadData, which hands a list to a
 * DataLoadedCallback. On render the preview panel is registered and rendered, then a timer polls
 * every 100 ms until the panel's content cell exists. After that the data is loaded and sorted
 * into nodes, and a second poll waits for the table's main element before the nodes are added to
 * the root. Both timers are cancelled when the preview panel is unregistered.
 */
package com.cydevia.alm.ui.shared.wiki.license;

import com.google.gwt.user.client.Timer;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractTablePanel<T> extends HTMLJsWidget {
    private JTreeModel<T> model;
    private JSTreeTable<T> table;
    private JSPreviewPanel previewPanel;
    private HTMLContainer container;
    private Timer loadPreviewTimer;
    private Timer loadTableTimer;

    /**
     * Base for every column of this table: the header text serves as both column id and header,
     * and both rendering and sorting use getStringValue.
     */
    protected abstract class SortableColumnModel extends JSTableColumnModel<T> {
        private String header;
        
        public SortableColumnModel(JSTableColumnsModel<T> columnsModel, String header) {
            super(columnsModel, true, true, true, 200, false, "left");
            this.header = header;
        }

        @Override
        public String getId() {
            // Because the header is the id, two columns with the same localized header would
            // report the same id.
            return header;
        }
        
        @Override
        public void renderColumnHeader(IHTMLJsBuilder builder) {
            builder.appendText(header);
        }
        
        public abstract String getStringValue(T data);
        
        @Override
        public void renderColumnValue(IHTMLJsBuilder builder, T data, IHTMLJsContainerWidget container) {
            builder.appendText(getStringValue(data));
        }
        
        /**
         * Compares string values lexically and negates the result for descending order; for
         * example "amy" against "bob" is negative ascending and positive descending. A null string
         * value throws NullPointerException.
         */
        public int compare(JTreeModelNode<T> o1, JTreeModelNode<T> o2) {
            String s1 = getStringValue(o1.getData());
            String s2 = getStringValue(o2.getData());
            return isAscendingSort() ? s1.compareTo(s2) : -s1.compareTo(s2);
        }
    }
    
    /**
     * Lets loadData deliver its result asynchronously; the list must be non-null, because its size
     * is read immediately.
     */
    protected abstract class DataLoadedCallback {
        protected abstract void dataLoaded(List<T> data);
    }
    
    /**
     * Sets up the empty model, the columns, a table with selection and height changes disabled,
     * and the bordered container, but nothing is rendered until render is called.
     */
    public AbstractTablePanel(String panelTitle, boolean expanded) {
        JTreeModelNode<T> root = new JTreeModelNode<T>("", "", "", true, null, true, null,
                null);
        model = new JTreeModel<T>(root);
        
        JSTableColumnsModel<T> columnsModel = createColumnsModel();
        
        table = new JSTreeTable<T>(model, null, columnsModel, false, false);
        table.selectionAllowed = false;
        table.setAllowHeightChange(false);
        
        container = new HTMLSimpleContainer();
        container.setContent(table);
        container.setStyles("border:1px solid #BABABA;padding:1px;");
                
        previewPanel = new JSPreviewPanel(panelTitle, expanded) {
            @Override
            protected void expand() {
                // The container is set as content both before and after sizeChanged, so the panel
                // ends up holding it whatever the resize step does.
                super.expand();
                setContent(AbstractTablePanel.this.container);
                sizeChanged();
                setContent(AbstractTablePanel.this.container);
            }
            
            @Override
            public void unregistered() {
                // Stops both polling timers once the panel is removed; otherwise they would keep
                // rescheduling themselves against a detached panel.
                super.unregistered();
                if (loadPreviewTimer != null) {
                    loadPreviewTimer.cancel();
                }
                if (loadTableTimer != null) {
                    loadTableTimer.cancel();
                }
            }
        };
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // The preview panel is registered with the builder's parent widget before it is rendered,
        // then content loading starts.
        builder.getParentWidget().registerChild(previewPanel);
        previewPanel.render(builder);            
        setPreviewPanelContent();
    }

    /**
     * Polls until the preview panel's content cell exists. A single lazily created timer is reused
     * and rescheduled 100 ms out, so repeated calls do not create extra timers.
     */
    private void setPreviewPanelContent() {
        if (previewPanel.getContentTd() == null) {
            if (loadPreviewTimer == null) {
                loadPreviewTimer = new CydeviaTimer() {
                    @Override
                    public void run() {
                        setPreviewPanelContent();
                    }
                };
            }
            loadPreviewTimer.schedule(100);
        } else {
            previewPanel.setContent(container);

            loadData(new DataLoadedCallback() {
                @Override
                protected void dataLoaded(List<T> data) {
                    List<JTreeModelNode<T>> children = new ArrayList<JTreeModelNode<T>>(data.size());

                    // Each item becomes a leaf node labelled by its toString, with the item itself
                    // kept as the node's data for the columns.
                    for (T item : data) {
                        children.add(new JTreeModelNode<T>(item.toString(), null, null, false, null, true, item,
                                null, null));
                    }
                    
                    // Sorting before insertion makes the first display match the sorting columns'
                    // current directions.
                    sortModel(table.getColumnsModel(), children);
                    
                    setTableContent(children);
                }
            });
        }
    }
    
    private void setTableContent(final List<JTreeModelNode<T>> children) {
        // Same polling pattern as the preview content, this time waiting for the table's main
        // element before rows can be added to the root.
        if (table.getMain() == null) {
            if (loadTableTimer == null) {
                loadTableTimer = new CydeviaTimer() {
                    @Override
                    public void run() {
                        setTableContent(children);
                    }
                };
            }
            loadTableTimer.schedule(100);
        } else {
            model.getRootNode().addChildren(children);
        }
    }
    
    protected abstract void loadData(DataLoadedCallback callback);
    
    /**
     * Every column returned by createColumns is added both as a displayed column and as a sorting
     * column, in the same order.
     */
    private JSTableColumnsModel<T> createColumnsModel() {
        final JSTableColumnsModel<T> columnsModel = new JSTableColumnsModel<T>();
        Collection<SortableColumnModel> columns = createColumns(columnsModel);
        
        columnsModel.columns().addAll(columns);
        columnsModel.sortingColumns().addAll(columns);
        columnsModel.addModelSortingListener(new JSTableColumnsModel.DefaultTableColumnSortingListener<T>() {
            @Override
            public void sortingChanged() {
                super.sortingChanged();
                // When a header changes sorting, the root's children are re-sorted with the new
                // directions and all rows are redrawn.
                sortModel(columnsModel, model.getRootNode().getChildren());
                table.reRenderRows();
            }
        });
        
        return columnsModel;
    }

    protected void sortModel(final JSTableColumnsModel<T> columnsModel, List<JTreeModelNode<T>> nodes) {
        // Collections.sort is stable, so rows that compare equal on every sorting column keep
        // their previous relative order.
        Collections.sort(nodes, createComparator(columnsModel));
    }
    
    /**
     * The sorting columns are tried in order and the first non-zero comparison wins, so later
     * columns only break ties; with no sorting columns every pair compares equal. The cast holds
     * because createColumnsModel adds only SortableColumnModel instances.
     */
    private Comparator<JTreeModelNode<T>> createComparator(final JSTableColumnsModel<T> columnsModel) {
        return new Comparator<JTreeModelNode<T>>() {
            public int compare(JTreeModelNode<T> o1, JTreeModelNode<T> o2) {
                int result = 0;
                for (JSTableColumnModel<T> columnModel : columnsModel.sortingColumns()) {
                    result = ((SortableColumnModel) columnModel).compare(o1, o2);
                    if (result != 0) {
                        break;
                    }
                }
                return result;
            }
        };
    }
    
    /**
     * The returned order sets both the left-to-right display order and the tie-break order used
     * when sorting.
     */
    protected abstract Collection<SortableColumnModel> createColumns(JSTableColumnsModel<T> columnsModel);
}
