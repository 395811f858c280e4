/*
 * execute first builds a detached table with an empty tbody from the first selected row. It then
 * dispatches on the action. copy fills that tbody with clones and stores its markup in browser
 * local storage. paste parses the stored markup back into the tbody, adapts column counts and
 * heading state, and inserts the rows above the first selected row. delete removes the rows, and
 * cut copies before deleting. Subclasses supply the reference used to tag images and source info,
 * and a cleanup hook for pasted content. Actions that change the table return a caret range for
 * the new selection, or null.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.clipboard.SourceOfPasteProviderImpl;
import com.cydevia.alm.shared.rt.events.Shortcut;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Copies, cuts, pastes and deletes table rows, keeping copied rows in the browser's local storage.
 */
public abstract class CopyCutPasteDeleteRowCommand {
	
	/**
	 * A single key shared by copy and paste, so each copy overwrites the previous one.
	 */
	@NotNull
	public static final String STORED_KEY = "row.copypaste";

	/**
	 * label is a localization key resolved by getLabel; DELETE carries no shortcut, so getShortcut
	 * returns null for it.
	 */
	public enum Action {
		COPY ("richtext.toolbar.table.copyrows.label", Shortcuts.copyRows),
		PASTE("richtext.toolbar.table.pasterows.label", Shortcuts.pasteRows),
		CUT("richtext.toolbar.table.cutrows.label", Shortcuts.cutRows),
		DELETE("richtext.toolbar.table.rows.label", null);
 
		private String label;
		private Shortcut shortcut;
		
		Action(String label, Shortcut shortcut) {
			this.label = label;
			this.shortcut = shortcut;
		}
		
		public String getLabel(@NotNull SharedLocalization localization) {
			return localization.getString(label);
		}
		
		public Shortcut getShortcut() {
			return shortcut;
		}
	}
	
	public CopyCutPasteDeleteRowCommand() {
	}
	
	@NotNull
	public abstract ModelObjectReference getReference();
	/**
	 * Runs on the whole pasted container before rows are inserted; paste ignores its boolean
	 * result.
	 */
	public abstract boolean cleanUpForPasting(@NotNull HtmlElement itemInTable);

	@Nullable
	public HtmlRange execute(@NotNull final StrictList<HtmlElement> selectedRows, @NotNull final Action action, @NotNull final UiContext context) {
		// selectedRows.get(0) means at least one row must be selected; the container only serves
		// as a scratch holder for clones or pasted markup.
		HtmlElement container = selectedRows.get(0).createNewElement().table();
		HtmlElement tBody = container.createNewElement().tbody();
		container.appendChild(tBody);

		// COPY returns null to leave the selection alone; CUT copies first because delete detaches
		// the very rows copy clones.
		switch (action) {
			case COPY:
				copy(selectedRows, context, container);
				return null;
			case PASTE:
				return paste(selectedRows, context, container);
			case CUT:
				copy(selectedRows, context, container);
				return delete(selectedRows);
			case DELETE:
				return delete(selectedRows);
		}
		return null;
	}

	/**
	 * The next sibling of the last selected row is captured before removal so the caret can land
	 * in its first cell. Otherwise the caret goes to the first cell of the tbody's last remaining
	 * row, or null if the body is empty.
	 */
	private HtmlRange delete(@NotNull StrictList<HtmlElement> selectedRows) {
		HtmlElement lastSelectedRow = selectedRows.getLast();
		HtmlElement tBody = lastSelectedRow.getParent();

		HtmlElement nextRow = (HtmlElement) lastSelectedRow.getNextSibling();

		for (HtmlElement selectedRow : selectedRows) {
			selectedRow.removeFromParent();
		}

		if (nextRow != null && nextRow.hasChildNodes()) {
			// The first cell's range is narrowed to its content and collapsed into a caret.
			return HtmlRange.createForNodeContents(ObjectUtils.notNull(nextRow.getFirstChild())).shrinkBoundariesToContent(true, false)
					.collapse(true);
		}
		if (tBody != null) {
			if (tBody.hasChildNodes()) {
				HtmlNode lastRow = tBody.getChildNodes().getLast();
				if (lastRow.hasChildNodes()) {
					return HtmlRange.createForNodeContents(ObjectUtils.notNull(lastRow.getFirstChild())).shrinkBoundariesToContent(true, false)
							.collapse(true);
				}
			}
		}

		return null;
	}

	private void copy(@NotNull StrictList<HtmlElement> selectedRows, @NotNull UiContext context, @NotNull HtmlElement container) {
		// Deep clones go into the tbody that execute appended as the container's first child.
		for (HtmlElement row : selectedRows) {
			HtmlNode clone = row.cloneNode(true);
			HtmlElement tBody = (HtmlElement) container.getFirstChild();
			if (tBody != null) {
				tBody.appendChild(clone);
			}
		}

		StrictList<HtmlNode> images = HtmlUtils.findAllDescendant(container, new HtmlNodeSelectorTag(HtmlTag.img));

		for (HtmlNode image : images) {
			HtmlElement imageElement = image.asElement();
			// Every copied image is stamped with this command's reference path so paste can
			// recognise images from elsewhere.
			imageElement.setAttribute("reference", getReference().toPath());
		}

		SourceOfPasteProviderImpl.addSourceInfo(container, getReference());

		// The inner HTML includes the tbody element, so paste gets the full row structure back.
		String data = container.getInnerHtml();
		context.browserProxy().localStorage().setStoredValue(STORED_KEY, data);
		container.removeFromParent();
	}

	private HtmlRange paste(@NotNull StrictList<HtmlElement> selectedRows, @NotNull UiContext context, @NotNull HtmlElement container) {
		String storedValue = context.browserProxy().localStorage().getStoredValue(STORED_KEY);
		// Nothing stored means nothing has been copied; the table is left untouched.
		if (storedValue == null) {
			return null;
		}
		// Replaces the empty tbody from execute with the stored markup, whose first child is the
		// copied tbody.
		container.setInnerHtml(storedValue);

		StrictList<HtmlNode> images = HtmlUtils.findAllDescendant(container, new HtmlNodeSelectorTag(HtmlTag.img));
		StrictList<HtmlElement> imageElements = new StrictListImpl<>();
		for (HtmlNode image : images) {
			HtmlElement imageElement = image.asElement();
			String reference = imageElement.getAttribute().byName("reference");
			// Only images stamped with a different reference are converted; unstamped images and
			// same-reference images keep their src.
			if (reference != null && !reference.equals(getReference().toPath())) {
				imageElements.add(imageElement);
			}
		}

		// The src updates run in RPC and HTTP callbacks, so they may land after the rows below are
		// moved into the table; they touch the same element objects.
		convertPastedImages(imageElements, context);
		cleanUpForPasting(container);
		
		HtmlNode tBody = container.getFirstChild();
		HtmlElement referenceRow = selectedRows.get(0);
		int numberOfInsertedRows = 0;
		HtmlNode lastInsertedRow = null;
		if (tBody != null) {
			// Outside test step tables, a pasted first row wider than the reference widens every
			// row of the target body, reference included. For example, reference 3 cells and
			// pasted 5 cells gives 2 placeholder cells per row.
			if (!isTestStepTable(referenceRow)
					&& referenceRow.getChildCount() < tBody.getChild(0).getChildCount()) {
				// if we copy/paste not test step table, we check if we have enough columns to paste
				HtmlElement referenceTBody = referenceRow.getParent();
				if (referenceTBody != null) {
					fillMissingColumns(
							referenceTBody,
							tBody.getChild(0).getChildCount() - referenceRow.getChildCount());
				}
			}
			boolean first = true;
			// insertClonedRow moves each row out of the pasted tbody, which ends the loop. Every
			// row goes directly before the reference row, so the pasted order is kept above it.
			while (tBody.hasChildNodes()) {
				lastInsertedRow = tBody.getChild(0);
				insertClonedRow(referenceRow, lastInsertedRow, first);
				numberOfInsertedRows++;
				first = false;
			}
		}
		container.removeFromParent();
		
		if (lastInsertedRow != null) {
			// The rows after the last inserted one start with the reference row itself, so blank
			// rows at the paste target get cleaned up.
			removeEmptyRows(numberOfInsertedRows, lastInsertedRow);

			// The caret goes to the first cell of the last inserted row that has non-whitespace
			// content, or null if no cell does.
			HtmlNode cell = lastInsertedRow.getFirstChild();
			while (cell != null) {
				if (containsText(cell)) {
					return HtmlRange.createForNodeContents(getTextNode(cell))
							.shrinkBoundariesToContent(true, false).collapse(true);
				}
				cell = cell.getNextSibling();
			}
		}
		
		return null;
	}
	
	private boolean containsText(@Nullable HtmlNode node) {
		if (node != null && node.isElement() && !HtmlUtils.isEmptyOrContainsOnlyWhiteSpaceNodes(node.asElement())) {
			return true;
		}
		
		return false;
	}
	
	@NotNull
	private HtmlNode getTextNode(@NotNull HtmlNode firstCell) {
		HtmlNode text = firstCell.getFirstChild();
		
		if (text == null) {
			text = firstCell.createNewTextNode("\u200B" + "\u200B");
		}
		
		return text;
	}

	/**
	 * Removes consecutive rows right after the last inserted row while they are empty, at most
	 * numberOfInsertedRows of them. For example, pasting 2 rows above a blank reference row that
	 * has another blank row after it removes both blanks.
	 */
	private void removeEmptyRows(int numberOfInsertedRows, @NotNull HtmlNode lastInsertedRow) {
		for (int i = numberOfInsertedRows; i > 0; i--) {
			HtmlNode nextSibling = lastInsertedRow.getNextSibling();
			if (nextSibling == null || !isEmptyRow(nextSibling.asElement())) {
				return;
			}
			nextSibling.removeFromParent();
		}
	}

	/**
	 * A row with no cells counts as empty; a cell counts only if its inner HTML is exactly one
	 * zero-width space, the placeholder the column fillers write.
	 */
	private boolean isEmptyRow(@NotNull HtmlElement row) {
		StrictList<HtmlNode> cells = row.getChildNodes();
		for (HtmlNode cell : cells) {
			if (!"\u200B".equals(cell.asElement().getInnerHtml())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Appends columnsToAdd shallow clones of each row's last cell, keeping its attributes with a
	 * zero-width space as content; rows without children are skipped.
	 */
	private void fillMissingColumns(@NotNull HtmlElement tBody, int columnsToAdd) {

		StrictList<HtmlNode> rows = tBody.getChildNodes();
		for (HtmlNode row : rows) {
			if (row.hasChildNodes()) {
				HtmlNode lastCell = row.getLastChild();
				if (lastCell != null) {
					for (int i = 0; i < columnsToAdd; i++) {
						HtmlNode cloneCell = lastCell.cloneNode(false);
						cloneCell.asElement().setInnerHtml("\u200B");
						row.asElement().appendChild(cloneCell);
					}
				}
			}
		}
	}

	/**
	 * Moves clone in front of reference after fitting its cell count: a test step clone is trimmed
	 * to the reference width, and a shorter clone is padded. Only the first pasted row can take
	 * over heading status; every other clone becomes an ordinary row.
	 */
	private void insertClonedRow(@NotNull HtmlNode reference, @NotNull HtmlNode clone, boolean first) {
		HtmlElement tBody = reference.getParent();
		if (tBody != null) {
			if (isTestStepTable(reference.asElement()) && clone.getChildCount() > reference.getChildCount()) {
				// in a test step table, drop the cells the reference row does not have
				for (int i = clone.getChildCount() - 1; i >= reference.getChildCount(); i--) {
					clone.getChild(i).removeFromParent();
				}
			}
			boolean referenceIsTH = false;
			HtmlNode referenceFirstCell = null;
			if (first) {
				// Heading state is read only for the first row, before the reference row is turned
				// into td cells; later rows would see td.
				referenceFirstCell = reference.getFirstChild();
				referenceIsTH = referenceFirstCell != null && referenceFirstCell.is().th();
			}
			addMissingColumns(reference, clone);
			tBody.insertChildBefore(clone, reference);
			if (first && referenceIsTH) {
				// The clone becomes the heading row, styled like the reference's first th, and the
				// old heading row is demoted.
				convertToHeadingRow(clone, referenceFirstCell);
				convertToCellRow(reference);
			} else {
				convertToCellRow(clone);
			}
		}
	}

	private void addMissingColumns(@NotNull HtmlNode reference, @NotNull HtmlNode clone) {
		// Pads the clone with placeholder copies of its last cell; for example, reference 4 and
		// clone 2 adds 2 cells. A clone with no cells gets none.
		if (reference.getChildCount() > clone.getChildCount()) {
			int missingColumns = reference.getChildCount() - clone.getChildCount();
			for (int i = 0; i < missingColumns; i++) {
				HtmlNode lastChild = clone.getLastChild();
				if (lastChild != null) {
					HtmlNode cloneCell = lastChild.cloneNode(false);
					cloneCell.asElement().setInnerHtml("\u200B"); // zero-width space placeholder
					clone.asElement().appendChild(cloneCell);
				}
			}
		}
	}

	private void convertToHeadingRow(@NotNull HtmlNode clone, @Nullable HtmlNode cellForStyleReference) {
		HtmlElement cloneFirstCell = (HtmlElement) clone.getFirstChild();
		// Acts only when the first cell is a td. Each cell is replaced by a th that copies colspan
		// and rowspan, and takes its style from the given reference cell when there is one.
		if (cloneFirstCell != null && cloneFirstCell.is().td()) {
			for (int i = 0; i < clone.getChildCount(); i++) {
				HtmlElement child = (HtmlElement) clone.getChild(i);
				HtmlElement thReplacement = child.createNewElement().th();
				thReplacement.setAttribute("style",
						cellForStyleReference != null ? cellForStyleReference.getAttribute().style() : child.getAttribute().style());
				thReplacement.setAttribute("colspan", child.getAttribute().byName("colspan"));
				thReplacement.setAttribute("rowspan", child.getAttribute().byName("rowspan"));
				HtmlUtils.replaceByAnother(thReplacement, child);
			}
		}
	}

	private void convertToCellRow(@NotNull HtmlNode clone) {
		HtmlElement cloneFirstCell = (HtmlElement) clone.getFirstChild();
		// Acts only when the first cell is a th. Each cell becomes a td that keeps style, colspan
		// and rowspan, with backgroundColor and fontWeight cleared.
		if (cloneFirstCell != null && cloneFirstCell.is().th()) {
			for (int i = 0; i < clone.getChildCount(); i++) {
				HtmlElement child = (HtmlElement) clone.getChild(i);
				HtmlElement tdReplacement = child.createNewElement().td();
				tdReplacement.setAttribute("style", child.getAttribute().style());
				tdReplacement.setAttribute("colspan", child.getAttribute().byName("colspan"));
				tdReplacement.setAttribute("rowspan", child.getAttribute().byName("rowspan"));
				tdReplacement.getStyle().setProperty("backgroundColor", null);
				tdReplacement.getStyle().setProperty("fontWeight", null);
				HtmlUtils.replaceByAnother(tdReplacement, child);
			}
		}
	}
	
	private boolean isTestStepTable(@NotNull HtmlElement row) {
		// Expects row inside tbody inside table and checks the grandparent's id; a row without a
		// parent is never treated as a test step row.
		HtmlElement tBody = row.getParent();
		if (tBody != null) {
			HtmlElement table = tBody.getParent();

			if (table != null && "cydevia_teststeps_table".equals(table.getId())) {
				return true;
			} else
				return false;
		}
		return false;
	}
	
	/**
	 * A PingRequest through universalService is sent first. Only in its callback does each image
	 * get a GET to its src with "&base64=true" appended. A 200 response body replaces src; errors
	 * and failed sends leave the original src.
	 */
	public void convertPastedImages(@NotNull final StrictList<HtmlElement> images, @NotNull final UiContext context) {
		final PingRequest ping = new PingRequest();
		context.service().universalService().initialize(ping, new RPCCallback<PingRequest>() {
			@Override
			public void callback(PingRequest result) {
				for (final HtmlElement htmlElement : images) {
					String url = htmlElement.getAttribute().src() + "&base64=true";
					RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, URL.encode(url));
					try {
						builder.sendRequest(null, new RequestCallback() {
							@Override
							public void onResponseReceived(Request request, Response response) {
								if (200 == response.getStatusCode()) {
									htmlElement.setAttribute("src", response.getText());
								}
							}

							@Override
							public void onError(Request request, Throwable exception) {
							}
						});
					} catch (RequestException e) {
					}
				}
			}
		});
	}

}
