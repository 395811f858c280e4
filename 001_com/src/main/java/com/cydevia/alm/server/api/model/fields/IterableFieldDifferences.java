/*
 * Computes multiset differences between two iterable fields: the elements on each side that have
 * no matching counterpart on the other. Elements are matched by keys taken from a Delegate. Both
 * leftover lists are computed once in the constructor. isEmpty checks both lists, and each side
 * renders its leftovers through RendererOfIterableImpl, separated by new lines.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.IterableField;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class IterableFieldDifferences<E extends CanRender<? extends Renderer>> extends FieldDifferencesBase<IterableField<E>> {

    /**
     * The key serves as a map key, so elements whose keys are equal by equals and hashCode are
     * treated as the same element.
     */
    public interface Delegate<E> {

        @NotNull
        Object getCompareKey(@NotNull E element);
    }

    @NotNull
    private final UiContext context;
    @NotNull
    private final StrictList<E> leftDifferences;
    @NotNull
    private final StrictList<E> rightDifferences;

    public IterableFieldDifferences(
            @NotNull IterableField<E> leftField,
            @NotNull IterableField<E> rightField,
            @NotNull UiContext context,
            @NotNull Delegate<E> compareDelegate) {
        super(leftField, rightField);
        this.context = context;
        leftDifferences = compare(compareDelegate, leftField, rightField);
        // The arguments are swapped so the right side gets its own leftovers; the two calls are
        // independent and each builds its own count map.
        rightDifferences = compare(compareDelegate, rightField, leftField);
    }

    /**
     * Order and duplicates follow the elements side. For example, elements [a, a, b] against
     * opposite [a, c] give counts {a: 1, c: 1}. The first a uses up the a count, and the second a
     * and b are kept, so the result is [a, b].
     */
    @NotNull
    public static <E> StrictList<E> compare(
            @NotNull Delegate<E> compareDelegate,
            @NotNull IterableWithSize<E> elements,
            @NotNull IterableWithSize<E> oppositeElements) {
        StrictMap<Object, Integer> oppositeMap = createMap(compareDelegate, oppositeElements);
        StrictList<E> result = new StrictListImpl<>();
        for (E e : elements) {
            Object key = compareDelegate.getCompareKey(e);
            Integer oppositeCount = oppositeMap.get(key);
            // A zero count means every matching opposite element has already been paired with an
            // earlier element.
            if ((oppositeCount == null) || (oppositeCount == 0)) {
                result.add(e);
            } else {
                oppositeMap.put(key, oppositeCount - 1);
            }
        }
        return result;
    }

    @NotNull
    private static <E> StrictMap<Object, Integer> createMap(@NotNull Delegate<E> compareDelegate, @NotNull Iterable<E> elements) {
        StrictMap<Object, Integer> map = new StrictMapImpl<>();
        for (E e : elements) {
            Object key = compareDelegate.getCompareKey(e);
            Integer count = map.get(key);
            // The first occurrence of a key stores 1, and each repeat adds one, so duplicates are
            // counted rather than collapsed.
            map.put(key, (count == null) ? 1 : count + 1);
        }
        return map;
    }

    @Override
    public boolean isEmpty() {
        if (leftDifferences.isEmpty() && rightDifferences.isEmpty()) {
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public Renderer<? extends Renderer> renderLeft() {
        return createRenderer(leftDifferences);
    }

    @NotNull
    @Override
    public Renderer<? extends Renderer> renderRight() {
        return createRenderer(rightDifferences);
    }

    @NotNull
    protected Renderer<? extends Renderer> createRenderer(@NotNull Iterable<E> elements) {
        // Uses a new-line separator, so each leftover element shows on its own line.
        return new RendererOfIterableImpl<>(context, elements).withNewLineSeparator();
    }

}
