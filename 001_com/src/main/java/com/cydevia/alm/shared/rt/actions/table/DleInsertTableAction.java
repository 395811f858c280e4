/*
 * Inserts a new table at a caret in a part-based document model. isEnabled allows this only for a
 * collapsed range outside any table. execute opens a TableDialogWrapper with no table, and the
 * dialog's HTML comes back through executeInsertTable. That method pushes a command that marks the
 * selection's editable part as changed and inserts the parsed table at the selection range. It
 * then resets the part, runs paragraph-child extraction for a ParagraphPart, and leaves a
 * collapsed range inside the table.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.parts.impl.TablePart;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleInsertTableAction<T extends CommonEventContextWithParts> implements FormattingAction {
	@NotNull
	private final HtmlRange range;
	@NotNull
	private final CommonModel<T> model;

	public DleInsertTableAction(@NotNull HtmlRange range, @NotNull CommonModel<T> model) {
		this.range = range;
		this.model = ObjectUtils.notNull(model);
	}

	@Override
	public boolean isEnabled() {
		// A selection spanning content disables insertion; only a caret qualifies.
		if (!range.isCollapsed()) {
			return false;
		}

		// Searches upward from the caret's container; an enclosing table at any depth disables the
		// action, so tables are not nested.
		HtmlNode ancestorTable = range.getStart().getContainer().findAncestor(new HtmlNodeSelectorTag(HtmlTag.table));
		if (ancestorTable == null) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isToggled() {
		return false;
	}

	@Override
	public void execute(boolean toggled) {
		// A null table puts the dialog in insert mode, so only insertTableImpl is expected to be
		// called.
		new TableDialogWrapper(null, ObjectUtils.notNull(model.getParentWidget())) {

			@Override
			protected void insertTableImpl(@NotNull String html) {
				executeInsertTable(html);
			}

			@Override
			protected void editTablePropertiesImpl(@NotNull Element selectedTable, @NotNull String newHtml) {
				throw new IllegalStateException("insert table expected");
			}
		}.show();
	}

	public void executeInsertTable(@NotNull final String html) {
		model.getContentModel().setFocusToArea();
		model.getCommandStack().executeCommand(new CommonCommand() {
			private SelectionInsideEditablePart selection;

			@Override
			public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
				// The cast requires the event context's selection to be a
				// SelectionInsideEditablePart; any other selection type throws ClassCastException.
				selection = (SelectionInsideEditablePart) transaction.getEventContext().getSelection();
				EditablePart part = selection.getPart();
				// Refused inside a TablePart or a non-editable part; returning false abandons the
				// command.
				if ((part instanceof TablePart) || !part.isEditable()) {
					return false;
				}
				transaction.partForChange(part);
				return true;
			}

			@Override
			public void execute(@NotNull CommonCommandTransaction transaction) {
				// The range comes from the selection stored in prepare, not from the field
				// captured at construction.
				HtmlRange range = selection.getRange();
				// The HTML is parsed in a detached div from the caret's document, and only its
				// first table descendant is inserted.
				HtmlElement div = range.getStart().getContainer().createNewElement().div();
				div.setInnerHtml(html);
				HtmlNode table = ObjectUtils.notNull(div.findDescendant(new HtmlNodeSelectorTag(HtmlTag.table)));

				range.execute().insertNode(table);
				// Resets the part after the DOM insertion. For a ParagraphPart,
				// extractInvalidParagraphChildren then runs within the same transaction.
				selection.getPart().reset();
				if (selection.getPart() instanceof ParagraphPart) {
					transaction.getEventContext().getParts().extractInvalidParagraphChildren((ParagraphPart) selection.getPart(), transaction);
				}
				transaction.getEventContext().setHtmlRange(HtmlRange.createForNodeContents(table).shrinkBoundariesToContent(true, false).collapse(true));
			}
		});

	}

	/**
	 * This action supplies no range and no parts; its changes are all made by the command pushed
	 * in executeInsertTable.
	 */
	@Override
	@Nullable
	public HtmlRange getRangeForSelection() {
		return null;
	}

	@Override
	@NotNull
	public ReadOnlyStrictList<? extends DlePart> getPartsForChange() {
		return ImmutableStrictList.EMPTY;
	}

}
