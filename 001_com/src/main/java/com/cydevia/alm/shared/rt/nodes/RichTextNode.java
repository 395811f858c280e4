/*
 * Declares what every rich-text node offers. It is a model node that renders into an
 * HtmlContentBuilder and exposes its tag and a tag detector. It also has hooks for cut or copy,
 * pasting, work-item unmark and overwrite, clean-up and formatting removal.
 */
package com.cydevia.alm.shared.rt.nodes;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.dle.parts.impl.workitem.DleWorkItemOverwriteContext;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.HtmlTagDetector;
import com.cydevia.alm.shared.html.ModelNode;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextRenderable;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RichTextNode extends ModelNode<RichTextNode,RichTextElement>,RichTextRenderable<HtmlContentBuilder> {

    @NotNull
    HtmlTagDetector is();

    @Nullable
    HtmlTag getTag();

    void processBeforeCutCopy(boolean cut, @NotNull CommonEventContextWithParts context);

    // html-to-html clipboard processing
    void processForPasting(@NotNull RichTextPasteContext pasteContext);

    void processForWorkItemUnmark(@NotNull UiContext context);

    void processForWorkItemOverwrite(@NotNull DleWorkItemOverwriteContext overwriteContext);

    /**
     * RichTextElementImpl calls cleanUp on each child from its own clean-up helpers, so the call
     * can reach down through the tree.
     */
    void cleanUp();

    /**
     * @return true if something was done and correct html is made;
     */
    boolean removeFormatting();

    /**
     * RichTextElementImpl hands this check to HtmlImplUtil, passing itself as the ancestor.
     */
    boolean isOrHasDescendant(@NotNull RichTextNode child);

}
