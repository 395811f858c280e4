/*
 * Edits the properties of the table under the current range in a part-based document model.
 * isEnabled runs inside the model's context and requires an editable part and a selected table; it
 * also excludes the test-steps table. execute opens a TableDialogWrapper on the selected client
 * table. When the dialog returns new HTML, the model is re-entered with focus and executeEditTable
 * pushes a command onto the model's command stack. That command parses the HTML, swaps the old
 * table for the new one, and places a collapsed range inside the new table. The swap either
 * replaces a whole TablePart or replaces the element inside another editable part.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.TableElement;
import com.cydevia.alm.client.html.ClientHtmlElement;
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
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.TablePart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleEditTableAction<T extends CommonEventContextWithParts> implements FormattingAction {
	@NotNull
	private final HtmlRange range;
	@NotNull
	private final CommonModel<T> model;
	/**
	 * Set by each execute call to the dialog it shows.
	 */
	private TableDialogWrapper wrapper;

	public DleEditTableAction(@NotNull HtmlRange range, @NotNull CommonModel<T> model) {
		this.range = range;
		this.model = model;
	}

	@Override
	public boolean isEnabled() {
		if (TableMenuItem.isTestStepsTable(range)) {
			return false;
		}
		// A one-element array lets the anonymous runnable write the answer; it stays false unless
		// the selection is inside an editable, editable-flagged part.
		final boolean[] result = new boolean[1];
		// result[0] is read straight after this call, so the answer depends on the runnable having
		// run by then.
		model.executeInContext().withoutToolbarUpdate(new RunnableInContext<T>() {

			@Override
			public void run(@NotNull T context) {
				CommonSelectionWithParts selection = context.getSelection();
				if ((selection instanceof SelectionInsideEditablePart) && ((SelectionInsideEditablePart) selection).getPart().isEditable()) {
					result[0] = getSelectedTable() != null;
				}
			}
		});
		return result[0];
	}

	@Nullable
	private HtmlNode getSelectedTable() {
		return TableMenuItem.getSelectedTable(range);
	}

	@Override
	public boolean isToggled() {
		return false;
	}

	@Override
	public void execute(boolean toggled) {
		// The selected table must be non-null and a ClientHtmlElement for this cast to succeed.
		ClientHtmlElement selectedTable = (ClientHtmlElement) ObjectUtils.notNull(getSelectedTable());
		// Edit mode: the dialog gets the existing table, so insertTableImpl rejects any call.
		wrapper = new TableDialogWrapper(TableElement.as(selectedTable.getElement()), ObjectUtils.notNull(model.getParentWidget())) {

			@Override
			protected void insertTableImpl(@NotNull String html) {
				throw new IllegalStateException("edit table expected");
			}

			@Override
			protected void editTablePropertiesImpl(@NotNull final Element selectedTable, @NotNull final String newHtml) {
				model.executeInContext().withFocus(new RunnableInContext<T>() {

					@Override
					public void run(@NotNull T context) {
						// The GWT element from the dialog is mapped back to the model's
						// HtmlElement inside the focused context before editing.
						executeEditTable(context.getElement(selectedTable), newHtml);
					}
				});
			}

		};
		wrapper.show();
	}

	public void executeEditTable(@NotNull final HtmlElement selectedTable, @NotNull final String newHtml) {
		model.getContentModel().setFocusToArea();
		model.getCommandStack().executeCommand(new CommonCommand() {
			private CommonRichTextPart part;
			private HtmlElement newTable;

			@Override
			public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
				part = transaction.getEventContext().getParts().getPartFor(selectedTable);
				HtmlElement div = part.getElement().createNewElement().div();
				div.setInnerHtml(newHtml);
				newTable = (HtmlElement) div.findDescendant(new HtmlNodeSelectorTag(HtmlTag.table));
				if (!part.isEditable() || (newTable == null) || (selectedTable.getParent() == null)) {
					return false;
				}
				// A table that is its own TablePart is registered for removal, because execute
				// creates a new part for it; a table nested in another part only marks that part
				// as changed.
				if (part instanceof TablePart) {
					transaction.partForRemove(part);
				} else {
					transaction.partForChange(part);
				}
				return true;
			}

			@Override
			public void execute(@NotNull CommonCommandTransaction transaction) {
				if (part instanceof TablePart) {
					executeForTablePart(transaction);
				} else {
					// Replaces the element in place, then resets the containing part after its DOM
					// changed.
					selectedTable.getParent().replaceChild(newTable, selectedTable);
					((EditablePart) part).reset();
				}
				// Leaves a collapsed range inside the new table's content as the event context's
				// range.
				transaction.getEventContext().setHtmlRange(HtmlRange.createForNodeContents(newTable).shrinkBoundariesToContent(true, false).collapse(true));
			}

			// Inserts the new table right after the old part's element so it keeps its position.
			// It then gets a part for the table, gives it a new id and reports it as created, and
			// only after that removes the old part.
			private void executeForTablePart(CommonCommandTransaction transaction) {
				HtmlElement partElement = part.getElement();
				partElement.getParent().insertChildAfter(newTable, partElement);
				CommonRichTextPart newTablePart = transaction.getEventContext().getParts().getPartFor(newTable);
				newTablePart.generateNewId(null);
				transaction.partCreated(newTablePart);
				part.remove();
			}

		});

	}

	/**
	 * This action supplies no range and no parts; its changes are all made by the command pushed
	 * in executeEditTable.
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
