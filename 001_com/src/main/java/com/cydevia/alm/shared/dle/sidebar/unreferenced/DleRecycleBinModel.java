/*
 * Collects the work items of a document whose ids are not in a given id set, and shows them in a
 * sidebar grid with one row per item: a checkbox, a label and an insert button. On the server,
 * initialize walks the document's items once, keeps those that are missing from the set and that
 * initialize without error, and sorts them by id. getUiProxy then builds the scroll panel and grid
 * from that list, once. After that, row i of the grid must always match items.get(i);
 * insertWidgetsFor and removeWidgetsFor keep that match while moving ids out of or back into the
 * set. setSidebar must be called before any click handler, insert or remove runs, because all of
 * them go through the sidebar.
 */
package com.cydevia.alm.shared.dle.sidebar.unreferenced;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.internal.Optimizations;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEvent;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEventHandler;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleRecycleBinModel implements CanBeInitializedOnServer, HasUiProxy
{

    public static final String GRID_STYLE = "cydevia-dle-SidebarRecycleBin-Grid";
    /**
     * Orders items by String.compareTo on their ids, so the order is lexicographic: an id "WI-10"
     * sorts before "WI-9".
     */
    private static Comparator<DleUnreferencedWorkItem> itemComparator = new Comparator<DleUnreferencedWorkItem>()
    {
        @Override
        public int compare(DleUnreferencedWorkItem o1, DleUnreferencedWorkItem o2)
        {
            return o1.getReference().id().compareTo(o2.getReference().id());
        }
    };

    private DleRecycleBinModel()
    {
    }

    /**
     * The set is stored as given, not copied. insertWidgetsFor later removes ids from it and
     * removeWidgetsFor adds ids to it, so the caller's set sees those changes.
     */
    public DleRecycleBinModel(@NotNull DocumentReference documentReference, HashSet<String> workItemIdsFromDocument)
    {
        this.documentReference = documentReference;
        this.workItemIdsFromDocument = workItemIdsFromDocument;
    }

    void setSidebar(@NotNull DleRecycleBinSidebar sidebar)
    {
        this.sidebar = sidebar;
    }

    private DleRecycleBinSidebar sidebar;
    private DocumentReference documentReference;
    private HashSet<String> workItemIdsFromDocument;
    /**
     * Kept sorted by id. Once the grid exists, index i here is grid row i.
     */
    private ArrayList<DleUnreferencedWorkItem> items = new ArrayList<>();

    @Override
    @GwtIncompatible
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction)
    {
        // Runs the scan with Optimizations.ALL on the transaction. The wrapper returns null
        // because the only result is the filled items list.
        transaction.utils().executeWithOptimizations(Optimizations.ALL, new RunnableWithResult<Void>()
        {

            @Override
            @Nullable
            public Void run()
            {
                initializeImpl(transaction);
                return null;
            }
        });

    }

    @GwtIncompatible
    private void initializeImpl(@NotNull InternalReadOnlyTransaction transaction)
    {
        Document document = documentReference.getOriginal(transaction);

        IterableWithSize<WorkItem> allWorkItems = document.items();

        for (WorkItem workItem : allWorkItems)
        {
            // Only items whose id is absent from the set become entries. For example, document
            // items A, B, C with the set {A, C} yield only B.
            if (!workItemIdsFromDocument.contains(workItem.getReference().id()))
            {
                DleUnreferencedWorkItem dleWorkItemForInsert = new DleUnreferencedWorkItem(documentReference, workItem.getReference().getCurrent(), false);
                dleWorkItemForInsert.initialize(transaction);

                // An item whose own initialize reports an error is dropped without notice, so the
                // list can be shorter than the number of missing ids.
                if (!dleWorkItemForInsert.hasError())
                {
                    items.add(dleWorkItemForInsert);
                }
            }
        }
        // Sorting here is what lets insertWorkItem later find a slot with a simple forward scan.
        Collections.sort(items, itemComparator);
    }

    /**
     * The UI fields are transient, so Java serialization skips them. They are only filled by
     * getUiProxy.
     */
    private transient SharedScrollPanel scrollPanel;
    private transient SharedGrid grid;

    /**
     * Tracks the single insert button that mouse-over has made visible, so it can be hidden when
     * another row is hovered.
     */
    private transient SharedWidget lastVisibleInsertButton;
    private transient UiContext context;

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context)
    {
        // The widgets are built only on the first call. Later calls return the same panel, and the
        // context they pass is ignored. The context stored here is used for every widget created
        // afterwards.
        if (scrollPanel == null)
        {

            this.context = context;

            scrollPanel = context.create()
                    .composite()
                    .scroll()
                    .setVerticalScrollbarCanBeVisible(true)
                    .setHorizontalScrollbarCanBeVisible(true)
                    .setStylePrimaryName("cydevia-dle-SidebarScrollPanel");
            grid = createGrid();
            scrollPanel.setContent(grid);

        }

        return scrollPanel;
    }

    private SharedGrid createGrid()
    {
        // The grid has three columns: checkbox, label and insert button. Column 1, the label, is
        // stretched to full width.
        final SharedGrid grid = context.create().composite().grid().resize(items.size(), 3).setStylePrimaryName(GRID_STYLE);
        for (int i = 0; i < items.size(); i++)
        {
            fillGridRow(grid, items.get(i), i);
        }
        grid.setColumnWidth(1, "100%");
        return grid;
    }

    private void fillGridRow(@NotNull SharedGrid grid, @NotNull DleUnreferencedWorkItem item, int index)
    {
        addCheckboxWithLabel(item.getLabel(), grid, index);
        addInsertButton(grid, index);
    }

    private void addCheckboxWithLabel(String labelHtmlText, @NotNull final SharedGrid grid, int index)
    {
        final SharedCheckbox checkbox = context.create().button().checkbox();
        final SharedEventHandler checkboxClickHandler = new SharedEventHandler()
        {

            @Override
            public void handle(@Nullable SharedEvent event)
            {
                // If this checkbox is now checked, the toolbar gets true straight away. Otherwise
                // the code scans all rows to see whether any checkbox is still checked.
                sidebar.updateToolbar(checkbox.getValue() ? true : !getSelectedItemsIndexes().isEmpty());
            }
        };
        checkbox.addClickHandler(checkboxClickHandler);

        SharedButton label = context.create().button().plain().setHtml(labelHtmlText).addStyleName("cydevia-dle-SidebarRecycleBin-Grid-label");

        label.addClickHandler(new SharedEventHandler()
        {

            @Override
            public void handle(@Nullable SharedEvent event)
            {
                // A label click flips the checkbox and then runs the same handler, so the toolbar
                // is updated exactly as for a direct checkbox click.
                checkbox.setValue(!checkbox.getValue());
                checkboxClickHandler.handle(event);
            }
        });

        grid.getCell(index, 0).setWidget(checkbox).setStylePrimaryName("cydevia-dle-SidebarRecycleBin-Grid-CheckBoxCell");
        grid.getCell(index, 1).setWidget(label);
    }

    private void addInsertButton(@NotNull SharedGrid grid, int index)
    {
        // The cell is captured and its row index is read only at click time. The button therefore
        // acts on its current row, even after rows above it have been inserted or removed.
        final SharedGridCell cellForInsertButton = grid.getCell(index, 2);
        SharedButton insertButton = context.create().button().plain()
                .setStylePrimaryName("cydevia-dle-SidebarRecycleBin-Grid-insertButton")
                .addClickHandler(new SharedEventHandler()
                {

                    @Override
                    public void handle(@Nullable SharedEvent event)
                    {
                        insertSelectedInDocument(cellForInsertButton.getRowIndex());
                    }
                }).setVisible(false);
        cellForInsertButton.setWidget(insertButton).setStylePrimaryName("cydevia-dle-SidebarRecycleBin-Grid-insertButtonCell");
        // Each filled row adds one more grid-wide handler. Every handler hides the last shown
        // insert button and shows the one in the hovered row's column 2, so at most one insert
        // button is visible.
        grid.addCellMouseOverHandler(new SharedGridCellEventHandler()
        {

            @Override
            public void handle(@NotNull SharedGridCellEvent event)
            {
                if (lastVisibleInsertButton != null)
                {
                    lastVisibleInsertButton.setVisible(false);
                }

                lastVisibleInsertButton = grid.getCell(event.getCell().getRowIndex(), 2).getWidget();
                lastVisibleInsertButton.setVisible(true);

            }
        });

    }

    public void insertAllSelectedInDocument()
    {
        // Moves focus to the content area before running the command. A null index is passed here,
        // whereas the single-row path passes a row index.
        sidebar.getDleModel().getContentModel().setFocusToArea();

        sidebar.getDleModel().getCommandStack()
                .executeHybridCommand(new InsertUnreferencedWorkItemCommand(
                        sidebar.getDleModel(),
                        sidebar,
                        null));
    }

    private void insertSelectedInDocument(@NotNull Integer itemIndex)
    {
        sidebar.getDleModel().getContentModel().setFocusToArea();

        sidebar.getDleModel().getCommandStack()
                .executeHybridCommand(new InsertUnreferencedWorkItemCommand(
                        sidebar.getDleModel(),
                        sidebar,
                        itemIndex));
    }

    /**
     * For each item, insertWorkItem picks its sorted slot. A slot past the last row grows the grid
     * by one row; any other slot inserts a row there. For example, with ids [A, C], inserting B
     * gives index 1 and a row is inserted; inserting D then gives index 3, equal to the row count,
     * so the grid is resized.
     */
    void insertWidgetsFor(@NotNull StrictList<DleUnreferencedWorkItem> items)
    {
        for (DleUnreferencedWorkItem workItem : items)
        {
            int index = insertWorkItem(workItem);
            if (index == grid.getRowCount())
            {
                grid.resize(index + 1, 3);
            }
            else
            {
                grid.insertRow(index);
            }

            fillGridRow(grid, workItem, index);
            // The id leaves the set once the item is shown here.
            workItemIdsFromDocument.remove(workItem.getReference().id());
        }
    }

    // Inserts the item keeping the list sorted by id and returns its position.
    private int insertWorkItem(@NotNull DleUnreferencedWorkItem item)
    {
        int result = 0;
        int size = items.size();

        // The scan stops at the first item with a larger id. Because the test is >= 0, a new item
        // goes after equal ids: inserting B into [A, B, C] gives index 2.
        while (result < size && itemComparator.compare(item, items.get(result)) >= 0)
        {
            result++;
        }

        items.add(result, item);

        return result;
    }

    /**
     * The indexes must be ascending row positions, as getSelectedItemsIndexes returns them.
     */
    void removeWidgetsFor(@NotNull StrictList<Integer> indexes)
    {
        // When there are as many indexes as items, every row is taken as removed. All ids return
        // to the set, and the list and the grid are emptied in one step.
        if (indexes.size() == items.size())
        {
            for (DleUnreferencedWorkItem wotkItem : items)
            {
                workItemIdsFromDocument.add(wotkItem.getReference().id());

            }
            items.clear();
            grid.resize(0, 3);
            lastVisibleInsertButton = null;
        }
        else
        {
            // Rows are removed from the highest index down, so each removal leaves the lower
            // indexes still to be processed unchanged. For example, [1, 3] removes row 3 and then
            // row 1.
            for (int i = indexes.size() - 1; i >= 0; i--)
            {
                int index = indexes.get(i).intValue();
                workItemIdsFromDocument.add(items.get(index).getReference().id());
                items.remove(index);
                // If the removed row held the visible insert button, the reference is cleared, so
                // the next hover does not act on a widget that has left the grid.
                if (grid.getCell(index, 2).getWidget() == lastVisibleInsertButton)
                {
                    lastVisibleInsertButton = null;
                }

                grid.removeRow(index);
            }
        }

        // The toolbar state is worked out again from the checkboxes that remain.
        sidebar.updateToolbar(!getSelectedItemsIndexes().isEmpty());
    }

    /**
     * Only the checkbox values change here. The toolbar is not updated by this method.
     */
    public void selectAll(boolean selected)
    {
        int rowsCount = grid.getRowCount();

        for (int i = 0; i < rowsCount; i++)
        {
            // The cast relies on column 0 of every row holding the checkbox that
            // addCheckboxWithLabel put there.
            SharedCheckbox checkbox = (SharedCheckbox) grid.getCell(i, 0).getWidget();
            checkbox.setValue(selected);
        }
    }

    @NotNull
    StrictList<DleUnreferencedWorkItem> getSelectedItems()
    {
        return getSelectedItems(getSelectedItemsIndexes());
    }

    /**
     * The indexes are read as positions in items, so they are valid only while items and grid rows
     * still match.
     */
    @NotNull
    StrictList<DleUnreferencedWorkItem> getSelectedItems(StrictList<Integer> indexes)
    {
        StrictListImpl<DleUnreferencedWorkItem> result = new StrictListImpl<>();

        for (Integer index : indexes)
        {
            result.add(items.get(index.intValue()));
        }

        return result;
    }

    @NotNull
    StrictList<Integer> getSelectedItemsIndexes()
    {
        StrictList<Integer> result = new StrictListImpl<>();

        int rowCount = grid.getRowCount();
        for (int i = 0; i < rowCount; i++)
        {
            SharedCheckbox checkbox = (SharedCheckbox) grid.getCell(i, 0).getWidget();

            if (checkbox.getValue())
            {
                result.add(Integer.valueOf(i));
            }
        }

        return result;
    }

    @NotNull
    StrictList<Integer> getItemsIndexes(@NotNull StrictList<DleUnreferencedWorkItem> items)
    {
        StrictList<Integer> result = new StrictListImpl<>();

        for (DleUnreferencedWorkItem currentWorkItem : items)
        {
            String id = currentWorkItem.getReference().id();
            for (int i = 0; i < this.items.size(); i++)
            {
                DleUnreferencedWorkItem existingWorkItem = this.items.get(i);
                if (id.equals(existingWorkItem.getReference().id()))
                {
                    result.add(Integer.valueOf(i));
                    break;
                }
            }

        }

        return result;
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }
}
