/*
 * Models a rich-text table as an editable part: it renders the backing HTML table element for the
 * editor or PDF output, keeps its id, class and keep-next flag consistent through merge, paste and
 * id renewal, and supplies table-specific formatting and key handling. Both public render entry
 * points lead into one private path that first calls cleanUp, so the element itself is normalized
 * and its background colour removed on every render. Alignment is read from the element's style
 * through TablePartAlignHelper, and the alignment actions built by the formatter factory act on
 * the whole part rather than on single cells.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.TextAlign;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.actions.AlignmentActionHelper;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.actions.GeneralFormatterFactory;
import com.cydevia.alm.shared.rt.actions.PartAlignmentAction;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextTable;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextTableCell;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.portal.shared.wiki.WikiEditHelper;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TablePart extends CellContainerPart {

	public TablePart(
			@NotNull HtmlElement element,
			@NotNull PartIdGenerator idGenerator,
			boolean editable) {
		super(element, idGenerator, editable);
	}

	/**
	 * Content builders hand over their tag selector through tag(), while the HtmlBuilder overload
	 * below uses append(); both end in the same private render.
	 */
	@Override
	public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, int index) {
		render(builder.tag(), context, index);
	}

	@Override
	public void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context, int index) {
		render(builder.append(), context, index);
	}

	private void render(@NotNull HtmlTagSelector<HtmlTagBuilder> tagSelector, @NotNull RichTextRenderingContext context, int index) {
		// Cleaning up first means the output reflects the normalized model, and it changes the
		// element itself, not only what is written out.
		cleanUp();

		renderTable(tagSelector, tagSelector.table(), context, index);
	}

	private void renderTable(
			@NotNull HtmlTagSelector<HtmlTagBuilder> tagSelector,
			@NotNull HtmlTagBuilder tag,
			@NotNull RichTextRenderingContext context,
			int index) {
		String id = this.element.getId();
		tag.attributes().id(id);
		// The last known index is written only for the editor target, so exported output carries
		// no editor bookkeeping.
		if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
			tag.attributes().lastKnownIndex(index);
		}
		String className = this.element.getAttribute().className();
		// Only this exact class name is emitted; cleanUp has already removed any other class value
		// from the element.
		if ("cydevia-Document-table".equals(className)) {
			tag.attributes().className(className);
		}
		appendKeepNext(tag);
		// Clearing the background colour changes the model element, so it is gone for later
		// renders too; the style string is then limited to RichTextTable.ALLOWED_STYLES.
		this.element.getStyle().getBackgroundColor().clear();
		String style = this.element.getStyle().toStringImpl(RichTextTable.ALLOWED_STYLES);

		boolean floatingTable = false;

		// PDF output turns the part alignment into CSS: centered adds margin:auto, right adds
		// float:right, and left or unaligned adds nothing.
		if (context.getRenderTarget().isPdf()) {
			TablePartAlignHelper alignHelper = getAlignHelper();
			if (alignHelper.isCentered()) {
				style += "margin:auto;";
			} else if (alignHelper.isRight()) {
				style += "float:right;";
				floatingTable = true;
			}

			// Macro parameters are parsed from the element id; noPageBreak=yes, in any letter
			// case, adds page-break-inside: avoid so the table is kept on one page, and a null
			// result at either parsing step skips this.
			Map<String, String> params = WikiEditHelper.parseParamsFromId(this.element.getId());
			if (params != null) {
				WikiMacro macro = new WikiMacro(params);
				params = macro.parseParametersAsNamed();
			}
			if (params != null &&
				"yes".equalsIgnoreCase(params.get("noPageBreak"))) {

				style += "page-break-inside: avoid;";
			}
		}

		tag.attributes().style(style);
		renderContent(context, tag.append());

		// The table tag is closed before the div is opened, so the div follows the table as a
		// sibling instead of landing inside it.
		tag.finished();

		// A right-floated table is followed by an empty clear:both div so content after it does
		// not wrap beside the table.
		if (floatingTable) {
			HtmlTagBuilder div = tagSelector.div();
			div.attributes().style("clear:both;");
			div.finished();
		}
	}

	@Override
	public void merge(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart originalPart, @NotNull CommonRichTextPart clientPart) {
		super.merge(context, originalPart, clientPart);

		// Any value of the attribute on the client part is stored here as "true"; its absence
		// leaves this element untouched, so merging can set the flag but never clears it.
		if (clientPart.getElement().getAttribute().byName("data-keep-next") != null) {
			this.element.setAttribute("data-keep-next", "true");
		}
	}

	private void appendKeepNext(@NotNull HtmlTagBuilder tag) {
		String keepNext = this.element.getAttribute().byName("data-keep-next");
		// Boolean.parseBoolean accepts only "true", ignoring case, so a missing or different value
		// emits nothing.
		if (Boolean.parseBoolean(keepNext)) {
			tag.attributes().byName("data-keep-next", Boolean.TRUE.toString());
		}
	}

	@NotNull
	public TablePartAlignHelper getAlignHelper() {
		// A new helper is built per call, so it reflects the element's style at that moment.
		return new TablePartAlignHelper(this.element);
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
		String className = this.element.getAttribute().className();
		// The comparison is exact, so a class value that holds the document-table name together
		// with other names is removed as well.
		if (!"cydevia-Document-table".equals(className)) {
			this.element.setAttribute("class", null);
		}
		// The RichTextTable wrapper runs the table-level cleanup on the element; reset() comes
		// last, after both the class removal and that cleanup have changed the element.
		new RichTextTable(this.element, new RichTextNodeFactory(this.element)).cleanUp();
		reset();
	}

	// Tables created by wiki macros get a new macro id
	@Override
	public void generateNewId(@Nullable PartIdGenerator idGenerator) {
		// The current id is passed to generateNewMacroId; the supplied generator is used when
		// given and the part's own one when null, while ids without the macro prefix go to the
		// superclass.
		String id = this.element.getId();
		if (id.startsWith("cydevia_wiki macro")) {
			if (idGenerator != null) {
				this.element.setId(idGenerator.generateNewMacroId(id));
			} else {
				this.element.setId(this.idGenerator.generateNewMacroId(id));
			}
		} else {
			super.generateNewId(idGenerator);
		}
	}

	@Override
	public void processBeforeCutCopy(boolean cut, @NotNull CommonEventContextWithParts eventContext) {
		// Preparation for cut or copy is delegated entirely to the cell content.
		this.content.processBeforeCutCopy(cut, eventContext);
	}

	@Override
	public boolean processForPasting(@NotNull RichTextPasteContext pasteContext) {
		// After the pasted content is processed and cleaned, generateNewId(null) renews the id,
		// through the part's own generator for macro ids and the superclass otherwise; pasting
		// always reports success.
		this.content.processForPasting(pasteContext);
		this.content.cleanUp();
		generateNewId(null);
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("TablePart: ").append(getId()).toString();
	}

	@Override
	public void moveContentToPart(@NotNull EditablePart part, @NotNull UiContext context) {
		// Moving into itself is rejected; the table element is shallow-cloned, its children are
		// added to the clone, and the clone is appended to the target wrapped as one rich-text
		// cell container.
		if (part == this) {
			throw new IllegalArgumentException("part == this");
		}
		HtmlElement newElement = (HtmlElement) this.element.cloneNode(false);

		newElement.getChildNodes().addAll(this.element.getChildNodes().toArrayList());

		part.append(new StrictListImpl<>(new RichTextNode[] { createRichTextCellContainer(newElement) }));
	}

	@Override
	@NotNull
	protected RichTextElement getLastCell(@NotNull RichTextElement richTextElement) {
		// Recurses through last children until a table cell is reached, e.g. table, then its last
		// row group or row, then that row's last cell; a last child that is missing or not an
		// element ends in IllegalStateException.
		if (richTextElement instanceof RichTextTableCell) {
			return richTextElement;
		}
		RichTextNode lastChild = richTextElement.getLastChild();
		if (lastChild instanceof RichTextElement) {
			return getLastCell((RichTextElement) lastChild);
		}
		throw new IllegalStateException("Unexpected element in the table");
	}

	@Override
	@NotNull
	public FormatterFactory getFormatterFactory(@NotNull HtmlRange selection) {
		// Formatting ranges are the parts of the selection found within the table contents;
		// insertion is allowed only for a collapsed selection, and the three alignment actions
		// apply to the whole table part through PartAlignmentAction.
		StrictList<HtmlRange> formattingRanges = FormattingRangesFinder.find(HtmlRange.createForNodeContents(this.element), selection);
		return new GeneralFormatterFactory(new ImmutableStrictList<HtmlRange>(formattingRanges)) {

			@Override
			@NotNull
			protected CommonRichTextPart getPartForChange() {
				return TablePart.this;
			}

			@Override
			protected boolean isInsertAllowed() {
				return selection.isCollapsed();
			}

			@Override
			@NotNull
			public FormattingAction alignLeft(@NotNull CommonEventContextWithParts context) {
				return alignAction(TextAlign.LEFT);
			}

			@Override
			@NotNull
			public FormattingAction alignCenter(@NotNull CommonEventContextWithParts context) {
				return alignAction(TextAlign.CENTER);
			}

			@Override
			@NotNull
			public FormattingAction alignRight(@NotNull CommonEventContextWithParts context) {
				return alignAction(TextAlign.RIGHT);
			}

			private FormattingAction alignAction(TextAlign align) {
				return new PartAlignmentAction(new AlignmentActionHelper(getRangesForAlignAction(), TablePart.this.getElement()),
						getRangesForAlignAction(), align, TablePart.this);
			}

		};

	}

	@Override
	@NotNull
	public PartKeyDownHandlerBase getKeyDownHandler(@NotNull AbstractEvent event, @NotNull HtmlRange selectedRange, @NotNull CommonModel model) {
		// Key presses are handled with the model's command stack, so the changes they make are
		// executed as commands on it.
		return new TablePartKeyDownHandler(event.getBasicEvent(), selectedRange, this, model.getCommandStack());
	}

	@Override
	@NotNull
	public ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting() {
		// Removing formatting targets the whole table content range.
		return new ImmutableStrictList<HtmlRange>(new HtmlRange[] { getContentRange() });
	}

}
