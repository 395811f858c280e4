/*
 * Builds one HTML element and renders it into a FormattedStringBuilder. The attribute and child
 * content builders are created on first request and hold what callers add.
 * append(FormattedStringBuilder) writes the open tag with its attributes, then the children, then
 * the closing tag, and picks line breaks from the static tag sets and the target's indentation
 * answer. After finished() every further use throws. When a consumer was given, finished() also
 * renders into a fresh buffer from the target and passes the text to that consumer.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Builder for an html tag (like div, i, b, span, table, tr, td, ...).
 */
@SuppressWarnings("PMD.LooseCoupling")
public class HtmlTagBuilderImpl implements HtmlTagBuilder, HtmlPartBuilder, HtmlPartBuilderParent {
    /**
     * Void elements: append() refuses content for them, the open tag is closed with "/>", and
     * neither children nor a closing tag are written.
     */
    public static final Set<String> SELF_CLOSING_TAGS = new LinkedHashSet<String>(Arrays.asList( //
            "area", "base", "br", "col", "command", "embed", "hr", "img", "input", //
            "keygen", "link", "meta", "param", "source", "track", "wbr", //

            "basefont", "bgsound", "frame", "isindex" //
    ));

    /**
     * Tags put on their own lines when they have non-empty children, in addition to any tag the
     * target reports through shouldBeIndented.
     */
    private static final Set<String> INDENT_TAGS = new HashSet<>(Arrays.asList("div", "p", "h1", "h2", "h3", "h4", "h5", "h6", "body", "html", "ol", "ul", "table", "tr"));

    /**
     * br gets a line break after it but none before.
     */
    private static final Set<String> NEW_LINE_AFTER_TAGS = new HashSet<>(Arrays.asList("br"));
    /**
     * These get a line break before the open tag and after the tag ends, for example break,
     * "<td>", content, "</td>", break; hr is also self-closing, so it renders as break, "<hr/>",
     * break.
     */
    private static final Set<String> NEW_LINE_TAGS = new HashSet<>(Arrays.asList("td", "th", "li", "hr"));

    @NotNull
    private final String tagName;
    /**
     * Null when the target-and-context constructor is used; finished() then only marks the builder
     * done, and output comes only from append(FormattedStringBuilder).
     */
    private final HtmlBuilderConsumer consumer;
    @NotNull
    private final HtmlBuilderFactory factory;
    @NotNull
    private final InternalHtmlBuilderTarget target;
    @NotNull
    private final UiContext context;

    /**
     * Both builders stay null until first requested; null means nothing was added, which the
     * rendering checks rely on.
     */
    private HtmlAttributesBuilderImpl attributes;
    private HtmlContentBuilderImpl childrenBuilder;
    private boolean finished;
    /**
     * The target's answer, fixed at construction; it is combined with INDENT_TAGS in
     * shouldBeIndented().
     */
    private final boolean shouldBeIndented;

    /**
     * Target and context come from the consumer, so finished() can render with that target and
     * hand the text back.
     */
    public HtmlTagBuilderImpl( //
            @NotNull String tagName, //
            @NotNull HtmlBuilderConsumer consumer, //
            @NotNull HtmlBuilderFactory factory) {
        ObjectUtils.validateNotNull(consumer, "consumer");
        this.checkTagNameAndFactory(tagName, factory);
        this.tagName = tagName.toLowerCase();
        this.consumer = consumer;
        this.factory = factory;
        this.target = consumer.target();
        this.context = consumer.getContext();
        this.shouldBeIndented = this.target.shouldBeIndented(tagName);
    }

    /**
     * A blank name such as "  " is rejected as well as null; the stored name is the lowercased
     * original, not trimmed.
     */
    private void checkTagNameAndFactory(String tagName, HtmlBuilderFactory factory) {
        if (tagName == null || tagName.trim().isEmpty()) {
            throw new IllegalArgumentException("tagName is null or empty");
        }
        ObjectUtils.validateNotNull(factory, "factory");
    }

    /**
     * Used when no consumer receives the result; context is stored as given.
     */
    public HtmlTagBuilderImpl( //
            @NotNull String tagName, //
            @NotNull InternalHtmlBuilderTarget target, //
            @NotNull UiContext context, //
            @NotNull HtmlBuilderFactory factory) {
        this.checkTagNameAndFactory(tagName, factory);
        ObjectUtils.validateNotNull(target, "target");
        this.factory = factory;
        this.tagName = tagName.toLowerCase();
        this.target = target;
        this.context = context;
        this.consumer = null;
        this.shouldBeIndented = target.shouldBeIndented(tagName);
    }

    @Override
    @NotNull
    public HtmlContentBuilderImpl append() {
        // Repeated calls return the same content builder, so content from every call accumulates
        // in order.
        if (SELF_CLOSING_TAGS.contains(this.tagName)) {
            throw new UnsupportedOperationException("tag " + this.tagName + " can not have content");
        }
        this.checkFinishedAndInitChildrenBuilder();
        return this.childrenBuilder;
    }

    private void checkFinishedAndInitChildrenBuilder() {
        this.checkFinished();
        if (this.childrenBuilder == null) {
            this.childrenBuilder = new HtmlContentBuilderImpl(this, this.target);
        }
    }

    @Override
    public void finished() {
        // A second finished() call throws here, so the text reaches the consumer at most once.
        this.checkFinished();
        this.finished = true;
        if (this.consumer != null) {
            // The last step of a render can be newLine(), after "</td>", "<br/>" or an indented
            // closing tag.
            FormattedStringBuilder builder = this.consumer.target().createFormattedStringBuilder();
            append(builder);

            String string = builder.toString();
            // drop the trailing new line
            if (string.endsWith("\n")) {
                string = string.substring(0, string.length() - 1);
            }
            this.consumer.appendHTML(string);
        }
    }

    @Override
    public void checkFinished() {
        if (this.finished) {
            throw new IllegalStateException("Cannot use the builder after the building was finished.");
        }
    }

    @Override
    @NotNull
    public HtmlAttributesBuilder attributes() {
        this.checkFinished();
        if (this.attributes == null) {
            this.attributes = new HtmlAttributesBuilderImpl(this, this.target);
        }
        return this.attributes;
    }

    /**
     * The level is raised for the whole element and restored at the end. The code/pre flag is
     * saved first and restored afterwards, so it holds only for this element's subtree, while an
     * enclosing code or pre keeps it on for nested tags.
     */
    @Override
    public void append(@NotNull FormattedStringBuilder result) {
        result.plusLevel();
        boolean insideCodeOrPre = result.isInsideCodeOrPre();
        if ("code".equals(this.tagName) || "pre".equals(this.tagName)) {
            result.setInsideCodeOrPre(true);
        }

        this.appendOpenTag(result);
        this.appendChildren(result);
        this.appendClosingTag(result);

        result.setInsideCodeOrPre(insideCodeOrPre);
        result.minusLevel();
    }

    private void appendOpenTag(@NotNull FormattedStringBuilder result) {
        boolean shouldBeIndented = this.shouldBeIndented();
        // hr, td, th and li set both flags; br sets only newLineAfter.
        boolean newLineBefore = NEW_LINE_TAGS.contains(this.tagName);
        boolean newLineAfter = newLineBefore || NEW_LINE_AFTER_TAGS.contains(this.tagName);

        if (shouldBeIndented || newLineBefore) {
            result.newLine();
        }

        result.append('<').append(this.tagName);

        if (this.attributes != null) {
            this.attributes.append(result);
        }

        if (SELF_CLOSING_TAGS.contains(this.tagName)) {
            result.append("/>");
            if (shouldBeIndented || newLineAfter) {
                result.newLine();
            }
        } else {
            result.append('>');
            // Line break after ">" only when the element is indented and has non-text children, so
            // "<div>text</div>" stays on one line.
            if (shouldBeIndented && this.addNewLinesInside()) {
                result.newLine();
            }
        }
    }

    /**
     * False with no children or only text, which keeps text inline right after the open tag and
     * right before the closing tag.
     */
    private boolean addNewLinesInside() {
        if (this.childrenBuilder == null || this.childrenBuilder.containsOnlyText()) {
            return false;
        }
        return true;
    }

    /**
     * True only when the tag is indentable (target or INDENT_TAGS) and has non-empty children; for
     * example an empty "div" is not indented, so it renders as "<div></div>" with no breaks.
     */
    private boolean shouldBeIndented() {
        if (!this.shouldBeIndented && !INDENT_TAGS.contains(this.tagName)) {
            return false;
        }
        if (this.childrenBuilder == null || this.childrenBuilder.isEmpty()) {
            return false;
        }
        return true;
    }

    private void appendChildren(@NotNull FormattedStringBuilder result) {
        if (this.childrenBuilder == null || SELF_CLOSING_TAGS.contains(this.tagName)) {
            return;
        }

        this.childrenBuilder.append(result);
    }

    private void appendClosingTag(@NotNull FormattedStringBuilder result) {
        if (SELF_CLOSING_TAGS.contains(this.tagName)) {
            return;
        }

        // For a div with element children this yields break, "<div>", break, children, break,
        // "</div>", break.
        boolean indent = this.shouldBeIndented();
        boolean newLineAfter = NEW_LINE_AFTER_TAGS.contains(this.tagName) || NEW_LINE_TAGS.contains(this.tagName);

        if (indent && this.addNewLinesInside()) {
            result.newLine();
        }

        result.append("</");
        result.append(this.tagName);
        result.append('>');
        if (indent || newLineAfter) {
            result.newLine();
        }
    }

    @Override
    @NotNull
    public SharedContext context() {
        return this.context;
    }

    @Override
    @NotNull
    public HtmlBuilder createNewBuilder() {
        // New builders come from the same factory given at construction.
        return this.factory.createNewBuilder();
    }

    @Override
    @NotNull
    public HtmlFragmentBuilder createNewFragmentBuilder() {
        return this.factory.createNewFragmentBuilder();
    }

}
