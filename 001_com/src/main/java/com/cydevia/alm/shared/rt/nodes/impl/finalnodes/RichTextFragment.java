/*
 * Holds the top-level list of rich-text nodes and performs the fragment-wide operations on it:
 * rendering, normalising with cleanUp, cloning and a three-way merge against an original and
 * another edited copy. It has no parent or siblings, so every navigation method that would leave
 * it returns null. Child operations go to the shared HtmlChildNodesImpl, which the factory and
 * proxy back. isMergeable and merge compare rendered HTML strings rather than node trees, so two
 * fragments count as equal when they render the same. Comment markers are left out of most
 * comparisons: clones have their markers stripped, and RichTextFragmentMerger reconciles the
 * markers separately.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.dle.parts.impl.workitem.DleWorkItemOverwriteContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.HtmlTagDetector;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.ModelTreeTraversal;
import com.cydevia.alm.shared.html.impl.HtmlChildNodesImpl;
import com.cydevia.alm.shared.html.impl.HtmlImplUtil;
import com.cydevia.alm.shared.html.impl.InvalidHtmlTagDetector;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRendererOfIterable;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.InternalRichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.ListRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.parts.impl.RichTextUtil;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RichTextFragment implements RichTextElement {
    @NotNull
	private final HtmlChildNodesImpl<HtmlNode, InternalRichTextNode> nodes;
	/**
	 * Supplies the tag and tag detector that getTag and is() report for the fragment; it may be
	 * null, and clones made by cloneFragment pass a factory built with null.
	 */
	private final HtmlElement fragmentContainer;
	/**
	 * Kept so that cleanUp and clones can create new text nodes through the same source as this
	 * fragment's existing nodes.
	 */
	private final RichTextChildNodesProxy proxy;
	
	public RichTextFragment(@NotNull RichTextNodeFactory factory, @NotNull RichTextChildNodesProxy proxy) {
		this.proxy = proxy;
		this.nodes = new HtmlChildNodesImpl<>(this, factory, proxy);
		this.fragmentContainer = factory.getFragmentContainer();
	}

	@Override
    @Nullable
	public RichTextElement getParent() {
		return null;
	}

	@Override
    @Nullable
	public RichTextNode getNextSibling() {
		return null;
	}

	@Override
    @Nullable
    public RichTextNode getNextInTree() {
        return null;
    }
	
    
	@Override
    @Nullable
    public RichTextNode getNextInTree(@NotNull ModelNodeSelector<RichTextNode> leafSelector) {
        return null;
    }
    
    @Override
    @Nullable
    public RichTextNode getPreviousInTree(@NotNull ModelNodeSelector<RichTextNode> leafSelector) {
        return null;
    }

    @Override
    @Nullable
    public RichTextNode getPreviousInTree() {
        return null;
    }

    @Override
	@Nullable
	public RichTextNode getPreviousSibling() {
		return null;
	}

	/**
	 * Renders only the children in order; the fragment adds no wrapping markup of its own.
	 */
	@Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull final RichTextRenderingContext context) {	    
	    RichTextRendererOfIterable<HtmlContentBuilder, RichTextNode> renderer = new RichTextRendererOfIterable<>(getChildNodes());
	    renderer.render(builder, context);
	}
	
    @Override
    public void removeChild(@NotNull RichTextNode oldChild) {
		// The cast requires every child to be an InternalRichTextNode, so a node of any other
		// RichTextNode type fails here with ClassCastException; the same holds for every add,
		// insert, replace and index method below.
		nodes.remove((InternalRichTextNode) oldChild);
	}

	@Override
	@NotNull
	public RichTextNode getChild(int index) {
		return nodes.get(index);
	}

	@Override
	public boolean hasChildNodes() {
		return !nodes.isEmpty();
	}

	@Override
	public int getChildCount() {
		return nodes.size();
	}

	@Override
	@NotNull
    @SuppressWarnings("unchecked")
    public StrictList<RichTextNode> getChildNodes() {
	    // The double cast is unchecked: the returned list is the live backing list, so changes
	    // made through it change this fragment.
	    return (StrictList<RichTextNode>) (StrictList) nodes;
	}

	@Override
	@Nullable
	public RichTextNode getFirstChild() {
		return nodes.getFirstChild();
	}

	@Override
	@Nullable
	public RichTextNode getLastChild() {
		return nodes.getLastChild();
	}

	@Override
	public boolean isOrHasDescendant(@NotNull RichTextNode child) {
		return HtmlImplUtil.isOrHasDescendant(this, child);
	}

	@Override
	public void cleanUp() {
		// Iterates over a copy because a child's cleanUp may detach or replace that child, which
		// would disturb iteration over the live list.
		StrictList<RichTextNode> nodes = new StrictListImpl<RichTextNode>(getChildNodes());
		for (RichTextNode node: nodes) {
			node.cleanUp();
		}		
		// Trimming runs after the children are cleaned, so it sees the final leading and trailing
		// text; handleEmptyAndBr runs last so that its filler text is never trimmed away.
		trimStart();		
		trimEnd();
		handleEmptyAndBr();
	}

	private void handleEmptyAndBr() {
		// An empty fragment, or one whose last node is a br, gets a filler text node, so the
		// fragment always ends in text after cleanUp.
		if (isEmpty()) {
			appendChild(new RichTextText(proxy.createNewTextNode("\u200B\u200B")));
		} else {
	        RichTextNode lastChild = getLastChild();
	        if (lastChild.is().br()) {
	            appendChild(new RichTextText(proxy.createNewTextNode("\u200B\u200B")));
	        }
		}
	}
	
	/**
	 * Recurses whenever the leading text node's trimStart returns true, then re-reads child 0, so
	 * successive leading text nodes are trimmed until one returns false or a non-text node comes
	 * first.
	 */
	private void trimStart() {
		if (getChildCount() > 0) {			
			RichTextNode first = getChildNodes().get(0);
			if (first instanceof RichTextText) {
				RichTextText firstText = (RichTextText) first;
				if (firstText.trimStart()) {
					trimStart();
				}
			}
		}
	}
	
	private void trimEnd() {
		if (!(getChildCount() > 0)) {
			return;
	    }
		// Walks backward from the last child and stops at the first non-text node or the first
		// text node whose trimEnd returns false; counting downward keeps the indexes valid if a
		// trimmed node is removed.
		for (int i = getChildCount() - 1; i >= 0; i--) {			
			RichTextNode last = getChildNodes().get(i);
			if (!(last instanceof RichTextText)) {
				return;
			}
			RichTextText lastText = (RichTextText) last;
			if (!lastText.trimEnd()) {
			    return;
			}
		}
	}

	@Override
	public void removeChild(int index) {
		nodes.remove(index);
	}

	@Override
	public void appendChild(@NotNull RichTextNode child) {
		nodes.add((InternalRichTextNode) child);
	}
    	
	@Override
	public void insertChild(int index, @NotNull RichTextNode child) {
	    nodes.add(index, (InternalRichTextNode)child);
	}
	
    @Override
	public void insertChildAfter(@NotNull RichTextNode newChild, @NotNull RichTextNode referenceChild) {
		// Inserts at the reference child's index plus one; if the reference is not a child,
		// indexOf presumably yields -1 and the node lands at position 0.
		insertChild(getIndexOfChild(referenceChild) + 1, newChild);
	}

    @Override
    public void insertChildBefore(@NotNull RichTextNode newChild, @NotNull RichTextNode referenceChild) {
        insertChild(getIndexOfChild(referenceChild), newChild);
    }

    @Override
    public void replaceChild(@NotNull RichTextNode newChild, @NotNull RichTextNode oldChild) {
    	nodes.replace((InternalRichTextNode) newChild, (InternalRichTextNode) oldChild);
	}

	@Override
	public int getIndexOfChild(@NotNull RichTextNode child) {
		return nodes.indexOf((InternalRichTextNode) child);
	}

	@Override
	public void removeFromParent() {
		// The fragment is always the root of its tree, so detaching it is rejected.
		throw new UnsupportedOperationException("Fragment cannot be removed from parent.");
	}

	@Override
    @Nullable
	public HtmlTag getTag() {
		return fragmentContainer != null ? fragmentContainer.getTag() : null;
	}

	@Override
	@NotNull
	public HtmlTagDetector is() {
		return fragmentContainer != null ? fragmentContainer.is() : InvalidHtmlTagDetector.INSTANCE;
	}

	@Override
    @Nullable
	public RichTextNode findDescendant(@NotNull ModelNodeSelector<RichTextNode> selector) {
		return HtmlUtils.findDescendantInParent(this, selector);
	}

	@Override
    @Nullable
	public RichTextNode findAncestor(@NotNull ModelNodeSelector<RichTextNode> selector) {		
		return HtmlUtils.findAncestor(this, selector);
	}
	
	@Override
	public void processBeforeCutCopy(boolean cut, @NotNull CommonEventContextWithParts eventContext) {		
		// Each of the four process methods iterates over an array snapshot, so a child may remove
		// or replace itself during its callback without disturbing the loop.
		for (RichTextNode node : childrenToArray()) {
			node.processBeforeCutCopy(cut, eventContext);
		}
	}
	
	@Override
	public void processForPasting(@NotNull RichTextPasteContext pasteContext) {		
		for (RichTextNode node : childrenToArray()) {
			node.processForPasting(pasteContext);
		}
	}

    @Override
    public void processForWorkItemOverwrite(@NotNull DleWorkItemOverwriteContext overwriteContext) {
        for (RichTextNode node : childrenToArray()) {
            node.processForWorkItemOverwrite(overwriteContext);
        }
    }
    
    @Override
    public void processForWorkItemUnmark(@NotNull UiContext context) {
        for (RichTextNode node : childrenToArray()) {
            node.processForWorkItemUnmark(context);
        }
    }
    
	@NotNull
    protected RichTextNode[] childrenToArray() {
		StrictList<RichTextNode> nodes = this.getChildNodes();
		RichTextNode[] nodesArray = nodes.toArray(new RichTextNode[nodes.size()]);
		return nodesArray;
	}

	/**
	 * Returns true when every child is text that is blank after trimming; a fragment with no
	 * children is empty, and any non-text child, such as a br, makes it non-empty.
	 */
	public boolean isEmpty() {
		for (RichTextNode richTextNode : getChildNodes()) {
			if (richTextNode instanceof RichTextText) {
				RichTextText richTextText = (RichTextText) richTextNode;
                if (!StringUtils.isEmptyTrimmed(richTextText.getText())) {
                    return false;
                }
                // blank text does not count, continue with the next node
			} else {
				return false;
			}
			
		}		
		return true;
	}

	public boolean containsOnlyWorkaroundText() {
		if (getChildCount() == 1 && getChild(0) instanceof RichTextText &&
		        ((RichTextText) getChild(0)).isWorkaroundText() )
			return true;
		return false;
	}

    /**
     * Builds an independent copy: each HTML node is deep-cloned, and the new factory receives
     * null, so the clone has no fragment container. Text nodes created later in the clone still
     * come from this fragment's proxy.
     */
    @NotNull
    public RichTextFragment cloneFragment() {
        
        StrictListImpl<HtmlNode> clonedNodes = new StrictListImpl<>(); // cloned nodes are not attached to any html document
        for (InternalRichTextNode node : nodes) {
            clonedNodes.add(node.getHtmlNode().cloneNode(true));
        }
        
        RichTextFragment result = new RichTextFragment(
                new RichTextNodeFactory(null),
                new ListRichTextChildNodesProxy(clonedNodes) {

            @Override
            @NotNull
            public HtmlText createNewTextNode(@NotNull String text) {
                return RichTextFragment.this.proxy.createNewTextNode(text);
            }
        });
        return result;
    }
    
    @NotNull
    private RichTextFragment removeComments() {
        for (RichTextCommentMarker comment : getComments()) {
            comment.removeFromParent();            
        }
        return this;
    }
    
    /**
     * The selector never matches, so findDescendant walks the whole subtree under each top-level
     * child; matches is used only for its side effect of collecting every comment marker it
     * visits.
     */
    @NotNull
    List<RichTextCommentMarker> getComments() {
        final List<RichTextCommentMarker> comments = new ArrayList<>();
        for (RichTextNode node : nodes) {
            node.findDescendant(new ModelNodeSelector<RichTextNode>() {              
                @Override
                public boolean matches(@NotNull RichTextNode node) {
                    if (node instanceof RichTextCommentMarker) {
                        RichTextCommentMarker marker = (RichTextCommentMarker) node;
                        comments.add(marker);
                    }
                    return false;
                }
            });
        }
        return comments;
    }

    /**
     * Returns the comment ids present in the original but absent here; e.g. original {a, b, c} and
     * this {a, c} give {b}. Ids added here but not in the original are not reported.
     */
    private Set<String> getRemovedComments(@NotNull RichTextFragment originalFragment) {
        Set<String> thisComments = new HashSet<String>();
        for (RichTextCommentMarker comment : getComments()) {
            thisComments.add(comment.getCommentId());
        }
        Set<String> originalComments = new HashSet<String>();
        for (RichTextCommentMarker comment : originalFragment.getComments()) {
            originalComments.add(comment.getCommentId());
        }
        originalComments.removeAll(thisComments);
        return originalComments;
    }

    /**
     * Calls cleanUp on all three fragments, so they are modified even when the answer is false.
     * Comments are stripped from clones only, and the clones are what get compared. The result is
     * true when this and current render the same, or when either one still equals the original; it
     * is false only when both differ from the original and from each other.
     */
    public boolean isMergeable(
            @NotNull RichTextMergeContext context, 
            @NotNull RichTextFragment originalFragment,
            @NotNull RichTextFragment currentFragment) {
        
        cleanUp();
        originalFragment.cleanUp();
        currentFragment.cleanUp();
        
        RichTextFragment thisWithoutComments = cloneFragment().removeComments();
        RichTextFragment currentWithoutComments = currentFragment.cloneFragment().removeComments();        
        // Each fragment is rendered with its own side of the merge context (client, current,
        // original), so the comparisons use each side's rendering settings.
        String thisHtml = RichTextUtil.renderFragment(context.client, thisWithoutComments);
        String currentHtml = RichTextUtil.renderFragment(context.current, currentWithoutComments);
        if (thisHtml.equals(currentHtml)) return true;

        RichTextFragment originalWithoutComments = originalFragment.cloneFragment().removeComments();
        String originalHtml = RichTextUtil.renderFragment(context.original, originalWithoutComments);
        boolean noChangesInThis = originalHtml.equals(thisHtml);
        boolean noChangesInAnother = originalHtml.equals(currentHtml);
        if (!noChangesInThis && !noChangesInAnother) return false;

        return true;
    }
     
    /**
     * this plays the current side. If it already matches the client, nothing changes. If it still
     * equals the original, the client's children replace its own. Otherwise the fragment that
     * changed is chosen as primary, and comment markers are merged into it. Unlike isMergeable,
     * the first two checks here keep the comments in the rendered HTML.
     */
    public boolean merge(
            @NotNull RichTextMergeContext context,
            @NotNull RichTextFragment originalFragment,
            @NotNull RichTextFragment clientFragment) {
        
        String thisHtml = RichTextUtil.renderFragment(context.current, this);
        String clientHtml = RichTextUtil.renderFragment(context.client, clientFragment);
        if (thisHtml.equals(clientHtml)) return true;
        if (thisHtml.equals(RichTextUtil.renderFragment(context.original, originalFragment))) {
            getChildNodes().clear();
            getChildNodes().addAll(clientFragment.getChildNodes().toArrayList());
            return true;
        }
        
        // Compared without comments, so a client edit that only added or removed comments does not
        // count as a change.
        boolean clientFragmentWasChanged = !RichTextUtil.renderFragment(
                context.original, 
                originalFragment.cloneFragment().removeComments()).equals(
                        RichTextUtil.renderFragment(context.client, clientFragment.cloneFragment().removeComments()));
        
        RichTextFragment primaryFragment = this; 
        RichTextFragment secondaryFragment = clientFragment;
        // When the client changed the text, its content becomes primary and this fragment's
        // comments are merged into it; otherwise this stays primary and receives the client's
        // comments.
        if (clientFragmentWasChanged) {
            primaryFragment = clientFragment;
            secondaryFragment = this;
        }
        RichTextFragmentMerger merger = new RichTextFragmentMerger(
                context.current.getUiContext(), 
                primaryFragment, 
                secondaryFragment);
        Set<String> primaryRemovedComments = primaryFragment.getRemovedComments(originalFragment);
        Set<String> secondaryRemovedComments = secondaryFragment.getRemovedComments(originalFragment);
        merger.merge(
                        primaryRemovedComments, 
                        secondaryRemovedComments);
        
        // The merger changed primaryFragment in place, so this fragment is refilled only when the
        // client was primary. The return value therefore reports whether this now carries the
        // client's text.
        if (clientFragmentWasChanged) {
            getChildNodes().clear();
            getChildNodes().addAll(primaryFragment.getChildNodes().toArrayList());
        }
        return clientFragmentWasChanged;
    }

    CompositeWordIterator getWordIterator(@NotNull UiContext context) {
        return new CompositeWordIterator(context, nodes);
    }

    @Override
    public boolean removeFormatting() {
        // Always returns true and changes nothing.
        return true;
    }

    @Override
    public void accept(@NotNull ModelTreeTraversal.ModelVisitor<RichTextNode> visitor) {
        new ModelTreeTraversal<RichTextNode>(this).visit(visitor);
    }

}
