/*
 * Exposes a string field that holds a space as a space field, with title and label taken from the
 * owning object's folder. When the object is a folder item, its folder title is used. Otherwise,
 * or when that title is null, the label falls back to the raw field value. The renderer writes
 * that label as text.
 */
package com.cydevia.alm.server.api.model.space;

import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.space.SpaceField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.tracker.model.IFolderItem;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxySpaceField extends ProxyStringField implements SpaceField {

    public ProxySpaceField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @Override
    @Nullable
    public String title() {
        // Objects that are not folder items have no title, which makes spaceLabel use the field
        // value.
        return (object instanceof IFolderItem ? ((IFolderItem) object).getFolder().getTitle() : null);
    }

    @Override
    @NotNull
    public String spaceLabel() {
        String title = title();
        return title == null ? getIfCan() : title;
    }

    @Override
    @NotNull
    protected Renderer renderImpl() {
        return new EmptyRenderer(getUiContext()) {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                builder.text(spaceLabel());
            }
        };
    }

}
