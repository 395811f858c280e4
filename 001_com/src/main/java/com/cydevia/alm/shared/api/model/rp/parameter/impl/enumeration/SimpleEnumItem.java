package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Option of a custom enumeration: id and label, rendered as its label (or its id when it has no
 * label).
 */
public class SimpleEnumItem extends SharedItemImplWithId<SimpleEnumItem> implements Renderable {

    /**
     * Changing this breaks deserialization of items serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    public SimpleEnumItem(@NotNull String id, @Nullable String label) {
        // A null label falls back to the id, so render always has text to show.
        super(id, label != null ? label : id);
    }

    /**
     * No-argument constructor kept for serialization.
     */
    @SuppressWarnings("unused")
    private SimpleEnumItem() {
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder) {
        builder.text(getLabel());
    }
}
