/*
 * Request filled on the server that lists a scope's work item types for the types combo. The
 * client passes the scope and the currently chosen type id. initialize() wraps each type option as
 * an Item and keeps the one with that id as the current item. result() prepends the shared All and
 * Generic entries, which the dialog tells apart by identity.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.eo.internal.InternalEnumOption;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Requests work item types for which an enumeration can be selected
 */
public class EnumTypesRequest implements CanBeInitializedOnServer {

    /**
     * Both sentinels are created on first use, with the localization passed at that time, and then
     * shared by all callers. This lets identity comparisons against a combo selection work.
     */
    private static SharedItem all;
    private static SharedItem generic;

    @NotNull
    static SharedItem getItemAll(@NotNull SharedLocalization localization) {
        if (all == null) {
            all = new SharedItemImpl<>(localization.getString("richpages.parameterSetupDialog.wiTypes.all"));
        }
        return all;
    }

    @NotNull
    static SharedItem getItemGeneric(@NotNull SharedLocalization localization) {
        if (generic == null) {
            generic = new SharedItemImpl<>(localization.getString("richpages.parameterSetupDialog.wiTypes.generic"));
        }
        return generic;
    }

    private Scope scope;
    private String currentValue;

    @NotNull
    private StrictList<SharedItemImplWithId> result = new StrictListImpl<>();

    private SharedItemImplWithId currentItem;

    public EnumTypesRequest(@NotNull Scope scope, @Nullable String currentValue) {
        this.scope = scope;
        this.currentValue = StringUtils.getNullOrNotEmptyTrimmed(currentValue);
    }

    private EnumTypesRequest() {
        // avoid direct creation
    }

    /**
     * An unresolvable types enumeration yields no type items. If the current id matches no type in
     * the scope, it is appended as a plain item whose id and label are both that id, so the
     * selection is kept.
     */
    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        boolean found = false;

        Enumeration enumeration = transaction.workItems().types().forScope(scope);
        IterableWithSize<EnumOption> types = new StrictListImpl<EnumOption>();
        if (!enumeration.isUnresolvable()) {
            types = enumeration.options();
        }
        for (EnumOption t : types) {
            Item element = new Item((InternalEnumOption) t);
            result.add(element);

            if (currentValue != null && currentValue.equals(element.getId())) {
                currentItem = element;
                found = true;
            }
        }
        if (!found && currentValue != null) {
            result.add(currentItem = new SharedItemImplWithId(currentValue, currentValue));
        }
    }

    @NotNull
    public Scope scope() {
        return scope;
    }

    /**
     * Builds a new list on each call: All, then Generic, then the server items. Two types, for
     * example, give four entries.
     */
    @NotNull
    public ImmutableStrictList<SharedItem> result(@NotNull SharedLocalization localization) {
        StrictListImpl<SharedItem> list = new StrictListImpl<SharedItem>(getItemAll(localization), getItemGeneric(localization));
        list.addAll(result);
        return list.toImmutable();
    }

    @Nullable
    public SharedItemImplWithId getCurrentItem() {
        return currentItem;
    }

    /**
     * Combo entry for one work item type. Id and name come from the option, and rendering is
     * delegated to the option's shared item.
     */
    public static class Item extends SharedItemImplWithId<Item> implements Renderable {

        private Renderable delegate;

        public Item(@NotNull InternalEnumOption delegate) {
            super(delegate.id(), delegate.fields().name().getIfCan());
            this.delegate = delegate.asSharedItem();
        }

        private Item() {
            // avoid direct creation
        }

        @Override
        public void render(@NotNull HtmlContentBuilder builder) {
            delegate.render(builder);
        }

    }

}
