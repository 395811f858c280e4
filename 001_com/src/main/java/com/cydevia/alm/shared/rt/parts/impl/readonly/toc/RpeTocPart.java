/*
 * Table of contents part for the rich page editor, which shows only a localized placeholder while
 * editing. Both render overloads send the editor target to renderForEditorImpl and every other
 * target to the inherited rendering. updateInEditMode applies the same class and text to an
 * existing element. navigate moves the cursor to the heading part named by a clicked entry, and
 * the part adds no context menu items.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly.toc;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public class RpeTocPart extends CommonTocPart {

    /**
     * Marks the placeholder element; it is set both when rendering and by updateInEditMode.
     */
    @NotNull
    private static final String rpeTocClass = "cydevia-rp-toc-edit";

    public static void navigate(@NotNull final RpeModel model, @NotNull final HtmlNode target) {
        // The heading part id comes from the entry's name attribute; without one nothing happens.
        final String partId = target.getAttribute().byName("name");
        if (partId != null) {
            model.executeInContext().withFocus(new RunnableInContext<RpeEventContext>() {
                @Override
                public void run(@NotNull final RpeEventContext context) {
                    // Entries here resolve to heading parts only, and an unknown id is ignored.
                    final EditablePart part = context.getParts().find().headingPart(partId);
                    if (part != null) {
                        context.scrollToElement(part.getElement(), true);
                        model.getContentModel().setFocusToArea();
                        part.getSelectionHelper().moveCursor(context).toStart();
                    }
                }
            });
        }
    }

    public RpeTocPart(@NotNull final HtmlElement element, @NotNull final PartIdGenerator idGenerator) {
        super(element, idGenerator);
    }

    @Override
    public void render(@NotNull final HtmlContentBuilder builder, @NotNull final RichTextRenderingContext context, final int index) {
        // Both overloads branch the same way on the render target, so a change to one needs the
        // same change in the other.
        if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
            renderForEditorImpl(builder.tag(), context, index);
        } else {
            super.render(builder, context, index);
        }
    }

    @Override
    public void render(@NotNull final HtmlBuilder builder, @NotNull final RichTextRenderingContext context, final int index) {
        if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
            renderForEditorImpl(builder.append(), context, index);
        } else {
            super.render(builder, context, index);
        }
    }

    private void renderForEditorImpl(@NotNull final HtmlTagSelector<HtmlTagBuilder> tagSelector, @NotNull final RichTextRenderingContext context, final int index) {
        final HtmlTagBuilder div = tagSelector.div();
        // The part id and the index passed to render are written as attributes next to the
        // placeholder class.
        div.attributes()
                .id(getId())
                .lastKnownIndex(index)
                .className(rpeTocClass);
        final HtmlContentBuilder contentBuilder = div.append();
        final UiContext uiContext = context.getUiContext();
        contentBuilder.text(getMessageInEditMode(uiContext));
        div.finished();
    }

    @NotNull
    private String getMessageInEditMode(@NotNull final UiContext uiContext) {
        return uiContext.localization().getString("richpages.parts.toc.notAvailable");
    }

    /**
     * Turns an existing element into the placeholder without re-rendering. Class and text match
     * renderForEditorImpl, and setting inner text discards any previous TOC markup.
     */
    public void updateInEditMode(@NotNull final UiContext uiContext) {
        element.setAttribute("class", rpeTocClass);
        element.setInnerText(getMessageInEditMode(uiContext));
    }

    /**
     * Left empty, so this part contributes no menu items of its own.
     */
    @Override
    protected void createContextMenu(@NotNull final ContextMenuBuilder builder) {
        // nothing to do
    }
}
