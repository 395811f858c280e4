/*
 * Multi-value UI for an enumeration parameter: a read-only viewer with a button that opens a
 * selection dialog. The button runs selectItems, which offers the subclass's available items and
 * preselects those matching the current ids. When the user confirms, it writes the chosen ids to
 * the parameter and, only if they changed, notifies the callback and dependency processing.
 * setupValuesInUi renders the current ids as comma-separated labels and updates whether the viewer
 * is enabled. Because values are written straight to the parameter when the user confirms,
 * updateModel has nothing to push and reports no change.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictTransformer;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.multi.MultiValueSelector;
import com.cydevia.alm.shared.widget.multi.MultiValueSelectorImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractMultiEnumUi<T extends AbstractEnumParameterImpl, E extends AbstractEnumParameterEditor<T>> implements EnumUi {

    @NotNull
    protected final E editor;
    @NotNull
    protected final MultiLineViewerWithButton viewer;
    @NotNull
    protected final T parameter;

    public AbstractMultiEnumUi(@NotNull final E editor) {
        this.editor = editor;
        this.parameter = editor.getParameter();
        final UiContext context = editor.getContext();
        viewer = new MultiLineViewerWithButton(context, createHandler());
    }

    @NotNull
    private SharedEventHandler createHandler() {
        return new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                selectItems();
            }
        };
    }

    @NotNull
    @Override
    public SharedWidget getWidget() {
        return viewer.getWidget();
    }

    @Override
    public final boolean isMulti() {
        // Returning true lets the editor's updateUi keep this instance as long as the parameter
        // stays multi-valued.
        return true;
    }

    @Override
    public boolean updateModel() {
        return false;
    }

    @Override
    public void showProgressIndicator(final boolean show) {
        final SharedRpcAwarePanel rpcContentWrapper = editor.getRpcContentWrapper();
        if (show) {
            rpcContentWrapper.showProgress();
        } else {
            rpcContentWrapper.hideProgress();
        }
    }

    @Nullable
    private static StrictList<String> transformToIds(@NotNull final ImmutableStrictList<EnumListBoxItem> items) {
        // An empty selection maps to null, which matches how the parameter stores having no value.
        if (items.isEmpty()) {
            return null;
        }

        return new StrictListImpl<String>(items.toTransformed(new StrictTransformer<EnumListBoxItem, String>() {
            @NotNull
            @Override
            public String transform(@NotNull final EnumListBoxItem element) {
                return element.getId();
            }
        }));
    }

    @Nullable
    protected StrictList<String> getValues() {
        return parameter.values;
    }

    protected void setValues(@Nullable final StrictList<String> newValue) {
        parameter.setValues(newValue);
    }

    @NotNull
    protected abstract ImmutableStrictList<EnumListBoxItem> availableItems();

    private void selectItems() {
        final MultiValueSelector<EnumListBoxItem> selector = new MultiValueSelectorImpl<EnumListBoxItem>(editor.getContext());
        // The dialog can be confirmed with nothing selected only when the parameter allows having
        // no value.
        if (!parameter.allowNoValue) {
            selector.prohibitEmptySelection();
        }

        final ImmutableStrictList<EnumListBoxItem> availableItems = availableItems();

        selector.setAvailable(availableItems).setSelected(selectedItems(availableItems)).show(viewer.getWidget(), new Runnable() {
            @Override
            public void run() {
                if (selector.wasConfirmed()) {
                    // The old list is read before setValues replaces the parameter's list, so the
                    // comparison below sees the earlier value.
                    final ReadOnlyStrictList<String> oldValue = getValues();
                    final StrictList<String> newValue = transformToIds(selector.getSelected());
                    setValues(newValue);
                    // setValues always runs on confirm, which breaks inheritance. Notification
                    // happens only on a real change, so confirming the same selection again
                    // notifies nobody.
                    if (!ObjectUtils.areEqual(newValue, oldValue)) {
                        editor.getCallBack().valueChanged();
                        editor.processDependenciesIfIsSource();
                    }
                }
            }
        });
    }

    @NotNull
    private ImmutableStrictList<EnumListBoxItem> selectedItems(@NotNull final ImmutableStrictList<EnumListBoxItem> availableItems) {
        final StrictListImpl<EnumListBoxItem> items = new StrictListImpl<EnumListBoxItem>();
        final StrictList<String> values = getValues();
        if (values != null) {
            // The outer loop over the stored ids keeps their order in the preselection. Ids that
            // match no available item are dropped.
            for (final String currentId : values) {
                for (final EnumListBoxItem item : availableItems) {
                    final String id = item.getId();
                    if (currentId.equals(id)) {
                        items.add(item);
                        break;
                    }
                }
            }
        }

        return items.toImmutable();
    }

    protected void setupValuesInUi(@NotNull final StrictMap<String, Renderable> availableItems) {
        // Enablement and tooltip are updated even when there is no value to show.
        updateEnablement();

        final StrictList<String> ids = getValues();
        if (ids == null || ids.isEmpty()) {
            viewer.setHtml("");
            return;
        }

        final HtmlFragmentBuilder builder = editor.getContext().createHtmlFragmentBuilderFor().gwt();
        boolean first = true;
        for (final String id : ids) {
            if (first) {
                first = false;
            } else {
                builder.text(", ");
            }
            // Ids missing from the map are shown as raw text. For example, ids [a, x] with only a
            // in the map render a's label, then ", x".
            final Renderable item = availableItems.get(id);
            if (item != null) {
                item.render(builder);
            } else {
                builder.text(id);
            }
        }

        viewer.setHtml(builder.toString());
    }

    private void updateEnablement() {
        // Inherited parameters are shown disabled and get no tooltip.
        final boolean enabled = !editor.isInheritedParameter();
        final String tooltip = enabled ?
                editor.getContext().localization().getString("richpages.enum.multi.labelTooltip", new String[]{parameter.label()}) :
                null;
        viewer.setEnabled(enabled, tooltip);
    }
}
