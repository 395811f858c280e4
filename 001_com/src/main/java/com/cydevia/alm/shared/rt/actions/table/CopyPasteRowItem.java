/*
 * Menu entry for one row operation (copy, cut, paste or delete), chosen by the Action passed in,
 * which also supplies its label and shortcut. isEnabledFor decides whether the entry is available
 * from three things: the selected rows, a value in browser local storage, and how many rows the
 * table would have left. executeImpl hands the selected rows to an anonymous
 * CopyCutPasteDeleteRowCommand, which forwards paste clean-up and the model reference to the
 * proxy. If TableDialogWrapper does not recognise the table's origin, the proxy's edit action runs
 * instead of the row command.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.TableElement;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CopyPasteRowItem extends TableMenuItem {
	/**
	 * Fixed at construction; every branch in isEnabledFor and executeImpl compares against it by
	 * identity.
	 */
	private CopyCutPasteDeleteRowCommand.Action action;

	public CopyPasteRowItem(@NotNull UiContext context, @NotNull TableMenuProxy proxy, @NotNull WithMenu target, CopyCutPasteDeleteRowCommand.Action action) {
		super(context, proxy, target, action.getLabel(context.localization()), action.getShortcut());
		this.action = action;
	}

	/**
	 * True only for COPY; cut, paste and delete all give false.
	 */
	public boolean isCopy() {
		if (CopyCutPasteDeleteRowCommand.Action.COPY == action) {
			return true;
		}
		return false;
	}

	@Override
	boolean isEnabledFor(@NotNull HtmlRange selection) {
		StrictList<HtmlElement> selectedRows = getSelectedRows(selection);
		// A null result from getSelectedRows counts the same as an empty list, so nothing is
		// enabled without at least one selected row.
		boolean hasSelectedRows = (selectedRows != null) && (!selectedRows.isEmpty());
		if (CopyCutPasteDeleteRowCommand.Action.PASTE == action) {
			// Paste also needs a value previously stored under the key row.copypaste in browser
			// local storage; any non-null value counts.
			String storedValue = context.browserProxy().localStorage().getStoredValue("row.copypaste");
			if (hasSelectedRows && storedValue != null) {
				return true;
			} else {
				return false;
			}
		} else if ((CopyCutPasteDeleteRowCommand.Action.DELETE == action || CopyCutPasteDeleteRowCommand.Action.CUT == action) && hasSelectedRows) {
			// The table is reached as the parent of the last selected row's parent; if either step
			// yields null, control falls through to return hasSelectedRows.
			HtmlElement tBody = selectedRows.getLast().getParent();
			if (tBody != null) {
				HtmlElement table = tBody.getParent();
				if (table != null) {
					String id = table.getId();
					boolean isTestStepsTable = "cydevia_teststeps_table".equals(id);
					// In the test-steps table, a selected row whose last child node is a header
					// cell disables cut and delete.
					if (isTestStepsTable) {
						for (HtmlElement row : selectedRows) {
							if (row.hasChildNodes()) {
								HtmlNode cellNode = row.getChildNodes().getLast();
								if (cellNode.is().th()) {
									return false;
								}
							}
						}
					}
					// Cut and delete must leave at least one counted row: 5 counted and 5 selected
					// gives 5 - 5 = 0 and false, while 5 counted and 3 selected gives 2 and true.
					if (getRowsCount(tBody, isTestStepsTable) - selectedRows.size() > 0) {
						return true;
					} else {
						return false;
					}
				}
			}
		}

		return hasSelectedRows;
	}

	/**
	 * Counts the child nodes of tBody. In the test-steps table, a row whose first child is a
	 * header cell is skipped; rows with no children, and every row of other tables, are counted.
	 */
	private int getRowsCount(HtmlElement tBody, boolean isTestStepsTable) {
		int result = 0;
		StrictList<HtmlNode> rows = tBody.getChildNodes();
		for (HtmlNode row : rows) {
			if (isTestStepsTable && row.hasChildNodes()) {
				if (!row.getChild(0).is().th()) {
					result++;

				}

			} else {
				result++;
			}
		}
		return result;
	}

	@Override
	@Nullable
	HtmlRange executeImpl(@NotNull HtmlRange selection) {
		HtmlElement selectedTable = getSelectedTable(selection);
		// Only a client-side element can be checked for how its table was created; any other
		// element skips this test.
		if (selectedTable instanceof ClientHtmlElement) {
			ClientHtmlElement clientElement = (ClientHtmlElement) selectedTable;
			TableElement table = TableElement.as(clientElement.getElement());
			if (!TableDialogWrapper.isSelectedTableCreatedByCydevia(table)) {
				// the table created in a different way
				proxy.createEditAction().execute(false);
				return null;
			}
		}

		StrictList<HtmlElement> selectedRows = getSelectedRows(selection);
		// getSelectedRows may return null; an empty list is not rejected here and goes on to the
		// command.
		if (selectedRows == null) {
			throw new IllegalStateException("No selected row found.");
		}

		CopyCutPasteDeleteRowCommand rowCommand = new CopyCutPasteDeleteRowCommand() {

			@Override
			public boolean cleanUpForPasting(@NotNull HtmlElement element) {
				return proxy.cleanUpForPasting(element);
			}

			@Override
			@NotNull
			public ModelObjectReference getReference() {
				return proxy.getReference();
			}

		};
		HtmlRange execute = rowCommand.execute(selectedRows, action, context);
		// When the row command yields no range, the original selection is returned in its place.
		if (execute == null) {
			return selection;
		}
		return execute;
	}
}
