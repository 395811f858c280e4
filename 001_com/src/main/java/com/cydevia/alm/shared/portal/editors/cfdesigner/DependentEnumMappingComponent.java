/*
 * Builds a four-row, one-column grid that shows, from top to bottom, an enumeration name label, a
 * search box, a list of dependent enum options and a two-button control panel. The list box has
 * two filters. One is a SearchComponentFilter tied to the search box, added once at construction.
 * The other keeps only selected items, and the control panel adds or removes it. Callers fill the
 * list through update or setItems, set each item's checked state from a set of mapped ids with
 * updateItems, and then call filter to apply the filters again. The nested
 * DependentEnumListBoxItem holds a selected flag and an HTML label that is built once, whose
 * checked style follows that flag.
 */
package com.cydevia.alm.shared.portal.editors.cfdesigner;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.config.internal.EnumOption;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DependentEnumMappingComponent {

    /**
     * Added as an extra style name on the list box, so it does not replace the list box's primary
     * style.
     */
    public static final String LIST_BOX_STYLE = "cydevia-DependentEnum-DependentEnumComponent-ListBox";

    @NotNull
    private UiContext context;

    @NotNull
    private SharedGrid mainGrid;

    private SharedListBox<DependentEnumListBoxItem> listBox;

    private SharedSearchComponent filter;

    public DependentEnumMappingComponent(@NotNull final UiContext context, @NotNull final String enumerationName,
            @NotNull final StrictListImpl<DependentEnumListBoxItem> dependentListItems) {
        this.context = context;

        // Row 0 holds the name label, row 1 the search box, row 2 the list box and row 3 the
        // control panel; the private cell getters below hard-code these indices, so resize and the
        // getters must change together.
        mainGrid = context.create().composite().grid().resize(4, 1);
        createEnumerationNameLabel(enumerationName);
        // Must run before createListBox, because the list box's search filter and the
        // registerViewer call both read the filter field, which is only assigned here.
        createSearch();
        createListBox(dependentListItems);
    }

    private void createEnumerationNameLabel(@NotNull final String enumerationName) {
        final SharedLabel label = context.create().simple().label(enumerationName + context.localization().getString("definition.colon"))
                .setStylePrimaryName("cydevia-DependentEnum-EnumComponent-NameLabel");
        getEnumarationNameCell().setWidget(label);
    }

    private void createSearch() {
        filter = context.create().input().search().setStylePrimaryName("cydevia-DependentEnum-EnumComponent-Search");
        getSearchBoxCell().setWidget(filter);
    }

    private void createListBox(@NotNull final StrictListImpl<DependentEnumListBoxItem> dependentListItems) {
        listBox = context.create().listBox().plain();
        listBox.addStyleName(LIST_BOX_STYLE);
        getListBoxCell().setWidget(listBox);
        // The search filter is never removed; registerViewer connects the search component to this
        // list box.
        listBox.addFilter(createFilter());
        filter.registerViewer(listBox);
        listBox.setItems(dependentListItems);
        // Runs last because the control panel keeps a reference to listBox, which has to be
        // assigned by then.
        createControlPanelWithFilter();
    }

    @NotNull
    private SharedViewerFilter<DependentEnumListBoxItem> createFilter() {
        return new SearchComponentFilter<>(filter);
    }

    private void createControlPanelWithFilter() {
        // This local shadows the search field of the same name; it passes only items whose
        // selected flag is true, and the control panel turns it on or off.
        final SharedViewerFilter<DependentEnumListBoxItem> filter = new SharedViewerFilter<DependentEnumListBoxItem>() {
            @Override
            public boolean select(@NotNull final DependentEnumListBoxItem item) {
                return item.isSelected();
            }
        };
        // false makes the control panel label its second button "selected" instead of "mapped".
        final EnumMappingListBoxControlPanel<DependentEnumListBoxItem> controlPanel = new EnumMappingListBoxControlPanel<DependentEnumListBoxItem>(context, filter, listBox,
                false);
        getSelectionCell().setWidget(controlPanel.getWidget());
    }

    public void update(@NotNull final StrictListImpl<DependentEnumListBoxItem> items) {
        listBox.setItems(items);
    }

    public void setEnabled(final boolean enabled) {
        listBox.setEnabled(enabled);
    }

    /**
     * Applies the active filters again, for example after updateItems changed which items are
     * selected while the selected-only filter is on.
     */
    public void filter() {
        listBox.filter();
    }

    /**
     * The Runnable is wrapped so that the event argument is dropped; each call registers one more
     * handler.
     */
    public void addItemClickHandler(@NotNull final Runnable clickHandler) {
        listBox.addItemClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                clickHandler.run();
            }
        });
    }

    public void selectItem(@Nullable final DependentEnumListBoxItem item) {
        listBox.setSelectedItem(item);
    }

    @Nullable
    public DependentEnumListBoxItem getSelectedItem() {
        return listBox.getSelectedItem();
    }

    /**
     * For each item the list box returns, sets selected to whether the item's option id is in the
     * set and restyles its checkbox; for example, with set {"a"} the item with id "a" becomes
     * checked and all others unchecked. Filtering is not run again here.
     */
    public void updateItems(@NotNull final Set<String> set) {
        for (final DependentEnumListBoxItem item : listBox.getItems()) {
            item.update(set);
        }
    }

    public void setItems(@NotNull final StrictListImpl<DependentEnumListBoxItem> items) {
        listBox.setItems(items);
    }

    @NotNull
    private SharedGridCell getEnumarationNameCell() {
        return mainGrid.getCell(0, 0);
    }

    @NotNull
    private SharedGridCell getSelectionCell() {
        return mainGrid.getCell(3, 0);
    }

    @NotNull
    private SharedGridCell getListBoxCell() {
        return mainGrid.getCell(2, 0);
    }

    @NotNull
    private SharedGridCell getSearchBoxCell() {
        return mainGrid.getCell(1, 0);
    }

    @NotNull
    public SharedWidget<?> getWidget() {
        return mainGrid;
    }

    /**
     * List entry for one dependent option; its selected flag is separate from the list box's own
     * selected item.
     */
    public static class DependentEnumListBoxItem extends AbstractEnumListBoxItem {
        public static final String LIST_BOX_ITEM_STYLE = "cydevia-DependentEnum-DependentEnumComponent-ListBox-Item";

        private boolean selected;

        /**
         * Built on the first getUiProxy call and reused after that; updateCheckBox changes only
         * its style.
         */
        private transient SharedHtmlLabel widget;

        private DependentEnumListBoxItem() {
        }

        public DependentEnumListBoxItem(@NotNull final EnumOption enumOption) {
            super(enumOption);
        }

        @Override
        @NotNull
        public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
            if (widget == null) {
                final HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
                // The empty fakeCheckBox div comes before the icon; the checked style name that
                // updateCheckBox toggles on the label decides how it looks.
                builder.html("<div id=\"fakeCheckBox\" ></div>" + getIconHtml());
                builder.text(enumOption.getLabel());
                widget = (SharedHtmlLabel) context.create().simple().htmlLabel(builder.toString()).setTitle(getTooltip())
                        .setStylePrimaryName(LIST_BOX_ITEM_STYLE);
            }
            return widget;
        }

        /**
         * Expects getUiProxy to have run first, because widget is assigned only there.
         */
        private void updateCheckBox() {
            if (isSelected()) {
                widget.addStyleName("cydevia-DependentEnum-DependentEnumComponent-ListBox-Item-Checked");
            } else {
                widget.removeStyleName("cydevia-DependentEnum-DependentEnumComponent-ListBox-Item-Checked");
            }
        }

        /**
         * Example: with mappingTo {"x","y"}, an item whose option id is "y" is selected and gets
         * the checked style, while id "z" loses it.
         */
        public void update(@NotNull final Set<String> mappingTo) {
            setSelected(mappingTo.contains(enumOption.getId()));
            updateCheckBox();
        }

        public void setSelected(final boolean isSelected) {
            this.selected = isSelected;
        }

        public boolean isSelected() {
            return selected;
        }

        @Nullable
        public String getLabel() {
            return enumOption.getLabel();
        }

    }

}
