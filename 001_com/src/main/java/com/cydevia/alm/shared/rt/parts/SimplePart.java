/*
 * Extends editable parts with their content range and a selector-based lookup of a rich-text
 * content node, which returns null when nothing matches.
 */
package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SimplePart extends EditablePart {

    @NotNull
    HtmlRange getContentRange();

    @Nullable
    RichTextNode findRichTextContentNode(@NotNull ModelNodeSelector<RichTextNode> selector);

}
