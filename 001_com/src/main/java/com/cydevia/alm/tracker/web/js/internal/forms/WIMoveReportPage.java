/*
 * Reports the result of moving work items into or out of a module or document. It builds on the
 * report page base: addContent runs once, on first render. It works out how many selected items
 * were actually moved from the report's skipped count, then adds one message row per outcome that
 * happened. After the rows come the continue button and, when a URL is given, a button to the
 * module designer or document editor. The out flag picks between the two message sets, and
 * newModule picks the document or module wording used throughout.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSModuleMoveReport;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Set;

public class WIMoveReportPage extends WIReportPage {

  /**
   * True routes to addOutInfoRows and false to addInInfoRows; both use the same counts.
   */
  private boolean out;
  private boolean bulk;
  private JSModuleMoveReport report;
  /**
   * When null, no designer or editor button is added.
   */
  private String openUrl;
  private boolean newModule;

  public WIMoveReportPage(WorkItemPreview preview, boolean out, boolean bulk, Set<String> uris, JSModuleMoveReport report,
      String openUrl, boolean newModule) {
    super(preview, uris);
    this.out = out;
    this.bulk = bulk;
    this.report = report;
    this.openUrl = openUrl;
    this.newModule = newModule;
  }

  @Override
  protected void addContent() {
    int selectedCount = uris.size();
    // Skipped items never count as moved: with 10 selected and skippedCount 3, movedFromSelected
    // is 7.
    int movedFromSelected = selectedCount - report.skippedCount;

    if (out) {
      addOutInfoRows(bulk, report, selectedCount, movedFromSelected);
    } else {
      addInInfoRows(bulk, report, selectedCount, movedFromSelected);
    }
    addContinueButton(uris, bulk);
    addOpenModuleDesignerButton();
  }

  private void addInInfoRows(boolean bulk, JSModuleMoveReport report, int selectedCount, int movedFromSelected) {
    String msg;
    String buttonKey = null;
    String object = getTargetObjectName();
    if (!bulk) {
      msg = Localization.getString("form.workitem.message.selectedWorkItemMovedToSelectedTarget", object);
    } else {
      // Equal counts mean nothing was skipped. Otherwise the partial message takes both numbers,
      // such as 10 selected and 7 moved, and only in this case the first row gets a button for the
      // moved items.
      if (selectedCount == movedFromSelected) {
        msg = Localization.getString("form.workitem.message.allWorkItemsMovedToSelectedTarget", selectedCount + "", object);
      } else {
        msg =
            Localization.getString("form.workitem.message.partOfSelectedWorkItemsMovedToSelectedTarget",
                selectedCount + "", movedFromSelected + "", object);
        buttonKey = "form.workitem.button.openItemsInNewWindow";
      }
    }

    addInfoRow(msg, buttonKey, object, report.movedUrl);
    // The base class drops any count row whose count is zero or less, so only outcomes that
    // happened appear.
    addInfoRow(report.skippedCount, "form.workitem.message.workItemsSkippedAndNotMoved",
        "form.workitem.button.openSkippedWorkItemsInNewWindow", object, report.skippedUrl);
    addInfoRow(report.skippedChildCount, "form.workitem.message.notSelectedChildWorkItemsSkipped",
        "form.workitem.button.openSkippedChildWorkItemsInNewWindow", object, report.skippedChildUrl);
    addInfoRow(report.additionalCount, "form.workitem.message.additionalChildWorkItemsMoved",
        "form.workitem.button.openItemsInNewWindow", object, report.additionalUrl);
    // The total adds items moved from the selection to extra child items moved with them, for
    // example 7 + 4 gives 11. It is shown only when extra children were moved.
    if (report.additionalCount > 0) {
      addInfoRow(movedFromSelected + report.additionalCount, "form.workitem.message.totalWorkItemsWereMoved",
          "form.workitem.button.openItemsInNewWindow", object, report.allMovedTableUrl);
    }
  }

  /**
   * Same shape as the incoming variant, but with outgoing wording, no row for skipped child items
   * and a different label on the total row's button.
   */
  private void addOutInfoRows(boolean bulk, JSModuleMoveReport report, int selectedCount, int movedFromSelected) {
    String msg;
    String buttonKey = null;
    String object = getTargetObjectName();
    if (!bulk) {
      msg = Localization.getString("form.workitem.message.selectedWorkItemMoved", object);
    } else {
      if (selectedCount == movedFromSelected) {
        msg = Localization.getString("form.workitem.message.allSelectedWorkItemsMoved", selectedCount + "", object);
      } else {
        msg =
            Localization.getString("form.workitem.message.partOfSelectedWorkItemsMoved", selectedCount + "", movedFromSelected + "",
                object);
        buttonKey = "form.workitem.button.openItemsInNewWindow";
      }
    }
    addInfoRow(msg, buttonKey, object, report.movedUrl);
    addInfoRow(report.skippedCount, "form.workitem.message.workItemsSkipped", "form.workitem.button.openItemsInNewWindow", object,
        report.skippedUrl);
    addInfoRow(report.additionalCount, "form.workitem.message.additionalChildWorkItemsMoved",
        "form.workitem.button.openItemsInNewWindow", object, report.additionalUrl);
    if (report.additionalCount > 0) {
      addInfoRow(movedFromSelected + report.additionalCount, "form.workitem.message.totalWorkItemsWereMoved",
          "form.workitem.button.openAllItemsInNewWindow", object, report.allMovedTableUrl);
    }
  }

  private String getTargetObjectName() {
    // The object term fills every message and button label: the document term when newModule is
    // set, otherwise the module term.
    String object = newModule ? Localization.getString("definition.document") : Localization.getString("definition.module");
    return object;
  }

  private void addOpenModuleDesignerButton() {
    // The click navigates through the navigation controller, while the report rows open their
    // links in a new window.
    if (openUrl != null) {
      IJSEventHandler handler = new IJSEventHandler() {
        public void handleEvent(Event event, Node target) {
          NavigationControler.getInstance().navigate(openUrl);
        }
      };
      String label = this.newModule ? Localization.getString("form.workitem.button.openDocumentEditor") : Localization.getString("form.workitem.button.openModuleDesigner");
      composite.addChild(new JButton(label, null, null, handler, false, null), null);
    }
  }
}
