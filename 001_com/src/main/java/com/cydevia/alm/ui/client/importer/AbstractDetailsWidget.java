/*
 * Base class for detail panels that edit one work item rule in an import dialog. The constructor
 * only stores the rule, the import data, the callback and the container, and makes an empty
 * composite. create lays that composite out, applies the initial visibility and attaches it to the
 * container; show later toggles it. Nested helpers build a section title and a pair of editors for
 * the fields at start and end. Values move between the rule and those editors through
 * fillTemplateValues and updateModel.
 */
package com.cydevia.alm.ui.client.importer;

import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.JSWorkItemRule;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractDetailsWidget {
	@NotNull protected HTMLComposite detailsComposite;
	@NotNull protected Runnable refreshRulesCallback;

	@NotNull protected JSWorkItemRule jsWorkItemRule;
	@NotNull protected JSWordImportData importData;
	@NotNull protected HTMLComposite container;
	protected boolean detailsVisible;

	public AbstractDetailsWidget(@NotNull final JSWorkItemRule jsWorkItemRule, @NotNull final JSWordImportData importData, final boolean detailsVisible,
			@NotNull final Runnable refreshRulesCallback, @NotNull final HTMLComposite container) {
		this.jsWorkItemRule = jsWorkItemRule;
		this.importData = importData;
		this.detailsVisible = detailsVisible;
		this.refreshRulesCallback = refreshRulesCallback;
		this.container = container;

		detailsComposite = new HTMLComposite();
	}

	/**
	 * Subclasses may override this. The value is passed as the style of the row layout built in
	 * create.
	 */
	@Nullable
	protected String getDetailsCompositeStyle() {
		return "padding-left: 10px";
	}

	/**
	 * Must run before show can have a visible effect, because this is the only place the composite
	 * is attached to the container.
	 */
	protected void create() {
		detailsComposite.setLayout(new RowLayout(true, "5", null, getDetailsCompositeStyle()));
		detailsComposite.setVisible(detailsVisible);
		container.addChild(detailsComposite, null);
	}

	public void show(final boolean show) {
		detailsComposite.setVisible(show);
		// The DOM element may be null, so scrolling is tried only when it exists.
		if (show && detailsComposite.getJDOM() != null) {
			detailsComposite.getJDOM().scrollIntoView();
		}
	}

	@NotNull
	protected JSWorkItemRule getModel() {
		return jsWorkItemRule;
	}

	protected void createAdditionalOptionsLabel() {
		detailsComposite.addChild(new SectionTitleWidget(Localization.getString("dialog.import.additionalOptions")).create(), null);
	}

	protected static class SectionTitleWidget {

		@NotNull
		private String title;

		public SectionTitleWidget(@NotNull final String title) {
			this.title = title;
		}

		@NotNull
		public IHTMLWidget create() {
			HTMLComposite composite = new HTMLComposite();
			composite.setLayout(new RowLayout(false, "0", null, null));
			composite.addChild(new HTMLTextWidget(title), new RowLayout.Data(WorkItemRuleWidget.css().TextEmphasis()));
			return composite;
		}
	}

	/**
	 * Lays out two label-and-editor rows in a two-column grid, one for the rule's fields at start
	 * and one for its fields at end.
	 */
	protected static class FieldsAtStartAndEndEditorWidget {

		@NotNull
		private HTMLComposite composite;
		@NotNull
		private JSWorkItemRule jsWorkItemRule;
		private JSTextEditor fieldsAtStartEditor;
		private JSTextEditor fieldsAtEndEditor;

		public FieldsAtStartAndEndEditorWidget(final JSWorkItemRule jsWorkItemRule, final HTMLComposite composite) {
			this.jsWorkItemRule = jsWorkItemRule;
			this.composite = composite;
		}

		/**
		 * Copies the editor contents back into the rule. create must have run first, because both
		 * editors are only built there.
		 */
		public void updateModel() {
			getModel().setLayoutFieldsAtEnd(fieldsAtEndEditor.getModel().getData());
			getModel().setLayoutFieldsAtStart(fieldsAtStartEditor.getModel().getData());
		}


		/**
		 * Returns null by default. Subclasses can override it to style the grid built in create.
		 */
		@Nullable
		protected String getContainerStyle() {
			return null;
		}

		public void create() {
			// Fields at start and end
			HTMLComposite fieldsComposite = new HTMLComposite();
			fieldsComposite.setLayout(new GridLayout(2, "5", null, getContainerStyle(), false));
			composite.addChild(fieldsComposite, null);

			fieldsComposite.addChild(new HTMLTextWidget(Localization.getString("dialog.import.fieldsAtStart")), null);
			fieldsAtStartEditor = new JSTextEditor();
			fieldsAtStartEditor.createModel(getModel().getLayoutFieldsAtStart(), null, null, false, false, false, false);
			fieldsAtStartEditor.setEditOnDemand(false);
			fieldsAtStartEditor.setMultiEditStyle();
			fieldsComposite.addChild(fieldsAtStartEditor, null);

			fieldsComposite.addChild(new HTMLTextWidget(Localization.getString("dialog.import.fieldsAtEnd")), null);
			fieldsAtEndEditor = new JSTextEditor();
			fieldsAtEndEditor.createModel(getModel().getLayoutFieldsAtEnd(), null, null, false, false, false, false);
			fieldsAtEndEditor.setEditOnDemand(false);
			fieldsAtEndEditor.setMultiEditStyle();
			fieldsComposite.addChild(fieldsAtEndEditor, null);
		}

		@NotNull
		private JSWorkItemRule getModel() {
			return jsWorkItemRule;
		}

		/**
		 * Pushes the rule's values into the editors, skipping any that are null so that editor
		 * keeps its current text. create must also have run first.
		 */
		public void fillTemplateValues() {
			if (getModel().getLayoutFieldsAtStart() != null) {
				fieldsAtStartEditor.getModel().setData(getModel().getLayoutFieldsAtStart());
			}
			if (getModel().getLayoutFieldsAtEnd() != null) {
				fieldsAtEndEditor.getModel().setData(getModel().getLayoutFieldsAtEnd());
			}
		}
	}
}
