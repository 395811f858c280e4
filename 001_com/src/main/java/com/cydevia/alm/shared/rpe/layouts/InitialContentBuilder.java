/*
 * Builds the starting HTML of a page as a fragment. The fragment can hold column divs with a width
 * style, row separators, paragraphs, headings, block and inline widgets, script blocks and a page
 * script. Each content part gets an id drawn from one per-instance counter. Methods that return a
 * content builder let the caller nest content inside the element just created. render returns
 * everything accumulated so far. getEmptyContent produces one full-width column holding an empty
 * paragraph, followed by a row separator.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;

import org.jetbrains.annotations.NotNull;

public class InitialContentBuilder {
    /**
     * Widget id used by addScriptBlock for its block widget.
     */
    public static final String scriptBlockId = "com.cydevia.scriptBlock";
    /**
     * Combined with the counter to give ids such as cydevia_hardcoded_0 and cydevia_hardcoded_1,
     * which are unique only within one builder instance.
     */
    private static final String partIdPrefix = "cydevia_hardcoded_";

    @NotNull
    private final HtmlFragmentBuilder builder;
    /**
     * Shared by every kind of part, so ids are numbered in creation order across paragraphs,
     * headings and widgets.
     */
    private int partCounter = 0;

    public InitialContentBuilder() {
        // Uses the context returned by UiContextFactory.getInstance().
        this(UiContextFactory.getInstance());
    }

    public InitialContentBuilder(@NotNull final UiContext context) {
        this.builder = context.createHtmlFragmentBuilderFor().dleSave();
    }

    @NotNull
    public HtmlContentBuilder addColumn(final int width, final boolean hideInPDF, final boolean hideOnPrint) {
        // Creates a column div at the top level of the fragment. Columns get no part id.
        HtmlTagBuilder div = builder.tag().div();
        // The width is a whole-number percentage. For example, 70 produces "width: 70%;".
        HtmlAttributesBuilder attributes = div.attributes().className("cydevia-rp-column").style("width: " + width + "%;");
        if (hideInPDF) {
            // Hiding sets the PDF render-target attribute to "0"; addColumn's PRINT branch does
            // the same with the print attribute.
            attributes.byName(RpeColumnLayoutColumn.ColumnRenderTarget.PDF.attrId, String.valueOf(0));
        }
        if (hideOnPrint) {
            attributes.byName(RpeColumnLayoutColumn.ColumnRenderTarget.PRINT.attrId, String.valueOf(0));
        }
        // Returns the builder inside the div, so the column's content is added into the column.
        return div.append();
    }

    /**
     * Adds widget block to supplied parent
     * @param parent
     * @param id widget id
     * @return content builder that allows to add block content
     */
    @NotNull
    public HtmlContentBuilder addBlockWidget(@NotNull final HtmlContentBuilder parent, @NotNull String id) {
        // The outer div receives the part id and the widget id in data-widget. The builder
        // returned below is inside the parameters span, not directly inside the div.
        HtmlTagBuilder div = parent.tag().div();
        addPartId(div);
        div.attributes().className("cydevia-rp-widget-part").byName("data-widget", id);
        HtmlTagBuilder parameters = div.append().tag().span();
        parameters.attributes().className("cydevia-rp-widget-parameters");
        // Return content builder that allows to add block content
        return parameters.append();
    }

    /**
     * Adds to supplied parent a paragraph with inline widget
     * @param parent
     * @param id widget id
     * @param inlineBlock value of the inline block widget attribute
     * @return content builder of the added paragraph
     */
    @NotNull
    public HtmlContentBuilder addParagraphWithInlineWidget(@NotNull final HtmlContentBuilder parent, @NotNull String id, boolean inlineBlock) {
        HtmlTagBuilder p = parent.tag().p();
        // The part id goes on the paragraph, not on the widget span.
        addPartId(p);
        HtmlTagBuilder span = p.append().tag().span();
        span.attributes().className("cydevia-rp-inline-widget")
                .byName("data-widget", id)
                .byName("cydevia-inline-block-widget", Boolean.toString(inlineBlock));
        // The returned builder adds content inside the paragraph, after the widget span.
        return p.append();
    }

    public void addScriptBlock(@NotNull final HtmlContentBuilder parent, @NotNull final String velocity) {
        // A script block is a block widget whose parameters hold two nested sub elements, both
        // with id "script". The inner one keeps whitespace and holds the velocity text.
        final HtmlContentBuilder parameters = addBlockWidget(parent, scriptBlockId);
        HtmlTagBuilder sub = parameters.tag().sub();
        sub.attributes().id("script");
        sub = sub.append().tag().sub();
        sub.attributes().id("script").style("white-space:pre;");
        sub.append().text(velocity);
    }

    @NotNull
    public InitialContentBuilder addEmptyColumn(final int width) {
        // The empty paragraph is still a part, so it uses up one counter value.
        this.addParagraph(this.addColumn(width, false, false), "");
        return this;
    }

    @NotNull
    public InitialContentBuilder addRowSeparator() {
        // An empty div added at the top level; returns this so calls can be chained.
        builder.tag().div().attributes().className("cydevia-rp-row-separator");
        return this;
    }

    public void addTitle(@NotNull final HtmlContentBuilder parent, @NotNull final String content) {
        // A title is an h1 part with the next id.
        this.createPart(parent.tag().h1(), content);
    }

    /**
     * The caller creates the heading tag, so any heading level can be used.
     */
    public void addHeader(@NotNull final HtmlTagBuilder headerTag, @NotNull final String content) {
        this.createPart(headerTag, content);
    }

    public void addParagraph(@NotNull final HtmlContentBuilder parent, @NotNull final String content) {
        this.createPart(parent.tag().p(), content);
    }

    private void createPart(@NotNull final HtmlTagBuilder tagBuilder, @NotNull final String content) {
        this.addPartId(tagBuilder);
        tagBuilder.append().text(content);
    }

    private void addPartId(@NotNull final HtmlTagBuilder tagBuilder) {
        // Post-increment, so the first id ends in 0 and the next part gets the following number.
        tagBuilder.attributes().id(partIdPrefix + this.partCounter++);
    }

    public void addPageScript(@NotNull final String script) {
        // Added at the top level with a fixed id, not a part id.
        HtmlTagBuilder pre = this.builder.tag().pre();
        pre.attributes().id("cydevia-rp-page-script");
        pre.append().text(script);
    }

    @NotNull
    public String render() {
        return this.builder.toString();
    }

    @NotNull
    public static String getEmptyContent() {
        // Uses a fresh builder, so the ids start from 0 again.
        return new InitialContentBuilder().addEmptyColumn(100).addRowSeparator().render();
    }

}
