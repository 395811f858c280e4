/*
 * Builds a "show advanced" checkbox with its label and appends both to the given container. The
 * checkbox starts from the detailsVisible value passed in, and each change is passed as a Boolean
 * to the callback. The panel keeps no state of its own beyond these constructor inputs.
 */
package com.cydevia.alm.ui.client.importer;

import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.editors.JSBooleanEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

class AdvancedPanel {
	@NotNull private HTMLComposite container;
	private boolean detailsVisible;
	@NotNull private ICallback<Boolean> checkboxCallback;

	public AdvancedPanel(@NotNull final HTMLComposite container, final boolean detailsVisible, @NotNull final ICallback<Boolean> checkboxCallback) {
		this.container = container;
		this.detailsVisible = detailsVisible;
		this.checkboxCallback = checkboxCallback;
	}

	public void create() {
		HTMLComposite detailsButtonComposite = new HTMLComposite();
		detailsButtonComposite.setLayout(new RowLayout(false, "0", null, "padding-top: 5px;"));
		JSBooleanEditor showAdvancedEditor = new JSBooleanEditor();
		final JSEditorModel<Boolean> showAdvancedModel = showAdvancedEditor.createModel(detailsVisible, null, null, false, false, false, false);
		// The listener reads the model at the time of the change, so the callback receives the new
		// checked state, for example true right after the box is ticked.
		showAdvancedModel.addListener(new JSEditorModel.DefaultListener() {
			@Override
			public void dataChanged() {
				checkboxCallback.callback(showAdvancedModel.getData());
			}
		});
		showAdvancedEditor.setEditOnDemand(false);
		detailsButtonComposite.addChild(showAdvancedEditor, null);
		detailsButtonComposite.addChild(new HTMLTextWidget(Localization.getString("dialog.exportWI.options.showAdvanced")), new RowLayout.Data(
				WorkItemRuleWidget.css().AdvancedText()));
		container.addChild(detailsButtonComposite, null);
	}
}
