package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.impl.ListPart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.PageBreakPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.WikiBlockPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.CommonTocPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.tof.DleTofPart;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates new parts of a page at one place: before the reference element, after it when
 * {@link #setAfter()} was called, or as first child of the container when there is no reference
 * element. Each created part is returned as the layout knows it.
 */
public abstract class PartCreator {

    @NotNull
    private final AbstractRichTextPageLayout<?> layout;
    @NotNull
    protected final HtmlElement parentElement;
    @Nullable
    protected final HtmlElement referenceElement;
    private boolean after;

    /**
     * A null reference element makes every part go in as the first child of parentElement.
     * Otherwise parts are placed next to the reference element inside parentElement.
     */
    protected PartCreator(@NotNull AbstractRichTextPageLayout<?> layout, @NotNull HtmlElement parentElement, @Nullable HtmlElement referenceElement) {
        this.layout = layout;
        this.parentElement = parentElement;
        this.referenceElement = referenceElement;
    }

    /**
     * New parts go after the reference element instead of before it.
     */
    public void setAfter() {
        // This cannot be undone on this creator. It changes nothing while the reference element is
        // null.
        this.after = true;
    }

    @NotNull
    protected CommonRichTextPartFactory<? extends CommonRichTextPart> getFactory() {
        return layout.factory;
    }

    /**
     * Inserts the element at this creator's place.
     */
    protected void insert(@NotNull HtmlElement element) {
        if (referenceElement == null) {
            // An empty container takes the element by appending. Any other container gets it at
            // index 0, so it goes ahead of the existing children.
            if (parentElement.getChildCount() == 0) {
                parentElement.appendChild(element);
            } else {
                parentElement.insertChild(0, element);
            }
        } else if (after) {
            parentElement.insertChildAfter(referenceElement, element);
        } else {
            parentElement.insertChildBefore(referenceElement, element);
        }
    }

    /**
     * Parses the HTML and gives its element with the given id, not yet inserted anywhere.
     */
    @NotNull
    protected HtmlElement createElement(@NotNull String id, @NotNull String html) {
        // The HTML is parsed inside a detached div. Only the element with the id is kept, and any
        // other top-level nodes in the HTML are dropped along with the div.
        HtmlElement container = parentElement.createNewElement().div();
        container.setInnerHtml(html);
        HtmlElement element = container.findChildElementById(id);
        if (element == null) {
            throw new IllegalArgumentException("The HTML holds no element with id " + id);
        }
        // The element is detached from the temporary div so that insert() can give it its real
        // parent.
        container.removeChild(element);
        return element;
    }

    @NotNull
    private CommonRichTextPart insertAsPart(@NotNull HtmlElement element) {
        // The element is inserted first, and only then is the layout asked for the part belonging
        // to it.
        insert(element);
        return ObjectUtils.notNull(layout.getPartFor(element));
    }

    /**
     * Renders a part built for the temporary element with the editor's markup, inserts the result
     * and returns the part for it.
     */
    @NotNull
    private CommonRichTextPart renderAndInsert(@NotNull HtmlElement tempElement, @NotNull UiContext context) {
        // The temporary part wraps the detached element and is never inserted itself. Only its
        // rendered markup is.
        CommonRichTextPart tempPart = ObjectUtils.notNull(getFactory().createFor(tempElement));
        // The new id is generated before rendering and before getId() is read below. The rendered
        // HTML therefore carries the same id that createElement searches for.
        tempPart.generateNewId(null);
        HtmlBuilder builder = context.createHtmlBuilderFor().dleEditor();
        tempPart.render(builder, new RichTextRenderingContext(context, RichTextRenderTarget.EDITOR), -1);
        return insertAsPart(createElement(ObjectUtils.notNull(tempElement.getId()), builder.toString()));
    }

    @NotNull
    private ParagraphPart insertParagraph(@NotNull HtmlElement p) {
        // This cast holds only while the factory maps a p element to ParagraphPart. Otherwise it
        // throws ClassCastException, and the same applies to the casts in list, toc, tofPart,
        // wikiBlock and pageBreak.
        ParagraphPart part = (ParagraphPart) insertAsPart(p);
        // The id and the clean-up are applied to the part the layout now holds, after insertion.
        part.generateNewId(null);
        part.cleanUp();
        return part;
    }

    /**
     * An empty paragraph.
     */
    @NotNull
    public ParagraphPart paragraph() {
        return paragraphWithClassName(null);
    }

    /**
     * An empty paragraph with the given class, or none for null.
     */
    @NotNull
    public ParagraphPart paragraphWithClassName(@Nullable String className) {
        HtmlElement p = parentElement.createNewElement().p();
        if (className != null) {
            p.setAttribute("class", className);
        }
        return insertParagraph(p);
    }

    /**
     * An empty paragraph marked as the one that keeps the end of the page editable.
     */
    @NotNull
    public ParagraphPart lastEmptyParagraph() {
        HtmlElement p = parentElement.createNewElement().p();
        p.setAttribute(ParagraphPart.ATTR_LAST_EMPTY, "true");
        return insertParagraph(p);
    }

    /**
     * A list with one empty item, numbered when ordered.
     */
    @NotNull
    public ListPart list(boolean ordered) {
        HtmlElement list = ordered ? parentElement.createNewElement().ol() : parentElement.createNewElement().ul();
        // A new list always starts with exactly one empty item.
        list.appendChild(list.createNewElement().li());
        ListPart part = (ListPart) insertAsPart(list);
        part.generateNewId(null);
        part.cleanUp();
        return part;
    }

    /**
     * The table of contents; it keeps its fixed id and fills itself when updated.
     */
    @NotNull
    public CommonTocPart toc() {
        HtmlElement div = parentElement.createNewElement().div();
        // This div gets no generateNewId call, unlike paragraphs and lists. It keeps ID_PREFIX as
        // its whole id.
        div.setId(CommonTocPart.ID_PREFIX);
        div.setAttribute("class", CommonTocPart.TOC_CLASS);
        return (CommonTocPart) insertAsPart(div);
    }

    /**
     * A table of figures for the caption sequence with the given label.
     */
    @NotNull
    public DleTofPart tofPart(@NotNull String sequence, @NotNull UiContext context) {
        HtmlElement div = parentElement.createNewElement().div();
        // ID_PREFIX is only the starting id. renderAndInsert generates a new one before rendering.
        div.setId(DleTofPart.ID_PREFIX);
        div.setAttribute(DleTofPart.ATTR_SEQUENCE, sequence);
        return (DleTofPart) renderAndInsert(div, context);
    }

    /**
     * An empty wiki block.
     */
    @NotNull
    public WikiBlockPart wikiBlock(@NotNull UiContext context) {
        HtmlElement div = parentElement.createNewElement().div();
        div.setId(WikiBlockPart.ID_PREFIX);
        return (WikiBlockPart) renderAndInsert(div, context);
    }

    /**
     * A page break.
     */
    @NotNull
    public PageBreakPart pageBreak(@NotNull UiContext context) {
        HtmlElement div = parentElement.createNewElement().div();
        div.setId(PageBreakPart.ID_PREFIX);
        return (PageBreakPart) renderAndInsert(div, context);
    }
}
