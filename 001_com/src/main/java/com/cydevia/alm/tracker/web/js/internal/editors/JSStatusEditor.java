/*
 * Selects a workflow action for a work item but can hold back a selection change: when the
 * attached preview form's attachment check returns false, it re-applies the combo selection
 * through updateComboSelection instead of handing the change to the superclass. Without a form,
 * every change goes straight to the superclass.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.reina.web.js.widgets.editors.JSSelector;

public class JSStatusEditor extends JSSelector<JSWorkflowAction> {

	private WorkItemPreview form;
	private boolean ignoreAddedOrUpdatedAttachments;

	public void setForm(final WorkItemPreview form) {
		this.form = form;
	}

	@Override
	protected void selectionChanged2() {
		if (ignoreSelectionChanged) {
			return;
		}
		boolean resaveRequired = false;
		if (!ignoreAddedOrUpdatedAttachments && (form != null) && (!form.checkAddedOrUpdatedAttachments())) {
			resaveRequired = true;
		}
		if (resaveRequired) {
			// The flag stays raised while updateComboSelection runs, so a selection change it
			// triggers re-enters this method and goes straight to super instead of checking
			// attachments again.
			ignoreAddedOrUpdatedAttachments = true;
			try {
				updateComboSelection();
			} finally {
				ignoreAddedOrUpdatedAttachments = false;
			}
		} else {
			super.selectionChanged2();
		}
	}
}
