/*
 * Moves a table's selection one row forward or back.
 */
package com.cydevia.reina.web.js.widgets.treetable;

public interface ITableIterator {

    void selectNext();

    void selectPrevious();

}
