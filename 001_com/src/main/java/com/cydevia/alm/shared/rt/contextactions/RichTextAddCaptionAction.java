/*
 * Adds a context action that inserts a numbered caption paragraph above or below a target element.
 * The constructor gathers the caption sequence names already in the content and registers them
 * with the editor's caption manager. Running the action shows a caption dialog from inside the
 * editor context. Its OK handler pushes an InsertCaptionCommand onto the undo stack, and that
 * command builds the paragraph, inserts it next to the element, copies the element's alignment and
 * returns the range at the caption's end.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.impl.ElementAlignByStyleHelper;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.rte.toolbar.RteToolbar;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RichTextAddCaptionAction extends AbstractElementAction {

	@NotNull
	private RichTextEditor editor;
	@NotNull
	private HtmlNodeReference<HtmlElement, RteEventContext> targetElementReference;
	private boolean isImage;

	/**
	 * Undoable command that builds the caption paragraph: the sequence text, a "#" placeholder
	 * span tagged with that sequence, a zero-width space, a separator and the caption text.
	 */
	private class InsertCaptionCommand implements RteCommand {

		@NotNull
		private final RteEventContext context;
		private final boolean top;
		@NotNull
		private final String sequence;
		@NotNull
		private final String captionText;

		private InsertCaptionCommand(@NotNull RteEventContext context, boolean top, @NotNull String sequence, @NotNull String captionText) {
			this.context = context;
			this.top = top;
			this.sequence = sequence;
			this.captionText = captionText;
		}

		/**
		 * The paragraph is built up before it is inserted, then the target element is looked up
		 * again through its reference in this context.
		 */
		@Override
		@Nullable
		public HtmlRange execute() {
			HtmlElement paragraphElem = context.getBody().createNewElement().p();
			paragraphElem.setAttribute("class", "cydevia-rte-caption-paragraph");

			HtmlFragmentBuilder builder = context.getUiContext().createHtmlFragmentBuilderFor().gwt();
			HtmlTagBuilder span = builder.tag().span();
			span.attributes().className("cydevia-rte-caption");
			span.attributes().byName("data-sequence", sequence);
			span.append().text("#");
			builder.finished();

			// The span markup is produced as a string, so it is parsed through a spare div and its
			// first child is moved into the paragraph.
			HtmlElement divElem = context.getBody().createNewElement().div();
			divElem.setInnerHtml(builder.toString());
			HtmlNode spanNode = ObjectUtils.notNull(divElem.getFirstChild());

			paragraphElem.appendChild(divElem.createNewTextNode(sequence + " "));
			paragraphElem.appendChild(spanNode);
			// Reserialises the paragraph, which by now holds "sequence " and the span, and appends
			// the zero-width space and separator as HTML. The caption text is added afterwards as
			// a text node, so it is not read as markup.
			paragraphElem.setInnerHtml(addSpace(captionText, paragraphElem));
			paragraphElem.appendChild(divElem.createNewTextNode(captionText));

			HtmlElement elem = ObjectUtils.notNull(targetElementReference.get(context));
			// top puts the caption before the target element and otherwise after it. Both need the
			// element to have a parent.
			if (top) {
				ObjectUtils.notNull(elem.getParent()).insertChildBefore(paragraphElem, elem);
			} else {
				ObjectUtils.notNull(elem.getParent()).insertChildAfter(paragraphElem, elem);
			}
			// Moves the selection to the start of the new paragraph before the target's alignment
			// is copied to it.
			context.setSelection(HtmlRange.createForNodeContents(paragraphElem).collapse(true));
			ElementAlignByStyleHelper alignHelper = new ElementAlignByStyleHelper(elem);
			if (alignHelper.isAlignDefined()) {
				RteToolbar.align(context, alignHelper.convertTableAlignToTextAlign()).execute(true);
			}
			// The returned range is collapsed to the end of the paragraph's content, so the cursor
			// lands after the caption text.
			HtmlRange range = HtmlRange.createForNodeContents(paragraphElem).shrinkBoundariesToContent(true, false).collapse(false);
			return range;
		}

		/**
		 * The zero-width space after the span keeps it apart from the text that follows.
		 */
		@NotNull
		private String addSpace(@NotNull String captionText, @NotNull HtmlElement paragraphElem) {
			// An empty caption gets "&nbsp;" so the paragraph has visible content after the span;
			// otherwise a plain space is used.
			return paragraphElem.getInnerHtml() + "\u200B" + (captionText.isEmpty() ? "&nbsp;" : " ");
		}
	}

	/**
	 * Sequences already used in the content are registered at construction, so the dialog can
	 * offer them.
	 */
	public RichTextAddCaptionAction(@NotNull RichTextEditor editor, @NotNull HtmlNodeReference<HtmlElement, RteEventContext> htmlNodeReference, @NotNull RteEventContext eventContext,
			boolean isImage) {
		this.editor = editor;
		this.targetElementReference = htmlNodeReference;
		this.isImage = isImage;
		editor.getCaptionManager().addSequences(getCaptionSequences(eventContext));
	}

	/**
	 * Collects each distinct non-empty data-sequence value found on span elements. Spans without
	 * the attribute, or with it empty, are skipped.
	 */
	@NotNull
	private StrictHashSet<SharedItem> getCaptionSequences(@NotNull RteEventContext eventContext) {
		StrictList<HtmlElement> spans = eventContext.getElementsByTagName(HtmlTag.span.name());
		StrictHashSet<SharedItem> sequences = new StrictHashSet<SharedItem>();
		for (HtmlElement span : spans) {
			String sequence = span.getAttribute().byName("data-sequence");
			if (sequence != null && !sequence.isEmpty()) {
				sequences.add(new SharedItemImpl<>(sequence));
			}
		}
		return sequences;
	}

	@Override
	@NotNull
	public String getLabel() {
		return editor.getUiContext().localization().getString("richtext.objectActions.addCaption");
	}

	@Override
	public void execute(@NotNull ElementActionsProvider.ElementActionContext context) {
		editor.executeInContextInternal(true, false, new RunnableInContextWithResult<RteEventContext, Void>() {
			@Override
			@Nullable
			public Void run(@NotNull RteEventContext context) {
				handleShowInsertCaptionDialog(context);
				return null;
			}
		});
	}

	private void handleShowInsertCaptionDialog(@NotNull RteEventContext context) {
		HtmlElement elem = ObjectUtils.notNull(targetElementReference.get(context));
		// A table ancestor tells the dialog that the element sits inside a table.
		HtmlNode table = elem.findAncestor(HtmlUtils.TABLE_SELECTOR);

		AddCaptionDialog dialog = new AddCaptionDialog(editor.getUiContext(), isImage, table != null, editor.getCaptionManager()) {
			@Override
			void handleOk(@NotNull final String sequence, @NotNull final String captionText, final boolean top) {
				editor.executeInContext(new RunnableInContext<RteEventContext>() {
					@Override
					public void run(@NotNull RteEventContext context) {
						editor.getUndoStack().execute(new InsertCaptionCommand(context, top, sequence, captionText));
					}
				});
			}
		};
		dialog.show(editor.getArea());
	}
}
