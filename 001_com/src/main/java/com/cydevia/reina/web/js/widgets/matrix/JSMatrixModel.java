/*
 * Abstract model for a matrix widget whose rows and columns are both tree models over the same
 * element type T. Subclasses write the HTML for each cell and each row and column header through
 * an IHTMLJsBuilder. This class holds the two tree models and a listener list. Each fire method
 * walks the listeners in the order they were added and passes the row and column nodes through
 * unchanged.
 */
package com.cydevia.reina.web.js.widgets.matrix;

import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;

import java.util.ArrayList;
import java.util.List;

public abstract class JSMatrixModel<T> {

	/**
	 * Listeners are kept in a plain list, so a listener added twice receives each event twice, and
	 * removeListener drops only the first match.
	 */
	private List <IListener<T> > listeners = new ArrayList<IListener<T> >();  
	private JTreeModel<T> rowModel;
	private JTreeModel<T> columnModel;
	
	public JSMatrixModel(JTreeModel<T> rowModel, JTreeModel<T> columnModel) {
		this.rowModel = rowModel;
		this.columnModel = columnModel;
	}

	public abstract void renderCellContent(IHTMLJsBuilder html, JTreeModelNode<T> rowElement, JTreeModelNode<T> colElement);

	public abstract void renderColumnHeader(IHTMLJsBuilder out, JTreeModelNode<T> columnItem);

	public abstract void renderRowHeader(IHTMLJsBuilder out, JTreeModelNode<T> rowItem);

	public JTreeModel<T> getColumnModel() {
		return columnModel;
	}

	public JTreeModel<T> getRowModel() {
		return rowModel;
	}

	public void addListener(IListener<T> listener) {
		listeners.add(listener);
	}
	
	public void removeListener(IListener<T> listener) {
		listeners.remove(listener);
	}
	
	public void fireCellClicked(JTreeModelNode<T> row, JTreeModelNode<T> col)  {
		for (IListener<T> iListener : listeners) {
			iListener.cellClicked(row, col);
		}
	}

	public void fireHeaderClicked(JTreeModelNode<T> columnItem) {
		for (IListener<T> iListener : listeners) {
			iListener.headerClicked(columnItem);
		}
	}

	public void fireCellChanged(JTreeModelNode<T> row, JTreeModelNode<T> col) {
		for (IListener<T> iListener : listeners) {
			iListener.cellChanged(row, col);
		}
	}

	public interface IListener<T> {
		void cellClicked(JTreeModelNode<T> row, JTreeModelNode<T> col);
		void headerClicked(JTreeModelNode<T> columnItem);
		void cellChanged(JTreeModelNode<T> row, JTreeModelNode<T> col);
	}


}
