/*
 * Builds a table-of-contents tree in one pass over rich-text parts. build hands a visitor to the
 * PartVisitable, which sends work item parts and heading parts to visitPart and ignores all other
 * part types. Each new node places itself through processLevel, which reads lastHeading and
 * lastWorkItem, so parts must arrive in document order and those fields must still point at the
 * previous nodes when a node is placed. Alongside the tree, each work item and heading part, title
 * headings included, claims a unique link id, which is recorded in two maps that translate between
 * link ids and element ids. Outline numbers are cached lazily on the first getOutlineNumber call.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly.toc;

import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemOrHeadingPartBase;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeHeadingPart;
import com.cydevia.alm.shared.rt.parts.CommonHeadingPart;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitable;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.PartWithOutlineNumbers;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TocTree {

	/**
	 * Only nodes placed at the top level; every other node is held in its parent's children list.
	 */
	@NotNull
	private final StrictList<TocNode<? extends TocNode>>					nodes			= new StrictListImpl<TocNode<? extends TocNode>>();
	@Nullable
	private HeadingTocNode	lastHeading;
	/**
	 * Most recent work item since the last heading; each non-title heading resets it to null, so
	 * the next work item attaches under that heading.
	 */
	@Nullable
	private WorkItemTocNode	lastWorkItem;
	/**
	 * Supplies labels, icons, link ids and the outline and recalculation flags; the nodes read it
	 * through their tocTree reference.
	 */
	protected TocContext tocContext;
	/**
	 * Stays null until the first getOutlineNumber call fills it.
	 */
	private StrictMap<WorkItemReference, String> outlineNumbers;
	@NotNull
	private final StrictMap<String, String> itemId2ElementId = new StrictMapImpl<String, String>();
	@NotNull
	private final StrictMap<String, String> elementId2ItemId = new StrictMapImpl<String, String>();
	/**
	 * When true, work item and heading nodes keep fixed icon paths and get no label from
	 * tocContext.
	 */
	private boolean isTocTreeBasic;

	private TocTree(){
	}

	private TocTree(@NotNull TocContext tocContext){
		this.tocContext = tocContext;
	}
	
	@Nullable
	HeadingTocNode getLastHeading() {
		return lastHeading;
	}


	@Nullable
	WorkItemTocNode getLastWorkItem() {
		return lastWorkItem;
	}
	
	@NotNull
	public StrictList<TocNode<? extends TocNode>> getRootNodes() {
		return nodes;
	}
	/**
	 * Visits each root node; any descent into children is left to the node's own accept.
	 */
	@SuppressWarnings("unchecked")
    public void accept(@NotNull final TreeVisitor<TocNode<? extends TocNode>> visitor) {
        for(TocNode<? extends TocNode> node : nodes) {
            node.accept(visitor);
        }
    }
	
    @NotNull
    public static TocTree createTree(@NotNull final PartVisitable visitable, @NotNull final TocContext tocContext) {
        final TocTree result = new TocTree(tocContext);

        result.build(visitable);
        return result;
    }
    
    @NotNull
    public static TocTree createBasicTree(@NotNull final PartVisitable visitable, @NotNull final TocContext tocContext) {
        final TocTree result = new TocTree(tocContext);
        result.isTocTreeBasic = true;
        result.build(visitable);
        return result;
    }

	@NotNull
	public static TocTree createBasicTree(@NotNull final DleModel model, @NotNull final TocContext tocContext) {
		return ObjectUtils.notNull(model.executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, TocTree>() {
			@Override
			@Nullable
			public TocTree run(@NotNull final DleEventContext context) {
				return TocTree.createBasicTree(new PartVisitable() {

					@Override
					public void visit(@NotNull final PartVisitor visitor) {
						context.visitAllParts(visitor);
					}

				}, tocContext);
			}
		}));
	}

	@NotNull
	public static TocTree createTree(@NotNull final DleModel model, @NotNull final TocContext tocContext) {
		return ObjectUtils.notNull(model.executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, TocTree>() {
			@Override
			@Nullable
			public TocTree run(@NotNull final DleEventContext context) {
				return TocTree.createTree(new PartVisitable() {

					@Override
					public void visit(@NotNull final PartVisitor visitor) {
						context.visitAllParts(visitor);
					}

				}, tocContext);
			}
		}));
	}

	/**
	 * Returning true from the visitor keeps the traversal going over all parts; the returned list
	 * is the same root list the tree holds.
	 */
	@NotNull
	private StrictList<TocNode<? extends TocNode>> build(@NotNull final PartVisitable visitable) {
		visitable.visit(new PartVisitor<CommonRichTextPart>() {

			@Override
			public boolean visit(@NotNull final CommonRichTextPart part) {
				if (part instanceof WorkItemPart) {
					visitPart((WorkItemPart) part);
				} else if (part instanceof CommonHeadingPart) {
					visitPart((CommonHeadingPart) part);
				}
				return true;
			}
		});
		return nodes;
	}
	private void visitPart(@NotNull final WorkItemPart wiPart) {
		calculateLinkId(wiPart);
		final WorkItemTocNode node =  new WorkItemTocNode(this);
		node.level = wiPart.getIdHandler().getLevel();
		copyBasicData(wiPart, node);
		if(!isTocTreeBasic){
			copyAdditionalData(wiPart, node);
		}
		// Set only after copyBasicData, because processLevel must still see the previous work item
		// to choose this node's parent.
		lastWorkItem = node;
	}

	private void visitPart(@NotNull final CommonHeadingPart headingPart) {
		// The link id is claimed before the title check, so a title heading gets a link id mapping
		// even though it gets no node.
		calculateLinkId(headingPart);
		if (headingPart.isTitle()) {
			return;
		}
		final HeadingTocNode node =  new HeadingTocNode(this);
		node.level = headingPart.getHeadingLevel();
		copyBasicData(headingPart, node);
		if(!isTocTreeBasic){
			copyAdditionalData(headingPart, node);
		}
		lastHeading = node;
		// Clearing the work item makes the next work item start a fresh branch under this heading
		// instead of comparing levels with an item from the previous section.
		lastWorkItem = null;
	}
	
	private void copyBasicData(@NotNull final PartWithOutlineNumbers part, @NotNull final TocNode node) {
		// Placement comes first: a work item's updatePart builds its outline number by walking
		// parent links, which processLevel creates.
		node.processLevel(this);
		if(tocContext.isRecalculationRequired()) {
			node.updatePart(part);
		}
		node.partId = part.getId();
		node.partElementId = part.getElement().getId();
		// Any part outside WorkItemOrHeadingPartBase is handled as an RpeHeadingPart, and only
		// that kind gets its label here.
		if(part instanceof WorkItemOrHeadingPartBase) {
			node.reference = ((WorkItemOrHeadingPartBase) part).getIdHandler().getWorkItemReference();
			if(part instanceof HeadingPart){
				// Fixed icons; in a full tree copyAdditionalData overwrites them with icons from
				// tocContext.
				node.iconUrl = "/cydevia/ria/images/enums/type_heading.png";
			} else {
				node.iconUrl = "/cydevia/ria/images/enums/type_generic.gif";
			}
		} else {
			node.titleAndOutline = tocContext.getLabel((RpeHeadingPart)part);
		}
	}
	
	/**
	 * RpeHeadingPart nodes are left alone here and keep the label set in copyBasicData.
	 */
	private void copyAdditionalData(@NotNull final PartWithOutlineNumbers part, @NotNull final TocNode node){
		if(part instanceof WorkItemOrHeadingPartBase){
			node.iconUrl = tocContext.getIcon((WorkItemOrHeadingPartBase) part);
			node.titleAndOutline = tocContext.getLabel((WorkItemOrHeadingPartBase) part);
		} 
	}

	/**
	 * Example: if tocContext returns "intro" and both "intro" and "intro-1" are already claimed,
	 * the loop tries "intro-1" and then takes "intro-2"; each attempt checks a new key, so the
	 * first free suffix wins.
	 */
	private void calculateLinkId(@NotNull final PartWithOutlineNumbers part) {
		String initialId = part instanceof WorkItemOrHeadingPartBase ? tocContext.getIdForLinkTarget((WorkItemOrHeadingPartBase) part)
				: tocContext.getIdForLinkTarget((RpeHeadingPart) part);
		if (calculateLinkIdImpl(part, initialId)) {
			return;
		}
		// append an increasing numeric suffix until the link id is unique
		for (int suffix = 1;; suffix++) {
			if (calculateLinkIdImpl(part, initialId + "-" + suffix)) {
				return;
			}
		}
	}

	/**
	 * Claims itemId for this part's element in both maps and returns true; if the link id is taken
	 * it returns false and leaves both maps unchanged.
	 */
	private boolean calculateLinkIdImpl(@NotNull final PartWithOutlineNumbers part, @NotNull final String itemId) {
		if (!itemId2ElementId.containsKey(itemId)) {
			final String elementId = part.getElement().getId();
			itemId2ElementId.put(itemId, elementId);
			elementId2ItemId.put(elementId, itemId);
			return true;
		}
		return false;
	}
	
	/**
	 * The cache is filled from all root nodes with the documentProjectId of the first call, and
	 * later calls reuse it whatever project id they pass; the lookup key is
	 * reference.getCurrent().
	 */
	@SuppressWarnings("unchecked")
	@Nullable
	public String getOutlineNumber(@NotNull final WorkItemReference reference, @NotNull final String documentProjectId) {
		if (outlineNumbers == null) {
			outlineNumbers = new StrictMapImpl<WorkItemReference, String>();
			for (TocNode node:nodes) {
				node.cacheOutlineNumbers(outlineNumbers, documentProjectId);
			}
		}
		return outlineNumbers.get(reference.getCurrent());
	}

	/**
	 * Reverse lookup: takes an element id and returns the link id claimed for it, or null.
	 */
	@Nullable
	public String getElementItemId(@NotNull final String linkId) {
		return elementId2ItemId.get(linkId);
	}

	/**
	 * Takes a link id and returns the element id it was claimed for, or null.
	 */
	@Nullable
	public String getItemId(@NotNull final String id) {
		return itemId2ElementId.get(id);
	}
	
	public boolean isTocTreeBasic() {
		return isTocTreeBasic;
	}
}
