/*
 * Renders one comment and, by default, its replies as HTML. If the comment is not readable, only
 * its id is written, in an italic span. Otherwise a shaded header div holds the id, the reply-to
 * reference, the title and the localized author/date line, followed by the rich-text body. Unless
 * withChildren(false) was called, an indented div follows in which each child comment's own
 * renderer runs the same htmlTo path, which nests replies recursively. withChildren is only read
 * inside htmlTo, so it has to be set before rendering starts.
 */
package com.cydevia.alm.server.api.model.comment;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.comment.CommentBase;
import com.cydevia.alm.shared.api.model.comment.CommentBaseRenderer;
import com.cydevia.alm.shared.api.model.comment.CommentBasesField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * R is the concrete renderer interface returned by the fluent withChildren methods, so callers
 * keep chaining on their own type.
 */
public class CommentBaseRendererImpl<R extends CommentBaseRenderer> extends ModelObjectRenderer<R> implements CommentBaseRenderer<R> {
    @NotNull
    private final CommentBase comment;
    /**
     * Defaults to true, so children are rendered unless withChildren(false) is called before
     * htmlTo.
     */
    private boolean withChildren = true;

    public CommentBaseRendererImpl(@NotNull UiContext context, @NotNull CommentBase comment) {
        super(context, null);
        this.comment = comment;
    }

    @Override
    @NotNull
    public R withChildren(boolean value) {
        this.withChildren = value;
        // This unchecked cast holds because subclasses bind R to the interface they implement, as
        // CommentRendererImpl in ProxyComment does with CommentRenderer.
        return (R) this;

    }

    @Override
    @NotNull
    public R withChildren() {
        return withChildren(true);
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        // An unreadable comment gets no header, body or children: only the italic id is written,
        // and the method returns early.
        if (!comment.can().read()) {
            HtmlTagBuilder span = builder.tag().span();
            span.attributes().style("font-style:italic");
            span.append().text(comment.fields().id().get());
            return;
        }

        HtmlTagBuilder div = builder.tag().div();
        div.attributes().style("padding:4px 0px;background-color:#F2F7FB;");
        // Only the header goes inside the shaded div. The body and the children are appended to
        // the outer builder after it, as siblings of the div.
        appendHeaderContent(div.append());

        comment.fields().text().render().htmlTo(builder);

        appendChildren(builder);
    }

    /**
     * Example with id 12 replying to comment 7: the text reads "#12 (<replyTo text> #7 <root
     * title>) " and then the title, a space and the localized author/date line.
     */
    private void appendHeaderContent(HtmlContentBuilder builder) {
        builder.text("#");
        builder.text(comment.fields().id().get());
        appendReplyTo(builder);
        appendTitle(builder, comment, true);
        appendAuthorAndCreated(builder);

    }

    private void appendReplyTo(@NotNull HtmlContentBuilder builder) {
        // When getIfCan yields null, no reply-to text is written at all.
        CommentBase parent = (CommentBase) comment.fields().parentComment().getIfCan();
        if (parent != null) {
            builder.text(" (");
            builder.text(localization().getString("form.workitem.message.replyTo"));
            builder.text(" #");
            builder.text(parent.fields().id().get());

            // The title shown here comes from rootComment() of the rendered comment, not from
            // parent. For a direct reply to a top-level comment, both are the same comment.
            appendTitle(builder, comment.rootComment(), false);

            builder.text(") ");
        }
    }

    private void appendTitle(@NotNull HtmlContentBuilder builder, @NotNull CommentBase comment, boolean withSpaceAfter) {
        String title = comment.fields().title().getIfCan();
        // The comment parameter shadows the field, so the title is taken from the argument. Blank
        // or whitespace-only titles produce no span, but withSpaceAfter still adds its space.
        if (!StringUtils.isEmptyTrimmed(title)) {
            builder.text(" ");
            HtmlTagBuilder span = builder.tag().span();
            span.attributes().style("font-weight:bold");
            span.append().text(title);
        }
        if (withSpaceAfter) {
            builder.text(" ");
        }
    }

    private void appendAuthorAndCreated(@NotNull HtmlContentBuilder builder) {
        String author = renderField(builder, comment.fields().author(), true);
        String created = renderField(builder, comment.fields().created(), false);
        // author and created are already-rendered HTML strings substituted into the localized
        // pattern. The result is inserted with html() rather than text(), so their markup is kept.
        builder.html(localization().getString("form.workitem.message.commmentedByOn", new String[] { author, created }));
    }

    @NotNull
    private String renderField(@NotNull HtmlContentBuilder builder, @NotNull Field field, boolean bold) {
        // The field is rendered into a separate fragment so its HTML can be returned as a string
        // and placed inside the localized message, instead of being appended directly.
        HtmlFragmentBuilder otherBuilder = builder.createNewFragmentBuilder();
        if (bold) {
            HtmlTagBuilder span = otherBuilder.tag().span();
            span.attributes().style("font-weight:bold");
            field.render().htmlTo(span.append());
        } else {
            field.render().htmlTo(otherBuilder);
        }
        return otherBuilder.toString();
    }

    private void appendChildren(@NotNull HtmlContentBuilder builder) {
        CommentBasesField<CommentBase> childComments = comment.fields().childComments();
        // No wrapper div is written when children are disabled or when there are none, so a
        // comment without replies adds no empty indentation element.
        if (!withChildren || childComments.isEmpty()) {
            return;
        }

        HtmlTagBuilder div = builder.tag().div();
        div.attributes().style("padding-left:20px;");

        HtmlContentBuilder contentBuilder = div.append();
        for (CommentBase child : childComments) {
            // Each child's renderer is cast to EmptyRenderer to reach copyConfigurationFrom. That
            // call runs with this renderer before the child renders into the indented div, and
            // each level of nesting adds another 20px of padding.
            EmptyRenderer render = (EmptyRenderer) child.render();
            render.copyConfigurationFrom(this);
            render.htmlTo(contentBuilder);
        }
    }

}
