/*
 * Shows the page parameters chosen for a page-parameters-list parameter and lets the user change
 * them. The viewer displays the chosen labels as one comma-separated line, and its button opens a
 * multi-value selector. The choices come from the parameter's static page parameters, keyed by ID.
 * Stored IDs are matched against those keys, so an ID with no matching entry is neither shown nor
 * preselected. On confirmation the selected items are mapped back to IDs and written to the
 * parameter, whose setValue calls updateUi here to refresh the text.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.parameters;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.NoncollapsibleParameterEditor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration.MultiLineViewerWithButton;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictTransformer;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.listbox.FilterableListBoxItem;
import com.cydevia.alm.shared.widget.multi.MultiValueSelector;
import com.cydevia.alm.shared.widget.multi.MultiValueSelectorImpl;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PageParametersListParameterEditor extends NoncollapsibleParameterEditor<PageParametersListParameterImpl> {

    /**
     * Debug ID given to every item label that the selector shows.
     */
    public static final String itemDebugId = "cydevia-pageParametersListParameterEditor-item";

    /**
     * Summary line of selected labels; its button handler opens the selection dialog.
     */
    @NotNull
    private final MultiLineViewerWithButton viewer;

    public PageParametersListParameterEditor(@NotNull PageParametersListParameterImpl parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);
        viewer = new MultiLineViewerWithButton(context, new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                selectParameters();
            }
        });
        viewer.setEnabled(true, context.localization().getString("richpages.enum.multi.labelTooltip", new String[] { parameter.label() }));
        // updateUi writes into viewer, so it can only run after viewer is assigned above.
        updateUi();
        contentPanel.add(viewer.getWidget());
    }

    private void selectParameters() {
        Map<String, PageParameterListItem> availableItems = getAvailableItems();

        // With no static page parameters to pick from, an alert is shown instead of opening an
        // empty dialog.
        if (availableItems.isEmpty()) {
            context.browserProxy().alert(context.localization().getString("richpages.parameter.pageParametersList.noParametersDefined"));
            return;
        }

        // Choices keep the iteration order of the static parameter map, because getAvailableItems
        // fills a LinkedHashMap.
        showSelectDialog(new StrictListImpl<>(availableItems.values()).toImmutable(), getSelectedItems(availableItems));
    }

    @SuppressWarnings({ "PMD.OnlyOneReturn" })
    @NotNull
    private ImmutableStrictList<PageParameterListItem> getSelectedItems(@NotNull Map<String, PageParameterListItem> availableItems) {
        StrictListImpl<PageParameterListItem> selected = new StrictListImpl<>();
        ReadOnlyStrictList<String> value = parameter.getValue();
        for (String id : value) {
            PageParameterListItem item = availableItems.get(id);
            if (item != null) {
                selected.add(item);
            }
        }
        return selected.toImmutable();
    }

    @NotNull
    private Map<String, PageParameterListItem> getAvailableItems() {
        // Items are rebuilt on every call, so each dialog and each refresh gets new items with no
        // cached label widgets.
        Map<String, PageParameterListItem> availableItems = new LinkedHashMap<String, PageParameterListItem>();

        Set<Map.Entry<String, RichPageParameterInternal>> entrySet = parameter.getStaticPageParameters().entrySet();
        for (Map.Entry<String, RichPageParameterInternal> entry : entrySet) {
            availableItems.put(entry.getKey(), new PageParameterListItem(entry.getKey(), entry.getValue()));
        }
        return availableItems;
    }

    private void showSelectDialog(@NotNull ImmutableStrictList<PageParameterListItem> availableItems, @NotNull ImmutableStrictList<PageParameterListItem> selected) {
        final MultiValueSelector<PageParameterListItem> selector = new MultiValueSelectorImpl<PageParameterListItem>(context);
        // The runnable runs when the selector closes; the value only changes if the user
        // confirmed.
        selector.setAvailable(availableItems).setSelected(selected).show(contentPanel, new Runnable() {

            @Override
            public void run() {
                if (selector.wasConfirmed()) {
                    // Taken before setValue so it can be compared with the new list below.
                    ReadOnlyStrictList<String> oldValue = parameter.getValue();
                    parameter.setValue(selector.getSelected().toTransformed(new StrictTransformer<PageParameterListItem, String>() {

                        @Override
                        @NotNull
                        public String transform(@NotNull PageParameterListItem element) {
                            return element.id;
                        }
                    }));
                    // Confirming without a real change does not call valueChanged.
                    if (!oldValue.equals(parameter.getValue())) {
                        callback.valueChanged();
                    }
                }
            }
        });
    }

    @Override
    protected void updateUi() {
        // Labels are joined with ", ", so labels A and B give "A, B". An empty selection gives an
        // empty fragment.
        ImmutableStrictList<PageParameterListItem> items = getSelectedItems(getAvailableItems());

        HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();

        boolean isFirst = true;
        for (PageParameterListItem item : items) {
            if (!isFirst) {
                builder.text(", ");
            }
            isFirst = false;
            builder.text(item.pageParameter.label());
        }
        viewer.setHtml(builder.toString());
    }

    public void validate() {
        // nothing to validate
    }

    /**
     * Pairs a page parameter ID with its parameter for the selector; filtering goes by label.
     */
    private static class PageParameterListItem implements FilterableListBoxItem {

        @NotNull
        private final String id;
        @NotNull
        private RichPageParameterInternal pageParameter;
        /**
         * Stays null until getUiProxy first runs, and after that the same label is returned.
         */
        private SharedLabel widget;

        public PageParameterListItem(@NotNull String id, @NotNull RichPageParameterInternal pageParameter) {
            this.id = id;
            this.pageParameter = pageParameter;
        }

        @Override
        public @NotNull
        SharedWidget<?> getUiProxy(@NotNull UiContext context) {
            if (widget == null) {
                widget = context.create().simple().label(pageParameter.label()).ensureDebugId(itemDebugId);
            }
            return widget;
        }

        @Override
        public boolean matches(@NotNull String filter) {
            // Matching ignores case and looks for a substring, so filter "Pro" matches label "my
            // project".
            return pageParameter.label().toLowerCase().contains(filter.toLowerCase());
        }
    }

}
