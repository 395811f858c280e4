/*
 * Base for structural elements that may require particular parent tags and restrict which child
 * tags they hold. cleanUp first drops invisible nodes and cleans style and attributes. It then
 * dissolves the node when its parent's tag is not accepted; otherwise it cleans the children and
 * moves disallowed ones out to follow the node in its parent. Either tag set may be null to skip
 * that check.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextStyledElement;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextStruct extends RichTextStyledElement {

    private final StrictHashSet<HtmlTag> requiredParentTags;
    private final StrictHashSet<HtmlTag> requriedChildTags;

    protected RichTextStruct(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory,
            @Nullable StrictHashSet<HtmlTag> requiredParentTags, @Nullable StrictHashSet<HtmlTag> requriedChildTags) {
        super(element, factory, null);
        this.requiredParentTags = requiredParentTags;
        this.requriedChildTags = requriedChildTags;
    }

    @Override
    public void cleanUp() {
        if (removeAsInvisible()) {
            return;
        }
        cleanUpStyleAndAttributes();
        if (processSelf()) {
            return;
        }
        processChildren();
    }

    /**
     * @return true if node was removed, otherwise false
     */
    protected final boolean processSelf() {
        // With no parent set, any parent is accepted, including none.
        if (requiredParentTags == null) {
            return false;
        }
        RichTextElement parent = getParent();
        // When a parent set is given, a node without a parent fails the check and is dissolved.
        if (parent != null && requiredParentTags.contains(parent.getTag())) {
            return false;
        }
        // the node has not a parent which is expected
        // so delete us but move children outside of us
        deleteSelfAndCleanChildren();
        return true;
    }

    protected void processChildren() {
        cleanUpChildren();
        if (requriedChildTags == null) {
            return;
        }
        RichTextElement parent = getParent();
        // Disallowed children can only be moved out when a parent exists; without one they stay in
        // place.
        if (parent == null) {
            return;
        }
        // plusPos keeps moved children in their original order after this node: the first goes to
        // index+1, the next to index+2, and so on.
        int plusPos = 1;
        // Iterates over an array copy, so removing children does not disturb the loop.
        for (RichTextNode child : childrenToArray()) {
            if (!requriedChildTags.contains(child.getTag())) {
                // only children of expected type can be children of the current node
                // so move the child after us
                child.removeFromParent();
                parent.insertChild(parent.getIndexOfChild(this) + plusPos, child);
                plusPos++;
            }
        }
    }

    /**
     * Empty override: styles that are also set on the parent are kept on struct elements.
     */
    @Override
    protected void removeStylesInheritedFromParent() {
    }

    /**
     * Styles are never pulled up from the children of a struct element.
     */
    @Override
    protected boolean canExtractStyles() {
        return false;
    }

}
