/*
 * Renders a horizontal rule part as a single hr tag and makes sure its element carries an ID. Both
 * public render overloads pass their own tag selector to one private render. That render first
 * calls cleanUp to fill in a missing ID, then writes the ID, and in the editor target also the
 * last known index. getId also calls cleanUp, so an ID is assigned the first time it is read even
 * before any rendering. Pasting replaces the ID with one from the part's own generator, and the
 * part offers no context menu.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the horizontal ruler.
 * This is a <b>read only</b> part of the editor.
 */
public class HorizontalRulerPart extends ReadOnlyPart {

    public HorizontalRulerPart(@NotNull HtmlElement element, @NotNull PartIdGenerator idGenerator) {
        super(element, idGenerator);
    }

    /** {@inheritDoc} */
    @Override
    public void cleanUp() {
        // Only an empty ID is replaced, so an existing ID is kept and repeated calls leave it
        // unchanged.
        if (element.getId().isEmpty()) {
            element.setId(idGenerator.generateId());
        }
    }

    /** {@inheritDoc} */
    @Override
    public @NotNull String getId() {
        // Running cleanUp first means the returned ID is filled in even if render has not run yet.
        cleanUp();
        return super.getId();
    }

    /** {@inheritDoc} */
    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, int index) {
        // Content-builder path: the tag selector comes from builder.tag().
        render(builder.tag(), context, index);
    }

    /** {@inheritDoc} */
    @Override
    public void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context, int index) {
        // HtmlBuilder path: the tag selector comes from builder.append().
        render(builder.append(), context, index);
    }

    private void render(@NotNull HtmlTagSelector<HtmlTagBuilder> tagSelector, @NotNull RichTextRenderingContext context, int index) {
        cleanUp();

        HtmlTagBuilder tag = tagSelector.hr();
        tag.attributes().id(element.getId());

        // The index is written only for the editor target, so saved and other output carries just
        // the ID.
        if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
            tag.attributes().lastKnownIndex(index);
        }

        tag.finished();
    }

    @Override
    public final String toString() {
        // Calls getId, so printing a part with an empty ID assigns it one as a side effect.
        return "Horizontal Ruler: " + getId();
    }

    /** @returns <code>true</code> as the part can be inserted/pasted in some cases */
    @Override
    public boolean processForPasting(@NotNull RichTextPasteContext pasteContext) {
        // Passing null makes generateNewId fall back to the generator given at construction, so
        // the pasted copy gets a new ID instead of the copied one.
        generateNewId(null);
        return true;
    }

    @Override
    public void generateNewId(@Nullable PartIdGenerator idGenerator) {
        // A supplied generator takes precedence over the part's own one. Unlike cleanUp, this
        // replaces the ID even when one is already set.
        if (idGenerator != null) {
            element.setId(idGenerator.generateId());
        } else {
            element.setId(this.idGenerator.generateId());
        }
    }

    /** This type of part does not have a context menu. */
    @Override
    protected void createContextMenu(@NotNull ContextMenuBuilder builder) {
        // this type do not support context menu
    }
}
