/*
 * Builds a scrollable vertical list of toggle buttons, one per item, and reports which items are
 * toggled or visible. setItems removes the old buttons and creates a Row per item. Each Row adds
 * itself to rows and builds its button only if no equal item is already present. Every button
 * click goes to the single value-changed listener. Filters only change button visibility, and both
 * getSelectedItems and getVisibleItems read the buttons' current state rather than keeping
 * separate lists.
 */
package com.cydevia.alm.shared.widget.button;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedViewer;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.item.SharedItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A selector producing a scrollable panel of toggle buttons.
 *
 * @param <E> The item class (of the produced list).
 */
public class SharedMultiValueSelector<E extends SharedItem> extends SharedDelegateWidget<SharedMultiValueSelector, SharedMultiValueSelector> implements SharedViewer<E> {

    public static final String SELECTED_ICON_URL = "/cydevia/ria/images/bubble_panel/checkmark.png";

    /**
     * Style name of a single element (toggle button).
     */
    public static final String ELEMENT = "cydevia-MultiValueSelector-Element";

    private final HashSet<SharedItem> selectedItems = new HashSet<>();

    private LinkedHashSet<SharedMultiValueSelector<E>.Row> rows = new LinkedHashSet<>();

    private SharedEventHandler valueChangedListener;

    /**
     * The delegate for this widget.
     */
    protected SharedScrollPanel scrollPanel;

    private SharedPanel panel;

    @NotNull
    private final StrictListImpl<SharedViewerFilter<E>> filters = new StrictListImpl<>();

    @NotNull
    private final UiContext context;

    private class Row implements SharedEventHandler {
        public SharedToggleButton button;
        public final E item;

        /**
         * The Row is kept only through rows, so a duplicate item in the list passed to setItems
         * gets no button and its Row is dropped.
         */
        public Row(E item) {
            this.item = item;
            if (rows.add(this)) {
                addWidgets();
            }
        }

        private void addWidgets() {
            // The Row itself is the click handler, so each toggle of this button reaches
            // fireValueChanged.
            button = context.create().button().toggle().addClickHandler(this).setStylePrimaryName(ELEMENT);
            HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
            // The checkmark image is written first for every row, ahead of the item's own content.
            builder.tag().img().attributes().id("multiValueSelector-checkbox")
                    .src(HtmlLinkFactory.fromEncodedRelativeUrl(SELECTED_ICON_URL));
            // Renderable items write their own HTML; other items get an optional icon image
            // followed by their label in a span.
            if (item instanceof Renderable) {
				((Renderable) item).render(builder);
            } else {
                if (item.getIcon() != null) {
                    builder.tag().img().attributes().id("multiValueSelector-image").src(HtmlLinkFactory.fromEncodedUrl(item.getIcon()));
                }
                builder.tag().span().append().text(item.getLabel());
            }
            button.setHtml(builder.toString());
            button.setTitle(item.getTooltip());
            panel.add(button);
        }

        /**
         * Hash and equality follow the item alone, which is what lets the rows set reject a second
         * Row for an equal item.
         */
        @Override
        public int hashCode() {
            return item.hashCode();
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            @SuppressWarnings("unchecked")
            Row other = (Row) obj;
            return ObjectUtils.areEqual(item, other.item);
        }

        @Override
        public void handle(@Nullable SharedEvent event) {
            fireValueChanged(event);
        }

    }

    public SharedMultiValueSelector(@NotNull UiContext context) {
        this.context = context;
        scrollPanel = context.create().composite().scroll().setHorizontalScrollbarCanBeVisible(false).setStylePrimaryName("cydevia-MultiValueSelector-ScrollPanel");
        scrollPanel.setContent(panel = context.create().composite().verticalPanel().verticalAlignment().middle().setStylePrimaryName("cydevia-MultiValueSelector-Panel"));
    }

    @NotNull
    public SharedMultiValueSelector<E> setItems(@NotNull ImmutableStrictList<E> items) {
        // Old buttons must leave the panel before rows is cleared, otherwise they stay on screen
        // with no Row referring to them.
        for (Row row : rows) {
            panel.remove(row.button);
        }
        rows.clear();
        for (E item : items) {
            new Row(item);
        }
        // Existing filters are reapplied so new buttons start hidden when their item fails a
        // filter.
        filter();
        return this;
    }

    @NotNull
    public ArrayList<E> getSelectedItems() {
        ArrayList<E> result = new ArrayList<>();
        for (Row row : rows) {
            if (row.button.isToggled()) {
                result.add(row.item);
            }
        }
        return result;
    }

    /**
     * This flips the state instead of setting it, so calling it twice restores the original state.
     * setToggled fires the button's click handlers, so each call also notifies the value-changed
     * listener with a null event.
     */
    public void select(@NotNull E item) {
        for (Row row : rows) {
            if (row.item.equals(item)) {
                row.button.setToggled(!row.button.isToggled());
            }
        }
    }

    /**
     * Each row ends up toggled only if its item is in the collection. setToggled fires only on a
     * real change, so rows already in the wanted state do not notify the listener.
     */
    public void setSelection(Collection<E> items) {
        selectedItems.clear();
        for (Row row : rows) {
            row.button.setToggled(items.contains(row.item));
        }
    }

    public void setValueChangedListener(SharedEventHandler valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    private void fireValueChanged(@Nullable SharedEvent event) {
        if (valueChangedListener != null) {
            valueChangedListener.handle(event);
        }
    }

    @Override
    public void addFilter(@NotNull SharedViewerFilter<E> filter) {
        filters.add(filter);
        filter();
    }

    @Override
    public void removeFilter(@NotNull SharedViewerFilter<E> filter) {
        filters.remove(filter);
        filter();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private boolean matchesFilter(@NotNull SharedItem item) {
        // An item must pass every filter; with no filters registered every item matches.
        for (SharedViewerFilter filter : filters) {
            if (!filter.select(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void filter() {
        for (Row row : rows) {
            // Hiding a button does not untoggle it, so getSelectedItems can still return items
            // that are filtered out.
            row.button.setVisible(matchesFilter(row.item));
        }
    }

    @NotNull
    public ArrayList<SharedItem> getVisibleItems() {
        ArrayList<SharedItem> result = new ArrayList<>();
        for (Row row : rows) {
            if (row.button.isVisible()) {
                result.add(row.item);
            }
        }
        return result;
    }

    @Override
    protected SharedWidget<?> getDelegate() {
        return scrollPanel;
    }
}
