/*
 * Renders one row of a tree table as nested div/table HTML and keeps that row's DOM in step with
 * its model node. Rows are built either directly as a DOM element (the model-node-and-table
 * constructor) or as markup through render, in which case the row and cell elements are found
 * later by the ids the builder returned. Each row can hold an optional decoration cell, an
 * optional selection checkbox cell and one cell per visible column, and later calls such as
 * updateColumn, nodeSelectedChanged and columnWidthChanged change those cells in place. The hover,
 * selection, removal and drop-target flags all feed getRowModifiers, so every state change ends by
 * reapplying getRowClass.
 */
package com.cydevia.reina.web.js.widgets.treetable;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Display;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Image;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.treetable.RowData;
import com.cydevia.alm.ui.shared.HasEncodedUrl;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.tree.JTreeNode;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JSTreeTableRow<T> extends HTMLJsContainerWidget {
	public static final int ROWS_PER_BLOCK = 25;
	/**
	 * Row state flags; none of them changes the DOM until setClassName(getRowClass()) is called
	 * again.
	 */
	private boolean selected = false;
	private boolean over = false;
	private boolean removed = false;
	protected String rowId;
	protected DivElement row;
	protected JTreeModelNode<T> modelNode;
	protected JSTreeTable<T> treeTable;
	/**
	 * Values start as the String id given by the builder during rendering and are swapped for the
	 * resolved DivElement the first time getCell looks them up.
	 */
	protected Map<JSTableColumnModel<T>, Object> columnsMap = new HashMap<JSTableColumnModel<T>, Object>();
	protected JIconAction treeIcon;
	private DivElement treeIconContainer;
	protected String treeIconContainerId;
	private JSCheckBox multiSelection;
	private String goTroughLinesContainerId;
	private DivElement goTroughLinesContainer;
	/**
	 * Set while nodeSelectedChanged ticks the checkbox in code, so the checkbox callback does not
	 * toggle the node's selection a second time.
	 */
	private boolean checkedByMe;
	protected boolean firstRow;
	private String treeImagesContainerId;
	protected TableCellElement treeImagesContainer;
	private String dragElementId;
	private Image dragControl;
	protected Image clone;
	private IJSEventHandler stopHandler;
	private boolean markForDrop;
	private boolean markForDropUp;

	/**
	 * With this constructor the row element is not created; getRow finds it later by rowId, after
	 * render has produced markup with that id.
	 */
	public JSTreeTableRow(final String rowId, JTreeModelNode<T> modelNode, JSTreeTable<T> treeTable) {
		this.rowId = rowId;
		this.modelNode = modelNode;
		this.treeTable = treeTable;
		// The checkbox is created whenever the model is multiselectable, and renderMultiselection
		// relies on this so it never renders a null checkbox.
		if (modelNode != null && modelNode.getModel().isMultiselectable()) {
			createMultiselectionCheckbox();
		}
	}
	
	/**
	 * Builds the row element at once and fills it through init, so it can be used before any
	 * markup is inserted into the page.
	 */
	public JSTreeTableRow(JTreeModelNode<T> modelNode, JSTreeTable<T> treeTable) {
		this.modelNode = modelNode;
		this.treeTable = treeTable;
		row = Document.get().createDivElement();
		row.setClassName(getRowClass().toString());
		
		if (modelNode.getModel().isMultiselectable()) {
			createMultiselectionCheckbox();
		}
		init(row, modelNode);
	}

	private void createMultiselectionCheckbox() {
		multiSelection = new JSCheckBox("", modelNode.isSelected(), false);
		registerChild(multiSelection);
		// Cancelling bubbling keeps a checkbox click from also being treated as a click on the
		// row.
		multiSelection.setCancelBubble(true);
		multiSelection.setValueChangedCallback(new IJSCallback() {
			@Override
			public void callBack() {
				// Toggles the node from its current selection state: a selected node is deselected
				// and shown hovered, and an unselected one is selected with select(true) and shown
				// without hover.
				if (!checkedByMe) {
				    if (modelNode.isSelected()) {
				        modelNode.deselect();
				        mouseOver();
				    } else {
				        modelNode.select(true);
				        mouseOut();
				    }					
				}
			}
		});
	}
	
	private void mouseOver() {
		over = true;
		setClassName(getRowClass());
	}
	
	private void mouseOut() {
		over = false;
		setClassName(getRowClass());
	}
	
	/**
	 * Does nothing while the row element cannot be found, so state changes before rendering only
	 * update the flags.
	 */
	private void setClassName(String name) {
		if (getRow() != null) {
			getRow().setClassName(name);
		}
	}	
	
    private void init(DivElement row, JTreeModelNode<T> modelNode) {
		IHTMLJsBuilder builder = new HTMLBuilder();
		renderRowContent(builder, modelNode.getData());
		row.setInnerHTML(builder.toString());
	}
	
	public static int getDefaultRowHeight() {
		return 23;
	}

	@Override
    public void render(final IHTMLJsBuilder builder) {
		// Clearing the cached element makes getRow look up the new element by the id this render
		// assigns.
		row = null;
		rowId = builder.appendElementStart("div", getRowClass(), null, null, true, null);	
		
		T data = modelNode.getData();
		renderRowContent(builder, data);	
		builder.appendElementEnd("div");
	}

	/**
	 * Rows whose data the columns model marks as cell-less get one full-width cell filled by the
	 * columns model; the other rows get the decoration cell, the checkbox cell, then one cell per
	 * column in that order. updateColumn counts its insert index on this same order.
	 */
	protected void renderRowContent(IHTMLJsBuilder builder, T data) {
		// Stored for later hover handling; it is true for even positions among siblings, so index
		// 0 and 2 give true and index 1 gives false.
		firstRow = isFirstRow();
		if (data != null) {
			JSTableColumnsModel<T> columnsModel = treeTable.getColumnsModel();
			if (!columnsModel.isRowWithoutCells(data)) {
				renderDecoration(builder, data);
				renderMultiselection(builder, data);
				for (JSTableColumnModel<T> jsTableColumnModel : columnsModel.columns()) {
					renderColumn(jsTableColumnModel, builder, null);
				}
			} else {
				// render default cell with specific style
				final String clazz = getCellClass(null);
				builder.appendElementStart("div", clazz.toString(), "width:100%;display:block;" + columnsModel.getRowWithoutCellsStyle(data), null);
				builder.appendElementStart("div", "content", "", null);
				// On MSIE an extra dataCont wrapper is opened here and closed before the content
				// div, so the closing tags stay balanced.
				if (JSUtil.isMSIE) {
					builder.appendElementStart("div", "dataCont", null, null);
				}
				builder.appendTable("0", "0", "dataTable", null);
				builder.appendHTML("<tr>");
				builder.appendCellStart("0", "0", null, "middle", "dataCell", null);
	
				columnsModel.renderRowWithoutCells(builder, data);
	
				builder.appendHTML("</td></tr></table>");
				if (JSUtil.isMSIE) {
					builder.appendHTML("</div>");
				}
				builder.appendHTML("</div>");
				builder.appendHTML("</div>");
			}
		}
	}
	
	protected boolean isFirstRow() {
		// Uses the node's position in its parent's child list, so the result changes when siblings
		// are inserted or removed before it.
		if ((modelNode.getParent().getChildren().indexOf(modelNode) % 2) == 0) {
			return true;
		}
		return false;
	}

	private void renderMultiselection(IHTMLJsBuilder builder, T data) {
		if (modelNode.getModel().isMultiselectable() ) {
			builder.appendElementStart("div", getCellClass(null), "width:20px;padding-left:0px;padding-right:0px;background:none;", null);
			builder.appendElementStart("div", "content", "", null);
			if (JSUtil.isMSIE) {
				builder.appendElementStart("div", "dataCont", null, null);
			}
			builder.appendTable("0", "0", "dataTable", null);
			builder.appendElementStart("tr", null , null, null);
			builder.appendCellStart("0", "0", null, "middle", "dataCell", null);
			
			final String uri = getUri(data);
			// With decorations on, the checkbox appears only when the table allows multiselection
			// for this row and the row's decoration has at least one action; otherwise a blank
			// image keeps the 20px column.
			if (treeTable.hasDecoration()) {
					Decoration decoration = uri != null ? treeTable.getDecoration(this, uri)
					: null;
				if (treeTable.hasMultiSelection(this) && decoration != null
						&& decoration.getActions().size() > 0) {
					multiSelection.render(builder);
				} else {
					builder.appendImage("/cydevia/ria/images/blank.gif", null, null, null);
				}
			}
			else {
				multiSelection.render(builder);				
			}
			
			builder.appendHTML("</td></tr></table>");
			if (JSUtil.isMSIE) {
				builder.appendHTML("</div>");
			}
			builder.appendHTML("</div>");
			builder.appendHTML("</div>");
		}
	}
	
	private void renderDecoration(IHTMLJsBuilder builder, T data) {
		// Returns early, so the stripe and action cell exist only on decorated tables, matching
		// the extra index that updateColumn adds.
		if (!treeTable.hasDecoration()) {
			return;
		}
		final String uri = getUri(data);
		// Rows without a work item URI get no decoration, but they still get the stripe with a
		// transparent colour so all rows line up.
		Decoration decoration = uri != null ? treeTable.getDecoration(this, uri)
				: null;
		String borderStyle = "";
		if (treeTable.hasDecoration()) {
			// color stripe
			borderStyle += "border-left-width: 6px; border-left-style:solid;";
			if (decoration != null && decoration.getColor() != null) {
				borderStyle += "border-left-color: " + decoration.getColor() + ";";
			} else {
				borderStyle += "border-left-color: transparent;";				
			}
		}

		final int actionsCount = treeTable.getMaxDecorationActionsCount();
		// The cell is sized for the widest decoration in the table, 20px per action; for 3 actions
		// this gives "width: 60px;".
		final String width = (actionsCount > 0 ? "width: " + (20 * actionsCount) : "10") + "px;";

		builder.appendElementStart("div", getCellClass(null), width + "padding-left:0px;padding-right:0px;background:none;" + borderStyle, null);
		
		builder.appendElementStart("div", "content", width, null);
		if (JSUtil.isMSIE) {
			builder.appendElementStart("div", "dataCont", width, null);
		}
		builder.appendTable("0", "0", "dataTable", null);
		builder.appendElementStart("tr", null , null, null);
		builder.appendCellStart("0", "0", "center", "middle", "dataCell", "width: 100%; padding-left: 0px; margin-left: 0px;");

		if (decoration != null) {
			for (final Iterator iterator = decoration.getActions().iterator(); iterator.hasNext();) {
				final Decoration.Action action = (Decoration.Action) iterator.next();
				List<HandlerReference> handlers = new ArrayList<HandlerReference>();
				if (action.getClickHandler() != null) {
					final IJSEventHandler actionHandler = new IJSEventHandler() {
						@Override
						public void handleEvent(Event event, Node target) {
							// Stopping propagation keeps an action click from also reaching the
							// row's own click handling.
							event.stopPropagation();
							if (!action.isDisabled()) {
								// Autoselect actions select the row through handleClick before the
								// action's own handler runs, so the handler sees the row as
								// selected.
								if (action.isAutoselect()) {
									handleClick();
								}
								if (action.getClickHandler() != null) {
									action.getClickHandler().handle(new ClientEvent(event));
								}
							}
						}
					};
					// The handler references go to the builder together with the element, which
					// binds them to the action's markup when it is rendered.
					handlers.add(registerEventHandler("click", actionHandler, false));
				}
				
				if (action.getMouseDownHandler() != null) {
					final IJSEventHandler actionHandler = new IJSEventHandler() {
						@Override
						public void handleEvent(Event event, Node target) {
							event.stopPropagation();
							if (!action.isDisabled()) {
								if (action.getMouseDownHandler() != null) {
									action.getMouseDownHandler().handle(new ClientEvent(event));
								}
							}
						}
					};
					handlers.add(registerEventHandler("mousedown", actionHandler, false));
				}
				
				// Actions with a mousedown handler are drawn as a small drag-handle div with a
				// custom cursor; all other actions become a link holding an icon or a short text
				// label.
				if (action.getMouseDownHandler() != null) {
					builder.appendElementStart("div", action.getClassName(), "display:inline-block;width:10px; height:18px;"
							+ "cursor:url('/cydevia/ria/images/cursor/dnd_select.cur'), default; "
							+ "background:url('" + action.getIcon() + "') no-repeat;", null, false, handlers);
					builder.appendElementEnd("div");
				} else {
					// text or image?
					builder.appendHyperlinkStart((HasEncodedUrl) null, (String) null, (String) null, "margin-left: 2px; margin-right: 2px; padding-right: 1px;", true, handlers);
					String decorationStyle = "";
					if (action.isDisabled()) {
						decorationStyle = "cursor: not-allowed;";
					} else if (action.getClickHandler() != null) {
						decorationStyle = "cursor: pointer;";
					}
					if (action.getIcon() != null) {
						decorationStyle = decorationStyle + "padding-top: 3px;";
						builder.appendImage(action.getIcon(), action.getClassName(), decorationStyle, action.getTooltip());
					} else {
						// text icon
						decorationStyle = decorationStyle + "width: 15px; vertical-align: top; display: inline-block; white-space: nowrap;";
						String text = "";
						if (action.getLabel() != null) {
							text = action.getLabel();
							// Labels of one or two characters keep a 12px font and three-character
							// labels a 9px one; longer labels are shortened to ".." plus their
							// last character, so "ABCDE" shows as "..E".
							if (text.length() < 3) {
								decorationStyle = decorationStyle + "font-size: 12px; padding-top: 2px;";								
							} else if (text.length() < 4) {
								decorationStyle = decorationStyle + "font-size: 9px; padding-top: 4px;";
							} else {
								decorationStyle = decorationStyle + "font-size: 9px; padding-top: 4px;";
								text = "..";
								text += action.getLabel().charAt(action.getLabel().length() - 1);
							}
						}
						
						String params = null;
						if (action.getTooltip() != null) {
							// The tooltip is escaped for use inside an attribute before it is
							// added as the title.
							params = "title=\"" + builder.escapeForAttribute(action.getTooltip()) + "\"";
						}
						
						builder.appendElementStart("span", action.getClassName(), decorationStyle, params);
						builder.appendText(text);
						builder.appendElementEnd("span");
					}
					builder.appendElementEnd("a");
				}
			}
		}

		builder.appendHTML("</td></tr></table>");
		if (JSUtil.isMSIE) {
			builder.appendHTML("</div>");
		}
		builder.appendHTML("</div>");
		builder.appendHTML("</div>");
	}

	/**
	 * A URI exists only when the row data is RowData wrapping a JSWorkItem; for every other type
	 * null is returned, which turns the decoration off for that row.
	 */
	private String getUri(T data) {
		IJSUIObject object = null;
		if (data instanceof RowData) {
			object = ((RowData) data).object;
			if ( object != null && object instanceof JSWorkItem ) {
				final JSWorkItem workItem = (JSWorkItem) object;
				return workItem.getUriWithRevision();
			}
		}
		return null;
	}

	/**
	 * Emits a placeholder row showing the localized loading text and returns its element id so the
	 * caller can find or replace it later.
	 */
	public String renderBlankRow(IHTMLJsBuilder builder, JTreeModelNode<T> node) {
		final String actId = builder.appendElementStart("div", getRowClass().toString(), null, "unSelectable=true", true, null);
		builder.appendElementStart("div", getCellClass(null), null, null);
		builder.appendTable("0", "0", null, "height:100%");
		builder.appendElementStart("tr", null, null, null);
		builder.appendCellStart(null, null, null, "middle", null, null);
		builder.appendText(Localization.getString("definition.loadingBig"));
		builder.appendHTML("</td></tr></table></div>");
		builder.appendHTML("</div>");
		return actId;
	}

	protected void createStartColumnDivElement(JSTableColumnModel<T> column, IHTMLJsBuilder builder, String className, String style) {
		builder.appendElementStart("div", className, style, null);
	}

	protected void renderColumn(JSTableColumnModel<T> column, IHTMLJsBuilder builder, String customClass) {
		if (column.isVisible()) {
			String columnId = "";
			final String clazz = getCellClass(column);
			final String columnWidth = "width:" + getColumnWidth(column) + "px";
			// The returned cell id is stored in columnsMap so getCell can resolve it once the
			// markup is in the document.
			columnId = builder.appendElementStart("div",clazz.toString(), columnWidth, null, true, null);
			columnsMap.put(column, columnId);
			createStartColumnDivElement(column, builder, "content", columnWidth);
			renderColumnContent(column, builder);
			builder.appendHTML("</div>");
			builder.appendHTML("</div>");
		}
	}

	private void renderColumnContent(JSTableColumnModel<T> column, IHTMLJsBuilder builder) {
		// Only the model's tree column in tree mode gets the extra leading cell with indentation
		// lines and the expand icon; other columns use the fixed table layout.
		boolean isTree = treeTable.isTreeMode() && column.equals(column.getColumnsModel().getColumnForTree());
		builder.appendTable("0", "0", isTree ? "dataTable" : "dataTableFixed", null);
		builder.appendElementStart("tr", null, null, null);
		if(isTree) {
			// The cached tree containers belong to the old markup, so they are cleared and looked
			// up again by the new ids.
			treeIconContainer = null;
			treeImagesContainer = null;
			treeImagesContainerId = builder.appendCellStart("0", "0", null, "top", "dataCell", null, true, null);
			renderTreeImages(builder);
			builder.appendElementEnd("td");
		}
		builder.appendCellStart("0", "0", null, "middle", "dataCell", isTree ? "padding-left:0px;width:100%" : "width:100%");
		// The value goes into a separate builder so an empty result can be detected and replaced
		// with a non-breaking space, which keeps the cell from being empty.
		IHTMLJsBuilder contentBuilder = (IHTMLJsBuilder) builder.createNewBuilder();
		column.renderColumnValue(contentBuilder, modelNode.getData(), this);
		if (contentBuilder.toString().isEmpty()) {
			contentBuilder.appendHTML("&nbsp;");
		}
		builder.appendHTML(contentBuilder.toString());
		builder.appendHTML("</td></tr></table>");
	}
	
	public static int getColumnWidth(final JSTableColumnModel column) {
		if (JSUtil.isMSIE) {
			return column.getWidth();
		} else {
			return column.getWidth();
		}
	}

	@Override
    public Element getJDOM() {
		return getRow();
	}

	public DivElement getRow() {
		if (row == null) {
			// Lazily resolves and caches the element by rowId; returns null while no element with
			// that id is in the document.
			row = (DivElement) Document.get().getElementById(rowId);
			return row;
		}
		return row;
	}
	
	public void setRow(DivElement row) {
		this.row = row;
	}
	
	/**
	 * Turns a stored id into the element on first access and keeps the element, so later calls
	 * skip the document lookup; returns null for columns never rendered.
	 */
	public DivElement getCell(JSTableColumnModel<T> key) {
		final Object obj = columnsMap.get(key);
		if (obj != null) {
			if (obj instanceof String) {
				final DivElement element = (DivElement) Document.get().getElementById((String)obj);
				columnsMap.put(key, element);
				return element;
			} else {
				return (DivElement) obj;
			}
		} else {
			return null;
		}
	}
	
	protected void handleClick() {
		if (modelNode != null && modelNode.getData() != null) {
		    Set<JTreeModelNode<T>> selectedNodes = modelNode.getModel().getSelectedNodes();
	        // Confirmation is asked only when more than one node is selected; if the user
	        // declines, the selection and classes stay as they were.
	        if (selectedNodes == null || selectedNodes.size() <= 1 || JSSharedUtil.confirm(Localization.getString("form.workitem.message.cancelMultiselectionQuestion"), true)) { 
	            modelNode.select(false);
	            mouseOut();
                setClassName(getRowClass());
	        }
		}
	}
	
	/**
	 * Does nothing for rows without data or before the row element exists; otherwise a new empty
	 * cell div is handed to updateColumn to be placed and filled.
	 */
	public void addColumn(JSTableColumnModel<T> column) {
		if (modelNode.getData() == null)
			return;
		if (getCellsContainer() != null) {
			final DivElement cell = Document.get().createDivElement();
			columnsMap.put(column, cell);
			updateColumn(column, cell);
		}
	}	
	public DivElement getCellsContainer() {
		return getRow();
	}

	/**
	 * Child index skips the decoration cell and the checkbox cell when present, so the new
	 * cell lands after them in visible-column order. The decoration cell is counted only when
	 * the table has decorations.
	 */
	public void updateColumn(JSTableColumnModel<T> column, DivElement cell) {
		if (modelNode.getData() == null)
			return;
		// Clears old content so reusing an existing cell does not keep stale markup.
		cell.setInnerHTML("");
		if ((getCellsContainer().getChildNodes().getLength()) != 0) {
			int index = treeTable.getColumnsModel().getVisibleColumns().indexOf(column) + 
				(modelNode.getModel().isMultiselectable() ? 1 : 0) +
				(treeTable.hasDecoration() ? 1 : 0);
			if (getCellsContainer().getChildNodes().getLength() > index) {
				getCellsContainer().insertBefore(cell, getCellsContainer().getChildNodes().getItem(index));
				columnsMap.put(column, cell);
			} else {
				getCellsContainer().appendChild(cell);
				columnsMap.put(column, cell);
			}
		} else {
			getCellsContainer().appendChild(cell);
			columnsMap.put(column, cell);
		}
		cell.setClassName(getCellClass(column));
		cell.getStyle().setWidth(getColumnWidth(column), Unit.PX);

		final DivElement cellContent = Document.get().createDivElement();
		cellContent.setClassName("content");
		cellContent.getStyle().setWidth(getColumnWidth(column), Unit.PX);
		final HTMLBuilder builder = new HTMLBuilder();
			renderColumnContent(column, builder);
		cellContent.setInnerHTML(builder.toString());
		cell.appendChild(cellContent);
		// A newly built cell starts visible, so hidden columns are switched off through the same
		// toggle used for visibility changes.
		if (!column.visible) {
			changeColumnVisibility(column);
		}
	}
	public String getCellClass(JSTableColumnModel<T> column) {
		return getCellBaseClass(column) + getCellModifiers(column);
	}

	public String getRowBaseClass() {
		String clazz = "JSTreeTableRow";
		return clazz;
	}
	
	public String getRowModifiers() {
		String mod = "";
		// Hover takes precedence over selection, so a hovered selected row shows only " over"; a
		// hovered, removed row in a table without wrap style gets " over removed fixed".
		if (over) {
			mod += " over";
		} else if (modelNode != null && modelNode.isSelected()) {
			mod += " selected";
		}
		
		if (removed) {
			mod += " removed";
		}
		
		if (!treeTable.hasWrapStyle()) {
			mod += " fixed";
		}
		if (markForDrop) {
			mod += markForDropUp ? " markForDropUp" : " markForDrop";
		}
		return mod;
	}

	public String getCellBaseClass(JSTableColumnModel<T> column) {
		String clazz = "JSTreeTableCell";		
		return clazz;
	}	
	
	public String getCellModifiers(JSTableColumnModel<T> column) {
		String mod = "";
		// Cells share the row's " fixed" modifier when the table has no wrap style.
		if (!treeTable.hasWrapStyle()) {
			mod += " fixed";
		}
		return mod;
	}

	public void removeColumn(JSTableColumnModel<T> column) {
		final DivElement item = getCell(column);
		if (item != null && getCellsContainer() != null) {
			// A JavaScriptException while detaching the cell is ignored, and the map entry is
			// removed either way.
			try {
				JSUtil.removeChild(item);
			} catch (JavaScriptException ex) {
				
			}
		}
		columnsMap.remove(column);
	}
	
	protected void removeAllColumns() {
		if (getCellsContainer() != null) {
			// Empties the whole row, including the decoration and checkbox cells, not only the
			// column cells.
			getCellsContainer().setInnerHTML("");
		}
		columnsMap.clear();
	}

	public int getHeight() {
		return getRow().getOffsetHeight();
	}
	
	public void changeColumnVisibility(JSTableColumnModel<T> column) {
		DivElement cell = getCell(column);
		if (cell != null) {
			// Toggles visibility: hidden cells are shown again, as a block on MSIE and as
			// "-moz-inline-box" otherwise, and any other display value becomes none.
			if (Display.NONE.getCssName().equals(cell.getStyle().getDisplay())) {
				if (JSUtil.isMSIE) {
					cell.getStyle().setDisplay(Display.BLOCK);
				} else {
					setDisplay(cell.getStyle(), "-moz-inline-box");
				}
			} else {
				cell.getStyle().setDisplay(Display.NONE);
			}
		}		
	}
	
	/**
	 * Writes the display value directly because the Display enum used above offers no
	 * "-moz-inline-box" value.
	 */
	private static native void setDisplay(Style style, String display) /*-{
       style.display = display;
    }-*/;	

	public void nodeSelectedChanged(boolean selected) {
		final Element rowById = getRow();
		// Rows not yet in the document are skipped; their classes are computed fresh when they are
		// rendered.
		if (rowById == null) {
			return;
		}
		if (modelNode.isSelectable()) {
			if (modelNode.getModel().isMultiselectable()) {
				checkedByMe = true;
				// The try/finally makes sure checkedByMe is reset even if setting the checkbox
				// throws, so later user clicks still reach the callback.
				try {
					multiSelection.setChecked(selected);
				} finally {
					checkedByMe = false;
				}
			}
			for (JSTableColumnModel<T> cModel : columnsMap.keySet()) {
				DivElement cell = getCell(cModel);
				if (cell != null) {
					cell.setClassName(getCellClass(cModel));
				}
			}
		    getRow().setClassName(getRowClass());
		}
	}

	protected String getRowClass() {
		return getRowBaseClass() + getRowModifiers();
	}
	
	protected void renderTreeImages(IHTMLJsBuilder builder) {
		builder.appendTable("0", "0", null, null);
		builder.appendHTML("<tr>");
		renderGoThroughLines(builder);
		// The icon widget is created and registered once and then reused on every re-render, so
		// its handler, which flips the node's open state, is bound only once.
		if (treeIcon == null) {
			treeIcon = new JIconAction(null, new IJSEventHandler() {
				@Override
				public void handleEvent(Event event, Node target) {
					JSUtil.stopEventPropagation(event);
					modelNode.setOpen(!modelNode.isOpened());
				}
			}, "goThroughLine", null, true);
			registerChild(treeIcon);
		}
		String treeIconUrl = treeTable.getTreeImagesUrl();
		// Children of the root get the "T" image with "-" when open or "+" when closed, and no
		// suffix when they have no visible children, for example the base URL plus "T+.gif";
		// deeper nodes take their suffix from JTreeNode.getTreeIconDecorations.
		if (modelNode.getParent() != modelNode.getModel().getRootNode()) {
			treeIconUrl += JTreeNode.getTreeIconDecorations(modelNode);
		} else {
			treeIconUrl += "T";
			if (modelNode.hasVisibleAndNotFilteredOutChildren()) {
				treeIconUrl += modelNode.isOpened() ? "-" : "+";
			}
		}
		treeIconUrl += ".gif";
		treeIcon.setSrc(treeIconUrl);
		treeIconContainerId = builder.appendElementStart("td", getTreeIconClassName().toString(), null, null, true, null);
	    treeIcon.render(builder);
		builder.appendHTML("</td></tr></table>");
	}

	protected String getTreeIconClassName() {
		// Non-root-level nodes with a visible sibling after them get a line running through, the
		// last such sibling gets a half line, and children of the root get the plain container.
		if (modelNode.getParent() != modelNode.getModel().getRootNode() && modelNode.getNextVisibleAndNotFilteredOutSibbling() != null) {
			return "treeIconContainerThroughLine";
		} else if (modelNode.getParent() != modelNode.getModel().getRootNode()) {
			return "treeIconContainerHalf";
		} else {
			return "treeIconContainer";
		}
	}

	/**
	 * Walks up from the parent to the root and emits one blank indentation cell per ancestor below
	 * the root, so a child of the root gets none and a grandchild gets one.
	 */
	protected void renderGoThroughLines(IHTMLJsBuilder builder) {
		final List<Boolean> list = new ArrayList<Boolean>();
		JTreeModelNode rootNode = modelNode.getModel().getRootNode();
		JTreeModelNode parent = modelNode.getParent();
		while(parent != null && parent != rootNode) {
			boolean hasNextVisible = parent.getNextVisibleAndNotFilteredOutSibbling() != null; 
			parent = parent.getParent();
			boolean parentParentNotRoot = parent != null && parent != rootNode;
			list.add(Boolean.valueOf(hasNextVisible && parentParentNotRoot));
		}
		for (int i = list.size() - 1; i >= 0; i--) {
			builder.appendElementStart("td", null, null, null);
			builder.appendImage("/cydevia/ria/images/blank.gif", "goThroughLine", null, null);
			builder.appendElementEnd("td");
		}
	}

	/**
	 * Rebuilds the tree images inside the cell found through the id saved by renderColumnContent;
	 * does nothing when that cell is not in the document.
	 */
	public void updateGoThroughLineDivs() {
		if (treeImagesContainer == null) {
			treeImagesContainer = (TableCellElement) Document.get().getElementById(treeImagesContainerId);
		}
		if (treeImagesContainer != null) {
			IHTMLJsBuilder builder = new HTMLBuilder();
			renderTreeImages(builder);
			treeImagesContainer.setInnerHTML(builder.toString());
		}
	}

	public void updateTreeIcon() {
		if (treeIcon != null) {
			// Builds the URL from getTreeIconDecorations alone and also refreshes the container's
			// line class, without re-rendering the rest of the row.
			String treeIconUrl = treeTable.getTreeImagesUrl() + JTreeNode.getTreeIconDecorations(modelNode) + ".gif";
			if(getTreeIconContainer() != null) {
				getTreeIconContainer().setClassName(getTreeIconClassName().toString());
			}
			treeIcon.setSrc(treeIconUrl);
		}
	}

	private Element getTreeIconContainer() {
		if (treeIconContainer == null) {
			treeIconContainer = (DivElement) Document.get().getElementById(treeIconContainerId);
		}
		return treeIconContainer;
	}

    public void nodeSelectableChanged() {
    }

	/**
	 * Updates both the cell and its first child, the content div, since renderColumn and
	 * updateColumn give both the same width.
	 */
	public void columnWidthChanged(JSTableColumnModel<?> column) {
		final DivElement cell = getCell((JSTableColumnModel<T>)column);
		if(cell != null && cell.getStyle() != null) { 
			cell.getStyle().setWidth(getColumnWidth(column), Unit.PX);
			if(cell.getFirstChildElement() != null) {
				cell.getFirstChildElement().getStyle().setWidth(getColumnWidth(column), Unit.PX);
			}
		}
	}
	
	/**
	 * Re-renders the whole row content in place; renderColumn stores new cell ids in columnsMap,
	 * so getCell resolves them to the new elements.
	 */
	public void nodeDataChanged() {
		final DivElement rowElement = getRow();
		if (rowElement != null) {
			final HTMLBuilder builder = new HTMLBuilder();
			final T data = modelNode.getData();
			renderRowContent(builder, data);
			rowElement.setInnerHTML(builder.toString());
		}
	}
	
    public JTreeModelNode getModelNode() {
        return modelNode;
    }


	protected void handleMouseOver() {
		// Selected rows keep their look on hover, since the " over" modifier would otherwise
		// replace " selected".
		if (modelNode == null || modelNode.getData() == null || modelNode.isSelected()) {
			return;
		}
	    for (JSTableColumnModel<T> column : columnsMap.keySet()) {
	        DivElement cell = getCell(column);
	        if (cell != null) {
	            cell.setClassName(getCellClass(column));
	        }
	    }
		mouseOver();
	}
	public void handleDataRemoved() {
		removed = true;
		setClassName(getRowClass());
	}
	
	public void handleDataAdded() {
		removed = false;
		setClassName(getRowClass());
	}
	
	/**
	 * Cell classes are reapplied only for unselected rows with data, but the hover flag is cleared
	 * in every case.
	 */
	protected void handleMouseOut() {
		if (modelNode != null && modelNode.getData() != null && !modelNode.isSelected()) {
			for (JSTableColumnModel<T> column : columnsMap.keySet()) {
				DivElement cell = getCell(column);
				if (cell != null) {
					if (firstRow) {
						cell.setClassName(getCellClass(column));
					} else {
						cell.setClassName(getCellClass(column));
					}
				}
			}
		}
		
		mouseOut();
	}
	@Override
	public void unregistered() {
		columnsMap.clear();
		super.unregistered();
	}
	public boolean isOver() {
		return over;
	}
	
    public boolean isSelected() {
        return modelNode.isSelected();
    }

    /**
     * The up flag picks between the " markForDropUp" and " markForDrop" classes; removeMarkForDrop
     * clears only the mark and keeps the direction.
     */
    public void markForDrop(boolean mark, boolean up) {
        markForDrop = mark;
        markForDropUp = up;
        setClassName(getRowClass());
    }

    public boolean isMarkedForDropUp() {
        return markForDropUp;
    }

    public void removeMarkForDrop() { 
        markForDrop = false;
        setClassName(getRowClass());
    }

}
