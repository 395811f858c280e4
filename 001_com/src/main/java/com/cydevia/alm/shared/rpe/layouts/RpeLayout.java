/*
 * Serves as the base for rich page layouts that track RpePart objects by their HTML container
 * elements. Each remembered part gets documentProxy as its container, which supports only removal
 * and finding neighbouring parts. The proxy throws UnsupportedOperationException for adding parts
 * and for replacing content. Neighbours are found through element order: the part's checked
 * element, then the previous or next part element, then the part mapped to that element.
 * Subclasses render the layout and create the first part.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.RpePartFactory;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.AbstractRichTextPageLayout;
import com.cydevia.alm.shared.rt.parts.EditablePartContainer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RpeLayout extends AbstractRichTextPageLayout<RpePart> {

    @NotNull
    protected final EditablePartContainer<RpePart> documentProxy = new EditablePartContainer<RpePart>() {
        @Override
        public String add(@NotNull RpePart newPart, @Nullable RpePart after) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void remove(@NotNull RpePart part) {
            // Removal from the part map goes through removeValueIfSame on the layout's parts.
            RpeLayout.this.parts.removeValueIfSame(part);
        }

        @Override
        public void replaceContent(@NotNull StrictList<RpePart> newContent) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Nullable
        public RpePart getPreviousPart(@NotNull RpePart referencePart) {
            // The part's element is checked, and the result can be null when no part maps to the
            // neighbouring element.
            HtmlElement element = RpeLayout.this.getPreviousPartElement(RpeLayout.this.getElementForPartAndCheck(referencePart));
            return RpeLayout.this.getPartFor(element);
        }

        @Override
        @Nullable
        public RpePart getNextPart(@NotNull RpePart referencePart) {
            HtmlElement element = RpeLayout.this.getNextPartElement(RpeLayout.this.getElementForPartAndCheck(referencePart));
            return RpeLayout.this.getPartFor(element);
        }
    };

    protected RpeLayout(@NotNull RpePartFactory factory, boolean isPageEditable) {
        super(factory, isPageEditable);
    }

    public abstract void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context);

    @Override
    @NotNull
    public RpePartCreator createAfter(@NotNull RpePart part) {
        // This cast narrows the inherited creator to RpePartCreator and throws ClassCastException
        // if the superclass returns another creator type.
        return (RpePartCreator) super.createAfter(part);
    }

    @Override
    @NotNull
    public RpePartCreator createBefore(@NotNull RpePart part) {
        return (RpePartCreator) super.createBefore(part);
    }

    @Override
    @NotNull
    public abstract RpePartCreator createFirst(@Nullable HtmlElement container);

    @Override
    @NotNull
    public RpePartFinder find() {
        return new RpePartFinder(this);
    }

    @Override
    protected void rememberPart(@NotNull HtmlElement container, @Nullable RpePart part) {
        if (part != null) {
            part.getId();
            this.parts.put(container, part);
            part.setContainer(this.documentProxy);
        }
    }
}
