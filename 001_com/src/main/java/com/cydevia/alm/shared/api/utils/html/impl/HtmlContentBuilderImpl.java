/*
 * Collects an ordered list of child parts (tags, escaped text, escaped JavaScript, raw HTML and
 * decorated labels) and renders them only when append is called, by letting each child write into
 * one shared FormattedStringBuilder. Every add first calls the parent's checkFinished, so nothing
 * can be added once the parent has finished. Tag and label children get the same parent, so they
 * share its finished state and context. The containsOnlyText flag starts true and is cleared by
 * any part other than plain or formatted text; text parts read it when rendering to decide how
 * they are written.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlContentBuilderImpl implements HtmlContentBuilder, HtmlPartBuilder {

    @NotNull
    private final HtmlPartBuilderParent parent;

    @NotNull
    private final InternalHtmlBuilderTarget target;

    @NotNull
    private final List<HtmlPartBuilder> childBuilders = new ArrayList<>();

    public HtmlContentBuilderImpl(@NotNull HtmlPartBuilderParent parent, @NotNull InternalHtmlBuilderTarget target) {
        super();
        ObjectUtils.validateNotNull(parent, "parent");
        ObjectUtils.validateNotNull(target, "target");
        this.parent = parent;
        this.target = target;
    }

    /**
     * Stays true while only text and textWithFormatting have added parts; tag(), javaScript, html,
     * nbsp and decoratedLabel clear it, and it is never set back to true.
     */
    private boolean containsOnlyText = true;

    public void addChildBuilder(HtmlPartBuilder childBuilder) {
        // Throws IllegalStateException once the parent's finished() has run.
        parent.checkFinished();
        childBuilders.add(childBuilder);
    }

    public boolean isEmpty() {
        return childBuilders.isEmpty();
    }

    @SuppressWarnings("null")
    @NotNull
    @Override
    public HtmlTagSelector<HtmlTagBuilder> tag() {
        parent.checkFinished();
        return new HtmlTagSelectorImpl<HtmlTagBuilder>() {

            @Override
            @NotNull
            protected HtmlTagBuilder handle(@NotNull String tagName) {
                // Checked again because the selector can be kept and used after the parent has
                // finished.
                parent.checkFinished();
                HtmlTagBuilderImpl result = new HtmlTagBuilderImpl(
                    tagName,
                    target,
                    (UiContext) HtmlContentBuilderImpl.this.context(),
                    HtmlContentBuilderImpl.this.parent);
                containsOnlyText = false;
                addChildBuilder(result);
                return result;
            }

        };
    }

    @SuppressWarnings("null")
    @NotNull
    @Override
    public HtmlContentBuilder text(@Nullable String text) {
        parent.checkFinished();
        // Null and "" add nothing, but whitespace such as " " is kept, unlike textWithFormatting
        // and html, which also skip whitespace-only input.
        if (text == null || text.isEmpty()) {
            return this;
        }
        addChildBuilder(new HtmlPartBuilder() {

            @Override
            public void append(@NotNull FormattedStringBuilder result) {
                // Escaping runs at render time on the captured string, not when the part is added.
                appendText(result, target.escapePlainText(text));
            }

        });
        return this;
    }

    @SuppressWarnings("null")
    @NotNull
    @Override
    public HtmlContentBuilder textWithFormatting(@Nullable String text) {
        parent.checkFinished();
        if (text == null || text.trim().isEmpty()) {
            return this;
        }
        addChildBuilder(new HtmlPartBuilder() {

            @Override
            public void append(@NotNull FormattedStringBuilder result) {
                appendText(result, target.escapePlainTextWithFormatting(text));
            }

        });
        return this;
    }

    @SuppressWarnings("null")
    @NotNull
    @Override
    public HtmlContentBuilder javaScript(@Nullable String text) {
        parent.checkFinished();
        if (text == null || text.isEmpty()) {
            return this;
        }
        containsOnlyText = false;
        addChildBuilder(new HtmlPartBuilder() {

            @Override
            public void append(@NotNull FormattedStringBuilder result) {
                appendText(result, target.escapeJavaScript(text));
            }

        });
        return this;
    }

    @SuppressWarnings("null")
    @NotNull
    @Override
    public HtmlContentBuilder html(@Nullable String value) {
        parent.checkFinished();
        if (value == null || value.trim().isEmpty()) {
            return this;
        }
        containsOnlyText = false;
        addChildBuilder(new HtmlPartBuilder() {

            @Override
            public void append(@NotNull FormattedStringBuilder result) {
                // The value is written as is, with no escaping.
                appendText(result, value);
            }

        });
        return this;
    }

    @Override
    public void append(@NotNull FormattedStringBuilder result) {
        for (HtmlPartBuilder childBuilder : childBuilders) {
            childBuilder.append(result);
        }
    }

    @SuppressWarnings("null")
    @NotNull
    @Override
    public HtmlDecoratedLabelBuilder decoratedLabel() {
        // The label's parent is this builder's parent, so the label's finished check and
        // new-builder calls reach the same owner as this builder's calls.
        final HtmlDecoratedLabelBuilderImpl builder = new HtmlDecoratedLabelBuilderImpl(
            new HtmlBuilderConsumer() {

                @Override
                public void appendHTML(@Nullable String html) {
                    // Nothing to do; the label is appended as a child part of this content builder.
                }

                @SuppressWarnings("null")
                @Override
                @NotNull
                public InternalHtmlBuilderTarget target() {
                    return target;
                }

                @Override
                @NotNull
                public UiContext getContext() {
                    return (UiContext)parent.context();
                }

            },
            parent);
        containsOnlyText = false;
        addChildBuilder(builder);
        return builder;
    }

    @SuppressWarnings("deprecation")
    @Override
    @NotNull
    public SharedContext context() {
        return parent.context();
    }

    @Override
    @NotNull
    public HtmlContentBuilder nbsp() {
        // Because it goes through html, nbsp also clears containsOnlyText.
        return html("&nbsp;");
    }

    @NotNull
    public HtmlBuilder createNewBuilder() {
        return parent.createNewBuilder();
    }

    @Override
    @NotNull
    public HtmlFragmentBuilder createNewFragmentBuilder() {
        return parent.createNewFragmentBuilder();
    }

    @Override
    @NotNull
    public HtmlBuilderTarget target() {
        return target;
    }

    /**
     * The flag is read at render time, not when the part was added. So text("a") followed by
     * tag().div() writes "a" between plusLevel and minusLevel, because the later tag cleared the
     * flag before append ran.
     */
    private void appendText(@NotNull FormattedStringBuilder result, @NotNull String text) {
        if (containsOnlyText) {
            result.append(text);
        } else {
            result.plusLevel();
            result.append(text);
            result.minusLevel();
        }
    }

    boolean containsOnlyText() {
        return containsOnlyText;
    }

}
