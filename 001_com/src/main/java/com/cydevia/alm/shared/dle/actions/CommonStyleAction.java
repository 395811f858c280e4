/*
 * Maps the editor's paragraph-style combo onto DLE and RPE models: it builds the list of style
 * items, reports which item matches the current selection, and converts the selected part into a
 * paragraph, caption or heading. The static getAllItems fills the shared items cache, and
 * getSelectedItem, getCaptionItem and getNormalItem read from it, so getAllItems must run first.
 * Command runs in two steps. prepare resolves the target part and registers it with the
 * transaction. execute then creates a fresh action over the transaction's context, rewrites the
 * part, and reports each new part via createdParts.
 */
package com.cydevia.alm.shared.dle.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.DlePartCreator;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemOrHeadingPartBase;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.layouts.RpePartCreator;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextNodeImpl;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCaption;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCaptionParagraph;
import com.cydevia.alm.shared.rt.parts.CommonHeadingPart;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartCreator;
import com.cydevia.alm.shared.rt.parts.impl.CaptionPart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommonStyleAction {
	/**
	 * Cache shared by all instances, assigned only by getAllItems; the item lookups use the list
	 * built by the last call.
	 */
	private static ImmutableStrictList<StyleComboItem> items;

	@NotNull
	private final CommonModel model;
	@NotNull
	private final CommonEventContextWithParts context;
	@NotNull
	private StrictList<CommonRichTextPart> createdParts = new StrictListImpl<CommonRichTextPart>();

	public CommonStyleAction(@NotNull CommonModel model, @NotNull CommonEventContextWithParts eventContext) {
		// Only the pairs DleModel with DleEventContext and RpeModel with RpeEventContext pass; a
		// mixed pair such as a DleModel with an RpeEventContext throws.
		if ((!(model instanceof DleModel) || !(eventContext instanceof DleEventContext)) && (!(model instanceof RpeModel) || !(eventContext instanceof RpeEventContext))) {
			throw new IllegalArgumentException("Invalid type of editor model.");
		}
		this.model = model;
		this.context = eventContext;
	}

	@NotNull
	public static ImmutableStrictList<StyleComboItem> getAllItems(@NotNull CommonModel model) {
		assertModel(model);
		UiContext context = model.getUiContext();

		StrictListImpl<StyleComboItem> result = new StrictListImpl<StyleComboItem>();
		result.add(new StyleComboItem(context.localization().getString("richtext.toolbar.paragraph.normal"), 0, StyleComboItem.Style.NORMAL));
		result.add(new StyleComboItem(context.localization().getString("richtext.toolbar.paragraph.title"), 0, StyleComboItem.Style.TITLE));
		for (int i = 1; i < model.getMaxHeadingLevel(); i++) {
			result.add(getCustomItem(context, i));
		}
		
		if (model instanceof DleModel) {
			result.add(new StyleComboItem(context.localization().getString("richtext.toolbar.paragraph.caption"), 0, StyleComboItem.Style.CAPTION));
		}
		
		items = result.toImmutable();
		return items;
	}

	@NotNull
	public static StyleComboItem getCustomItem(@NotNull UiContext context, int i) {
		return new StyleComboItem(context.localization().getString("richtext.toolbar.paragraph.heading", new String[] { String.valueOf(i) }), i + 1, StyleComboItem.Style.HEADING);
	}

	public boolean isEnabled() {
		// A multi-part selection disables the action; only a single selected part or a selection
		// inside one part is checked.
		CommonSelectionWithParts selection = context.getSelection();
		if (selection instanceof SelectionOfParts) {
			SelectionOfParts selectionOfParts = (SelectionOfParts) selection;
			if (selectionOfParts.isOnlyOne()) {
				return canBeExecutedOnPart(selectionOfParts.getStartPart());
			}
			return false;
		} else if (selection instanceof SelectionInsideEditablePart) {
			return canBeExecutedOnPart(((SelectionInsideEditablePart) selection).getPart());
		}
		return false;
	}

	/**
	 * Captions and headings qualify whenever editable; a paragraph qualifies only if its content
	 * holds no inline macro element.
	 */
	private static boolean canBeExecutedOnPart(@NotNull CommonRichTextPart part) {
		if (!part.isEditable()) {
			return false;
		}
		if (part instanceof CaptionPart) {
			return true;
		}
		if (part instanceof ParagraphPart) {
			ParagraphPart paragraph = (ParagraphPart) part;
			RichTextNode inlineMacro = paragraph.findRichTextContentNode(new ModelNodeSelector<RichTextNode>() {
				@Override
				public boolean matches(@NotNull RichTextNode node) {
					if (node instanceof RichTextNodeImpl) {
						// Caption nodes are excluded from the macro search so that a caption
						// paragraph stays convertible.
						if (node instanceof RichTextCaption) {
							return false;
						}
						return HtmlUtils.isInlineMacroElement(((RichTextNodeImpl)node).getHtmlNode());
					}
					return false;
				}
			});
			if (inlineMacro == null) {
				return true;
			}
			return false;
		}
		return part instanceof CommonHeadingPart;
	}

	@Nullable
	public StyleComboItem getSelectedItem() {
		CommonRichTextPart part = getPart();
		// test before the common Paragraph
		if (part != null && RichTextCaptionParagraph.is(part.getElement())) {
			return getCaptionItem();
		}
		if (part instanceof ParagraphPart) {
			return getNormalItem();
		}
		if (part instanceof CommonHeadingPart) {
			return getSelectedItem((CommonHeadingPart) part);
		}
		// Reached when no part is selected or the part is of another type: no item when the action
		// is enabled, otherwise Normal.
		return isEnabled() ? null : getNormalItem();
	}
	
	@Nullable
	private StyleComboItem getCaptionItem() {
		for (StyleComboItem item : items) {
			if (item.isCaption()) {
				return item;
			}
		}
		return null;
	}
	
	@Nullable
	private StyleComboItem getNormalItem() {
		for (StyleComboItem item : items) {
			if (item.isNormal()) {
				return item;
			}
		}
		return null;
	}

	/**
	 * A multi-part selection yields its start part, so callers must check the part themselves.
	 */
	@Nullable
	private CommonRichTextPart getPart() {
		CommonSelectionWithParts selection = context.getSelection();
		CommonRichTextPart part = null;
		if (selection instanceof SelectionInsideEditablePart) {
			part = ((SelectionInsideEditablePart) selection).getPart();
		} else if (selection instanceof SelectionOfParts) {
			part = ((SelectionOfParts) selection).getStartPart();
		}
		return part;
	}

	@Nullable
	private StyleComboItem getSelectedItem(@NotNull CommonHeadingPart headingPart) {
		// A level within the cached list is used directly as an index; a larger level gets an item
		// built on the fly, and a negative level gives no item.
		int level = headingPart.getHeadingLevel();
		if (level >= 0) {
			if (level < items.size()) {
				return items.get(level);
			}
			return getCustomItem(context.getUiContext(), level);
		}
		return null;
	}

	@NotNull
	public static CommonCommand createCommand(@NotNull CommonModel model, @NotNull StyleComboItem selectedItem) {
		assertModel(model);
		return new Command(model, selectedItem);
	}

	private static void assertModel(@NotNull CommonModel model) {
		if (!(model instanceof DleModel) && !(model instanceof RpeModel)) {
			throw new IllegalArgumentException("Invalid type of editor model.");
		}
	}

	/**
	 * Builds the new paragraph after the original, moves only caption spans and text nodes into
	 * it, and drops the original along with any other children.
	 */
	private void markAsParagraph(@NotNull EditablePart originalPart, @NotNull StyleComboItem selectedItem) {
		HtmlRange selection = context.getSelection().getRange();
		if (selection == null) {
			throw new IllegalArgumentException("Empty selection.");
		}
		HtmlRange partContentRange = HtmlRange.createForNodeContents(originalPart.getElement());
		selection = selection.intersect(partContentRange);
		if (selection == null || selection.isCollapsed()) {
			selection = partContentRange;
		}

		ParagraphPart newParagraph = context.getParts().createAfter(originalPart).paragraph();
		// Caption class and style come first; an inline style on the original then replaces this
		// style below.
		if (selectedItem.isCaption()) {
			newParagraph.getElement().setAttribute("class", "cydevia-rte-caption-paragraph");
			newParagraph.getElement().setAttribute("style", "font-style: italic;font-size: 8pt;");
		}
		
		String style = originalPart.getElement().getAttribute().byName("style");
		if (style != null && !style.isEmpty()) {
			// Normal clears the copied style by setting it to null; any other target keeps the
			// original's style.
			newParagraph.getElement().setAttribute("style", selectedItem.isNormal() ? null : style);
		}
		
		createdParts.add(0, newParagraph);

		for (HtmlNode node : originalPart.getElement().getChildNodes().toArrayList()) {
			if (node.is().span() && "cydevia-rte-caption".equals(node.getAttribute().byName("class"))) {
				newParagraph.getElement().appendChild(node);
				continue;
			}
			
			if (node.isText()) {
				newParagraph.getElement().appendChild(node);
				continue;
			}
		}
		
		originalPart.remove();
		
		initCreatedPart(newParagraph);
	}

	/**
	 * The new part goes before the original, and the original's content moves into it before the
	 * original is removed. Only a Normal target records the new part in createdParts.
	 */
	private void changeLevel(@NotNull CommonHeadingPart originalPart, @NotNull StyleComboItem selectedItem) {
		PartCreator creator = context.getParts().createBefore(originalPart);
		EditablePart newPart;
		if (selectedItem.isNormal()) {
			newPart = creator.paragraph();
			createdParts.add(newPart);
		} else {
			newPart = createHeadingPart(creator, originalPart, selectedItem);
		}
		originalPart.moveContentToPart(newPart, context.getUiContext());
		originalPart.remove();
		
		initCreatedPart(newPart);
	}
	
	@NotNull
	protected EditablePart createHeadingPart(@NotNull PartCreator creator, @Nullable CommonHeadingPart originalPart, @NotNull StyleComboItem selectedItem) {
		if (creator instanceof DlePartCreator) {
			return ((DlePartCreator)creator).heading(originalPart == null ? null: ((WorkItemOrHeadingPartBase)originalPart).getIdHandler(), model, selectedItem);
		} else {
			return ((RpePartCreator)creator).heading(originalPart == null ? null: originalPart.getElement().getId(), selectedItem);
		}
	}

	/**
	 * Splits the paragraph into up to three parts: text before the selection, the selected text as
	 * a heading, and text after it. With no usable selection, the whole content becomes the
	 * heading.
	 */
	private void markAsHeading(@NotNull ParagraphPart originalPart, @NotNull StyleComboItem selectedItem) {
		if (selectedItem.isNormal()) {
			throw new IllegalArgumentException("Selected text is already normal");
		}
		
		HtmlRange selection = context.getSelection().getRange();
		if (selection == null) {
			throw new IllegalArgumentException("Empty selection.");
		}
		HtmlRange partContentRange = HtmlRange.createForNodeContents(originalPart.getElement());
		selection = selection.intersect(partContentRange);
		if (selection == null || selection.isCollapsed()) {
			selection = partContentRange;
		}
		HtmlElement newHeadingTempContainer = originalPart.getElement().createNewElement().span();
		// The temporary span marks the boundary, so the ranges before and after it can be cut out
		// separately.
		selection.execute().surroundContents(newHeadingTempContainer);
		// The tail is extracted first; each later part is created directly after the original and
		// so lands ahead of it. The final order is head paragraph, heading, tail paragraph, which
		// matches createdParts since each is prepended.
		extractToNewParagraph(originalPart, HtmlRange.after(newHeadingTempContainer).endOf(originalPart.getElement()));

		EditablePart newPart = createHeadingPart(context.getParts().createAfter(originalPart), null, selectedItem);
		createdParts.add(0, newPart);

		for (HtmlNode node : newHeadingTempContainer.getChildNodes().toArrayList()) {
			newPart.getElement().appendChild(node);
		}
		newPart.cleanUp();
		extractToNewParagraph(originalPart, HtmlRange.startOf(originalPart.getElement()).before(newHeadingTempContainer));
		// The original still holds the now empty temporary span and is discarded.
		originalPart.remove();
		
		initCreatedPart(newPart);
	}

	private void extractToNewParagraph(@NotNull ParagraphPart originalPart, @NotNull HtmlRange range) {
		// A paragraph is created only when the range, shrunk to its content, is not collapsed, so
		// an empty head or tail adds no part.
		if (!range.shrinkBoundariesToContent(true, false).isCollapsed()) {
			ParagraphPart newParagraph = context.getParts().createAfter(originalPart).paragraph();
			createdParts.add(0, newParagraph);
			HtmlElement tempSpan = newParagraph.getElement().createNewElement().span();
			range.execute().surroundContents(tempSpan);
			newParagraph.getElement().appendChild(tempSpan);
			// The wrapper span only carries the range's nodes into the new paragraph and is then
			// unwrapped.
			HtmlUtils.replaceByContent(tempSpan);
		}
	}
	
	private void initCreatedPart(@NotNull EditablePart newPart) {
		// Puts the cursor at the end of the new part; DLE parts also get their type icon and
		// decoration shown.
		newPart.getSelectionHelper().moveCursor(context).toEnd();
		if (model instanceof DleModel && newPart instanceof DlePart) {
			((DleModel) model).getContentModel().showTypeIconAndDecoration((DlePart)newPart);
		}
	}
	
	static class Command implements CommonCommand {
		@NotNull
		final CommonModel model;
		@NotNull
		private final StyleComboItem selectedItem;

		private CommonRichTextPart part;

		public Command(@NotNull CommonModel model, @NotNull StyleComboItem selectedItem) {
			this.model = model;
			this.selectedItem = selectedItem;
			if (selectedItem.isUnknown()) {
				throw new IllegalStateException("Unknown style level value");
			}
		}

		@Override
		public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
			part = new CommonStyleAction(model, transaction.getEventContext()).getPart();
			if (part != null) {
				if (!CommonStyleAction.canBeExecutedOnPart(part)) {
					return false;
				}

				if (part instanceof ParagraphPart || selectedItem.isNormal() || part instanceof HeadingPart && selectedItem.isCaption()) {
					transaction.partForRemove(part);
					return true;
				}

				CommonHeadingPart headingPart = (CommonHeadingPart)part;
				if (headingPart.getHeadingLevel() != selectedItem.getLevel()) {
					transaction.partForChange(part);
					return true;
				}
			}
			return false;
		}

		@Override
		public void execute(@NotNull CommonCommandTransaction transaction) {
			// Relies on prepare having stored the part; if it is still null, this throws.
			if (!(part instanceof CommonHeadingPart) && !(part instanceof ParagraphPart)) {
				throw new IllegalStateException("Unknown part type");
			}

			EditablePart originalPart = (EditablePart) part;
			CommonEventContextWithParts eventContext = transaction.getEventContext();	
			CommonStyleAction impl = new CommonStyleAction(model, eventContext);
			// Caption, or Normal from a paragraph, rebuilds the part as a paragraph. Any other
			// target on a heading changes its level, including Normal, which becomes a paragraph
			// there. A paragraph with a heading target is split by markAsHeading.
			if (part instanceof CommonHeadingPart && selectedItem.isCaption() || part instanceof ParagraphPart && (selectedItem.isCaption() || selectedItem.isNormal())) {
				impl.markAsParagraph(originalPart, selectedItem);
			} else if (part instanceof CommonHeadingPart) {
				impl.changeLevel((CommonHeadingPart)originalPart, selectedItem);
			} else if (part instanceof ParagraphPart) {
				impl.markAsHeading((ParagraphPart)originalPart, selectedItem);
			}

			for (CommonRichTextPart richTextPart : impl.createdParts) {
				transaction.partCreated(richTextPart);
			}
			if (transaction.getEventContext().getUiContext().browserType().isChrome()) {
				// Chrome needs the focus restored after the change
				eventContext.getUiContext().browserProxy().scheduleTimeout(1, new Runnable() {
					@Override
					public void run() {
						model.getContentModel().setFocusToArea();
					}
				});
			}
		}
	}
}
