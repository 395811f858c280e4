/*
 * Wraps one PrototypeEnum value as a SharedItem that draws itself as HTML instead of showing a
 * label. render asks the prototype to render in the builder's context and writes the result into
 * that same builder. The label is empty, icon and tooltip are null, and equality and hashing
 * depend on the prototype alone.
 */
package com.cydevia.alm.shared.widget.item;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.render.Renderable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedPrototypeItem implements SharedItem, Renderable, Serializable, IsSerializable {

    @NotNull
    private PrototypeEnum prototype;

    @SuppressWarnings("unused")
    private SharedPrototypeItem() {
        // Used by serialization, which restores the prototype afterwards.
    }

    public SharedPrototypeItem(@NotNull PrototypeEnum prototype) {
        this.prototype = prototype;
    }

    @Override
    public void render(@NotNull final HtmlContentBuilder builder) {
        // The builder is used twice: its context drives how the prototype renders, and the builder
        // itself receives the resulting HTML.
        prototype.render(builder.context()).htmlTo(builder);
    }

    @NotNull
    public PrototypeEnum getPrototype() {
        return prototype;
    }

    @Override
    @Nullable
    public String getIcon() {
        return null;
    }

    @Override
    @NotNull
    public String getLabel() {
        // Always the empty string; the item's visible content comes from render.
        return "";
    }

    @Override
    @Nullable
    public String getTooltip() {
        return null;
    }

    @Override
    public int hashCode() {
        return prototype.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        SharedPrototypeItem other = (SharedPrototypeItem) obj;
        // Compared with ==, consistent with hashCode, which also uses only the prototype.
        return prototype == other.prototype;
    }
}
