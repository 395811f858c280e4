/*
 * A fixed-size import dialog, 460 by 350, titled for document import, that hosts a
 * WordImportDialogPage and hands that page out.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class WordImportDialog extends Dialog<WordImportDialogPage> {

  public WordImportDialog() {
    super(new WordImportDialogPage(), Localization.getString("dialog.import.importDocument"), true);
    setWidth(460);
    setHeight(350);
  }

  public WordImportDialogPage getPage() {
    return page;
  }

}
