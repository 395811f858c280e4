/*
 * Edits the properties of the table under a range in a rich-text editor that has no part model.
 * isEnabled requires a writable model, a selected table, and a table other than the test-steps
 * table. execute opens a TableDialogWrapper on the selected client table. The dialog's new HTML
 * goes through executeEditTable, which enters the editor's context to map the GWT element to an
 * HtmlElement. It then reaches executeEditTableImpl, which pushes an undoable command onto the
 * editor's undo stack.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.TableElement;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextEditTableAction implements FormattingAction {
	@NotNull
	private final HtmlRange range;
	@NotNull
	private final RichTextEditor editor;
	/**
	 * Set by each execute call to the dialog it shows.
	 */
	private TableDialogWrapper wrapper;

	public RichTextEditTableAction(@NotNull HtmlRange range, @NotNull RichTextEditor editor) {
		this.range = range;
		this.editor = editor;
	}

	@Override
	public boolean isEnabled() {
		if (editor.getModel().isReadOnly()) {
			return false;
		}
		if ((getSelectedTable() == null) || TableMenuItem.isTestStepsTable(range)) {
			return false;
		}
		return true;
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
		// Edit mode: the existing table is passed, so insertTableImpl rejects any call.
		wrapper = new TableDialogWrapper(TableElement.as(selectedTable.getElement()), ObjectUtils.notNull(editor.getParentWidget())) {

			@Override
			protected void insertTableImpl(@NotNull String html) {
				throw new IllegalStateException("edit table expected");
			}

			@Override
			protected void editTablePropertiesImpl(@NotNull Element selectedTable, @NotNull String newHtml) {
				executeEditTable(selectedTable, newHtml);
			}

		};
		wrapper.show();
	}

	protected void executeEditTable(@NotNull final Element selectedTable, @NotNull final String newHtml) {
		editor.executeInContext(new RunnableInContext<RteEventContext>() {

			@Override
			public void run(@NotNull RteEventContext context) {
				// Maps the GWT element from the dialog to the editor's HtmlElement inside the
				// editor's context.
				executeEditTableImpl(context.getElement(selectedTable), newHtml);
			}
		});
	}

	public void executeEditTableImpl(@NotNull final HtmlElement selectedTable, @NotNull final String newHtml) {
		editor.getUndoStack().execute(new RteCommand() {

			@Override
			@Nullable
			public HtmlRange execute() {
				// New HTML is parsed in a detached div, and its first table descendant replaces
				// the old table in the old table's parent.
				HtmlElement div = selectedTable.createNewElement().div();
				div.setInnerHtml(newHtml);
				HtmlElement newTable = (HtmlElement) ObjectUtils.notNull(div.findDescendant(new HtmlNodeSelectorTag(HtmlTag.table)));
				selectedTable.getParent().replaceChild(newTable, selectedTable);
				// Returns a collapsed range inside the new table's content.
				return HtmlRange.createForNodeContents(newTable).shrinkBoundariesToContent(true, false).collapse(true);
			}

		});

	}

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
