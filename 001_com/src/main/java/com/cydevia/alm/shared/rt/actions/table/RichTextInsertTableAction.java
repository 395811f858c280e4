/*
 * Inserts a new table at a caret in a rich-text editor that has no part model. isEnabled needs a
 * collapsed range, a writable model, and no table found for the range. execute opens a
 * TableDialogWrapper without a table. The resulting HTML goes through executeInsertTable, which
 * reads the current selection inside the editor's context. It then reaches executeInsertTableImpl,
 * which pushes an undoable command that inserts the table there.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.Element;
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

public class RichTextInsertTableAction implements FormattingAction {
	@NotNull
	private final HtmlRange range;
	@NotNull
	private final RichTextEditor editor;

	public RichTextInsertTableAction(@NotNull HtmlRange range, @NotNull RichTextEditor editor) {
		this.range = range;
		this.editor = editor;
	}

	@Override
	public boolean isEnabled() {
		// Selection across content, or a read-only model, disables the action.
		if (!range.isCollapsed() || editor.getModel().isReadOnly()) {
			return false;
		}

		// Uses the same table lookup as the edit actions; whenever a table is found for the range,
		// insertion is disabled.
		HtmlNode ancestorTable = TableMenuItem.getSelectedTable(range);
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
		new TableDialogWrapper(null, editor.getParentWidget()) {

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

	public void executeInsertTable(final @NotNull String html) {
		editor.executeInContext(new RunnableInContext<RteEventContext>() {

			@Override
			public void run(@NotNull RteEventContext context) {
				// The range is the context's selection when the dialog returns, not the range
				// field captured at construction.
				executeInsertTableImpl(context.getSelection(), html);
			}
		});
	}

	protected void executeInsertTableImpl(@NotNull final HtmlRange range, @NotNull final String html) {
		editor.getUndoStack().execute(new RteCommand() {

			@Override
			@Nullable
			public HtmlRange execute() {
				// The HTML is parsed in a detached div from the caret's document, and only its
				// first table descendant is inserted at the range.
				HtmlElement div = range.getStart().getContainer().createNewElement().div();
				div.setInnerHtml(html);
				HtmlNode table = ObjectUtils.notNull(div.findDescendant(new HtmlNodeSelectorTag(HtmlTag.table)));

				range.execute().insertNode(table);

				// Returns a collapsed range inside the new table's content.
				return HtmlRange.createForNodeContents(table).shrinkBoundariesToContent(true, false).collapse(true);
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
