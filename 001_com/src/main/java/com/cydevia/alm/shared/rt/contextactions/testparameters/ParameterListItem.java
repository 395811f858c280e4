/*
 * Popup list entry of one of three kinds: a parameter name, the action to create a new parameter,
 * or a loading placeholder that is neither. The static factories fix the kind, and createItems
 * builds the full list with an optional create entry first.
 */
package com.cydevia.alm.shared.rt.contextactions.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import org.jetbrains.annotations.NotNull;

public class ParameterListItem extends SharedItemImpl {
    private final boolean parameter;
    private final boolean createAction;

    @NotNull
    public static ParameterListItem forParameter(@NotNull String display) {
        return new ParameterListItem(display, true, false);
    }

    @NotNull
    public static ParameterListItem forAddAction(@NotNull UiContext context) {
        String display = context.localization().getString("core.testing.addNewParameter.button.label");
        return new ParameterListItem(display, false, true);
    }

    @NotNull
    public static ParameterListItem loading(@NotNull UiContext context) {
        String display = context.localization().getString("definition.loading");
        return new ParameterListItem(display, false, false);
    }

    private ParameterListItem(@NotNull String display, boolean isParameter, boolean isCreateAction) {
        super(display);
        // The two flags are exclusive; setting both is rejected here, while leaving both false
        // makes the loading placeholder.
        if (isParameter && isCreateAction) {
            throw new IllegalArgumentException("Both 'parameter' and 'action' is not valid.");
        }
        parameter = isParameter;
        createAction = isCreateAction;
    }

    public boolean isParameter() {
        return parameter;
    }

    public boolean isCreateAction() {
        return createAction;
    }

    /**
     * @throws IllegalStateException if {@link #isParameter()} is false.
     */
    @NotNull
    public String getParameterName() {
        if (!isParameter()) {
            throw new IllegalStateException("this is not a parameter");
        }

        // A parameter's label is its name, as set by forParameter.
        return getLabel();
    }

    @NotNull
    public static ImmutableStrictList<ParameterListItem> createItems(
            @NotNull UiContext context,
            @NotNull IterableWithSize<String> parameterNames,
            boolean withCreateAction
    ) {
        // When creation is allowed the create entry goes first, followed by the names in the order
        // given. For example, names [a, b] with creation allowed give [create, a, b].
        StrictListImpl<ParameterListItem> theList = withCreateAction ? new StrictListImpl<ParameterListItem>(
                forAddAction(context)
        ) : new StrictListImpl<ParameterListItem>();
        for (String parameterName : parameterNames) {
            theList.add(forParameter(parameterName));
        }

        return theList.toImmutable();
    }

}
