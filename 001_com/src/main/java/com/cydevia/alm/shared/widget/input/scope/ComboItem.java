/*
 * Renders one entry of the scope combo as an HTML span and carries an optional icon URL and
 * description alongside the id and label it inherits. The setters return the same item, so callers
 * can chain them after construction. Both fields are read only when the item is rendered.
 */
package com.cydevia.alm.shared.widget.input.scope;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ComboItem extends SharedItemImplWithId<SharedItemImpl> implements Renderable {
    @Nullable
    private String myIcon;
    @Nullable
    private String description;
    
    public ComboItem(@NotNull String id, @NotNull String label) {
        super(id, label);
    }

    /**
     * Builds a span whose title is the tooltip. When an icon is set, the span gets the icon class
     * and an img child. Then comes the label text, and last an italic description in parentheses:
     * a description of "alpha" renders as "(alpha)". When both fields are null, only the labelled
     * span is produced.
     */
    @Override
    public void render(@NotNull HtmlContentBuilder builder) {
        HtmlTagBuilder span = builder.tag().span();
        span.attributes().title(getTooltip());
        if (myIcon != null) {
            span.attributes().className("cydevia-Combo-ListBox-Item-Icon");
            HtmlTagBuilder img = span.append().tag().img();
            // The icon string is passed as an already encoded relative URL, so callers must supply
            // it in that form.
            img.attributes().src(HtmlLinkFactory.fromEncodedRelativeUrl(myIcon));
            
        }
        span.append().text(getLabel());
        if (description != null) {
            HtmlTagBuilder i = span.append().tag().i();
            i.attributes().className("cydevia-Combo-ListBox-Item-Description");
            i.append().text("(" + description + ")");
        }
    }

    @NotNull
    public ComboItem setMyIcon(@NotNull String myIcon) {
        this.myIcon = myIcon;
        return this;
    }

    @NotNull
    public ComboItem setDescription(@Nullable String description) {
        this.description = description;
        return this;
    }
}
