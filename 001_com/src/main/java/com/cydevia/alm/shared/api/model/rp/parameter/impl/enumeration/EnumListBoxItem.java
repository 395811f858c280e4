/*
 * Adapts a renderable shared item for a filterable list box. The id is kept as given, the widget
 * is an HTML label rendered from the item once and then cached, and filtering is a substring test
 * on the item label.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.listbox.FilterableListBoxItem;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;

public class EnumListBoxItem<T extends SharedItem & Renderable> implements FilterableListBoxItem {

    public final static String itemDebugId = "cydevia-sharedItemToListBoxItem-item";

    @NotNull
    private final T item;
    @NotNull
    private final String id;

    /**
     * Created on the first getUiProxy call and returned on every later call, whatever context is
     * passed then.
     */
    private SharedLabel widget;

    public EnumListBoxItem(@NotNull final String id, @NotNull final T item) {
        this.id = id;
        this.item = item;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (widget == null) {
            final HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
            item.render(builder);
            widget = context.create().simple().htmlLabel(builder.toString())
                    .ensureDebugId(itemDebugId);
        }

        return widget;
    }

    @Override
    public boolean matches(@NotNull String filter) {
        // Only the label is lowercased and the filter is used as passed, so label "High" matches
        // "hi" but not "Hi".
        return item.getLabel().toLowerCase().contains(filter);
    }
}
