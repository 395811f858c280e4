/*
 * Holds a grid of cells as a list of row lists. A slot stays null until getCell first asks for it,
 * and createCell then builds the cell. When rows are inserted or removed, each non-null cell in a
 * shifted row is passed to updateCell with its new row index. numRows and numColumns mirror the
 * list sizes, and the resize and row methods keep them in step.
 */
package com.cydevia.alm.shared.widget.composite;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public abstract class SharedGridDelegate<T extends SharedGridCell> {
	private final ArrayList<ArrayList<T>> cells = new ArrayList<ArrayList<T>>();
	private int numRows;
	private int numColumns;

	/**
	 * Columns go first so that rows added afterwards are built with the new column count; for
	 * example, resize(3, 2) on an empty grid sets two columns, then adds three rows of two null
	 * slots each.
	 */
	public void resize(int rows, int columns) {
		resizeColumns(columns);
		resizeRows(rows);
	}

	private void resizeRows(int rows) {
		if (numRows == rows) {
			return;
		} else if (rows < 0) {
			throw new IndexOutOfBoundsException(
					"Cannot set negative number of rows to " + rows);
		} else if (numRows < rows) {
			while (numRows < rows) {
				insertRow(numRows);
			}
		} else {
			while (numRows > rows) {
				// removeRowImpl itself decrements numRows, which ends the loop; always removing
				// the last row means no other cell changes position.
				removeRowImpl(numRows - 1);
			}
		}
		numRows = rows;
	}

	private void resizeColumns(int columns) {
		if (numColumns == columns) {
			return;
		} else if (columns < 0) {
			throw new IndexOutOfBoundsException(
					"Cannot set negative number of columns to " + columns);
		}

		if (numColumns > columns) {
			for (int i = 0; i < cells.size(); i++) {
				for (int j = numColumns - 1; j >= columns; j--) {
					// Columns are removed from the right end downward, so each index j is still
					// valid when it is removed.
					removeElementIml(i, j);
				}
			}
		} else {
			for (int i = 0; i < cells.size(); i++) {
				for (int j = numColumns; j < columns; j++) {
					cells.get(i).add(null);
				}
			}
		}

		numColumns = columns;
	}

	protected T removeElementIml(int i, int j) {
		return cells.get(i).remove(j);
	}

	protected ArrayList<T> removeRowImpl(int row) {
		// Rows below the removed one move up by one, so their cells are told row i - 1 before the
		// list removal happens.
		for (int i = row + 1; i < numRows; i++) {
			ArrayList<T> arrayList = cells.get(i);
			for (int j = 0; j < arrayList.size(); j++) {
				T cell = arrayList.get(j);
				if (cell != null) {
					updateCell(cell, i - 1, j);
				}
			}
		}
		numRows--;
		return cells.remove(row);
	}

	public void removeRow(int row) {
		removeRowImpl(row);
	}

	public void insertRow(int beforeRow) {
		for (int i = beforeRow; i < numRows; i++) {
			ArrayList<T> arrayList = cells.get(i);
			for (int j = 0; j < arrayList.size(); j++) {
				T cell = arrayList.get(j);
				if (cell != null) {
					updateCell(cell, i + 1, j);
				}
			}
		}

		ArrayList<T> newRow = new ArrayList<T>();
		for (int j = 0; j < numColumns; j++) {
			newRow.add(null);
		}

		cells.add(beforeRow, newRow);
		numRows++;
	}

	/**
	 * Возвращает ячейку таблицы, создавая ее при первом обращении
	 */
	@NotNull
	public T getCell(int row, int column) {
		// An index outside the grid makes ArrayList.get throw IndexOutOfBoundsException; a null
		// slot is filled once and the stored cell is reused afterwards.
		T result = cells.get(row).get(column);
		if (result == null) {
			cells.get(row).set(column, result = createCell(row, column));
		}
		return result;
	}

	/**
	 * Создает новую ячейку
	 * @param row Номер строки
	 * @param column Номер столбца
	 * @return Возвращает новую ячейку
	 */
	@NotNull
	protected abstract T createCell(int row, int column);

	/**
	 * Обновляет содержимое ячейки
	 * @param cell Ячейка
	 * @param row Номер строки
	 * @param column Номер столбца
	 */
	protected abstract void updateCell(@NotNull T cell, int row, int column);

}
