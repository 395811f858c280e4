/*
 * Callbacks for the query panel's print, export, customize-table, cancel and clean actions.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

public interface IActionExecuter {

    void executePrintAction();

    void executeExportAction();

    void executeCustomizeTableAction();

    void executeCancelAction();

    void executeCleanAction();
}
