/*
 * Writes and later finds a placeholder span in rich-text output that hosts a work item's top
 * panel. When rendering for the editor, render gives the span a fixed id and hides it. The static
 * selector and isTopPanelContainer recognise the span by tag and id, so a caller can find it in
 * the page and wrap it with the element constructor. showPanel then replaces its inner HTML.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rt.RichTextRenderable;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemTopPanelContainer implements RichTextRenderable<HtmlContentBuilder> {

    @NotNull
    public static final String TOP_PANEL_CONTAINER_ID = "cydevia_editor_html_top_panel_container";
    /**
     * Delegates to isTopPanelContainer so both lookup paths apply the same test.
     */
    public static final ModelNodeSelector<HtmlNode> TOP_PANEL_CONTAINER_SELECTOR = new ModelNodeSelector<HtmlNode>() {

        @Override
        public boolean matches(@NotNull HtmlNode node) {
            return isTopPanelContainer(node);
        }

    };

    /**
     * A node matches only when it is a span and its id equals TOP_PANEL_CONTAINER_ID, so a div
     * carrying that id, or null, gives false.
     */
    public static boolean isTopPanelContainer(@Nullable HtmlNode node) {
        if (node != null) {
            if (node.is().span() && TOP_PANEL_CONTAINER_ID.equals(node.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stays null after the no-argument constructor and is set only by the element constructor.
     */
    private HtmlElement element;

    /**
     * Creates a container block without contents. To show widget do this:
     * topPanelContainer.getElement().setInnerHtml(contents);
     */
    public WorkItemTopPanelContainer() {
        // do nothing
    }

    public WorkItemTopPanelContainer(@NotNull HtmlElement element) {
        this.element = element;
    }

    /**
     * Does nothing without an element and changes only the contents, leaving the element's style
     * as it is.
     */
    public void showPanel(@Nullable String htmlContent) {
        if (element != null) {
            element.setInnerHtml(htmlContent);
        }
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        RichTextRenderTarget target = context.getRenderTarget();
        HtmlTagBuilder span = builder.tag().span();
        // For any other render target the span gets no id, so isTopPanelContainer will never match
        // it.
        if (target == RichTextRenderTarget.EDITOR) {
            span.attributes()
                    .id(TOP_PANEL_CONTAINER_ID)
                    .dleEventCanceling()
                    .style("display:none;");

            // if browser is not Chrome - set the block as non editable
            if (!context.getUiContext().browserType().isChrome()) {
                span.attributes().contentNotEditable();
            }
        }

    }

    @Nullable
    public HtmlElement getElement() {
        return element;
    }
}
