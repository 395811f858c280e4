/*
 * Abstract matrix model whose rows and columns may hold different element types R and C, each
 * backed by its own tree model. Subclasses render cells and headers into an IHTMLJsBuilder, and
 * one row header overload also receives an empty row count. Clicks on row headers and on column
 * headers are sent as separate events, besides cell clicks and cell changes. Each event goes to
 * every registered listener in the order added. An empty flag is stored for callers, but nothing
 * here acts on it.
 */
package com.cydevia.reina.web.js.widgets.matrix;

import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class JSMatrixRowColModel<R,C> {

	/**
	 * A plain list keeps duplicates, so the same listener added twice is called twice per event,
	 * and removeListener drops one entry at a time.
	 */
	private List <IListener<R,C> > listeners = new ArrayList<IListener<R,C> >();  
	private JTreeModel<R> rowModel;
	private JTreeModel<C> columnModel;
	/**
	 * Starts false; only setEmpty changes it and only isEmpty reads it.
	 */
	private boolean empty = false;
	
	public JSMatrixRowColModel(JTreeModel<R> rowModel, JTreeModel<C> columnModel) {
		this.rowModel = rowModel;
		this.columnModel = columnModel;
	}

	public abstract void renderCellContent(final IHTMLJsBuilder html, final JTreeModelNode<R> rowElement, final JTreeModelNode<C> colElement);

	public abstract void renderColumnHeader(final IHTMLJsBuilder out, final JTreeModelNode<C> columnItem);
	
	public abstract void renderRowHeader(final IHTMLJsBuilder out, final JTreeModelNode<R> rowItem);
	
	/**
	 * Row header overload that also takes a count of empty rows; both parameters marked NotNull
	 * must be given.
	 */
	public abstract void renderRowHeader(@NotNull final IHTMLJsBuilder out, @NotNull final JTreeModelNode<R> item, final int emptyRowCount);
	
	public JTreeModel<C> getColumnModel() {
		return columnModel;
	}

	public JTreeModel<R> getRowModel() {
		return rowModel;
	}

	public void addListener(IListener<R,C> listener) {
		listeners.add(listener);
	}
	
	public void removeListener(IListener<R,C> listener) {
		listeners.remove(listener);
	}
	
	public void fireCellClicked(JTreeModelNode<R> row, JTreeModelNode<C> col)  {
		for (IListener<R,C> iListener : listeners) {
			iListener.cellClicked(row, col);
		}
	}

	public void fireColHeaderClicked(JTreeModelNode<C> columnItem) {
		for (IListener<R,C> iListener : listeners) {
			iListener.headerColClicked(columnItem);
		}
	}
	
	public void fireRowHeaderClicked(JTreeModelNode<R> rowItem) {
		for (IListener<R,C> iListener : listeners) {
			iListener.headerRowClicked(rowItem);
		}
	}

	public void fireCellChanged(JTreeModelNode<R> row, JTreeModelNode<C> col) {
		for (IListener<R,C> iListener : listeners) {
			iListener.cellChanged(row, col);
		}
	}

	/**
	 * The second type parameter is named T here and is bound to the column type C wherever the
	 * model uses IListener<R,C>.
	 */
	public interface IListener<R,T> {
		void cellClicked(JTreeModelNode<R> row, JTreeModelNode<T> col);
		void headerRowClicked(JTreeModelNode<R> rowItem);
		void headerColClicked(JTreeModelNode<T> columnItem);
		void cellChanged(JTreeModelNode<R> row, JTreeModelNode<T> col);
	}

	public boolean isEmpty() {
		return empty;
	}
	
	public void setEmpty(boolean isEmpty){
		this.empty = isEmpty;
	}
}
