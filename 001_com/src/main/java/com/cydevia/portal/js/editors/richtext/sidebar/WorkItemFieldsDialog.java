/*
 * Dialog of a fixed 400 by 540 size hosting a WorkItemFieldsDialogPage built for the given editor;
 * the title comes from a static method because it must be computed inside the super call.
 */
package com.cydevia.portal.js.editors.richtext.sidebar;

import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class WorkItemFieldsDialog extends Dialog<WorkItemFieldsDialogPage> {

   public WorkItemFieldsDialog(WorkItemRTFieldsEditor workItemRTFieldsEditor) {
      super(new WorkItemFieldsDialogPage(workItemRTFieldsEditor), getTitle(), true);
      setWidth(400);
      setHeight(540);
   }

   private static String getTitle() {
      return Localization.getString("dialog.selectfields.selectFields");
   }
}
