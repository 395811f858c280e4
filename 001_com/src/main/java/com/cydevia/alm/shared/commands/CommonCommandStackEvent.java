/*
 * Carries the element IDs of parts added, removed and changed by one command, as immutable lists
 * that listeners receive after execute, undo and redo. It is built either from parts, converted to
 * their element IDs, or from ready lists, which is how the opposite event for undo swaps added and
 * removed.
 */
package com.cydevia.alm.shared.commands;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public final class CommonCommandStackEvent implements IsSerializable, Serializable {

    @SuppressWarnings("WeakerAccess")
    @NotNull
    protected final ImmutableStrictList<String> added;

    @SuppressWarnings("WeakerAccess")
    @NotNull
    protected final ImmutableStrictList<String> removed;

    @SuppressWarnings("WeakerAccess")
    @NotNull
    protected final ImmutableStrictList<String> changed;

    /**
     * Stores element IDs from getElement().getId(), not the part IDs that the stack's changed-part
     * sets use.
     */
    public CommonCommandStackEvent(
            @NotNull final StrictHashSet<CommonRichTextPart> added,
            @NotNull final StrictHashSet<CommonRichTextPart> removed,
            @NotNull final StrictHashSet<CommonRichTextPart> changed) {
        this.added = convert(added);
        this.removed = convert(removed);
        this.changed = convert(changed);
    }

    /**
     * List order follows the set's iteration order.
     */
    @NotNull
    private ImmutableStrictList<String> convert(final StrictHashSet<CommonRichTextPart> parts) {
        final StrictListImpl<String> result = new StrictListImpl<String>();
        for (final CommonRichTextPart part : parts) {
            result.add(part.getElement().getId());
        }
        return result.toImmutable();
    }

    public CommonCommandStackEvent(
            @NotNull final ImmutableStrictList<String> added,
            @NotNull final ImmutableStrictList<String> removed,
            @NotNull final ImmutableStrictList<String> changed) {

        this.added = added;
        this.removed = removed;
        this.changed = changed;
    }

    @NotNull
    public ImmutableStrictList<String> added() {
        return added;
    }

    @NotNull
    public ImmutableStrictList<String> removed() {
        return removed;
    }

    @NotNull
    public ImmutableStrictList<String> changed() {
        return changed;
    }

    /**
     * Example: a command that added X and removed Y yields an opposite with added [Y] and removed
     * [X]; changed stays the same because those parts exist in both directions.
     */
    @NotNull
    public CommonCommandStackEvent createOpposite() {
        return new CommonCommandStackEvent(removed, added, changed);
    }

}
