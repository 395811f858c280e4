/*
 * Builds the editor for one import rule and branches once on the rule's kind. A paragraph rule
 * (one that JSWorkItemRule.is accepts) gets a scope selector, a condition editor, an advanced
 * toggle and a details widget. Any other rule is treated as a table rule and gets a single
 * MarkTablesWidget. Each sub-widget is built into one shared row-layout container, then filled
 * from the rule by fillTemplateValues. updateModel writes control values back into the rule, and
 * removal and refresh requests go up to the parent WordImportPage.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Timer;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.importer.ImportRule;
import com.cydevia.portal.shared.importer.JSCondition;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.JSWorkItemRule;
import com.cydevia.portal.shared.importer.JSWorkItemsTableRule;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.shared.layouts.RowLayout;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WorkItemRuleWidget extends HTMLJsContainerWidget {
	@SuppressWarnings("JavaDoc") protected interface CssBundle extends ClientBundle {
		@ClientBundle.Source("WorkItemRuleWidget.css") CSS css();
	}

	@SuppressWarnings("JavaDoc") public interface CSS extends CssResource {
		String Container();

		String WidthFilling();

		String Buttons();

		String Text();

		String TextEmphasis();

		String Button();

		String FieldRule();

		String AdvancedText();

		String ImportRowsLabel();

		String WorkItemRowRuleRemoveButton();

		String MapColumnsLabel();

		String ColumnLabel();

		String ValueType();

		String EmptySpan();
	}

	/**
	 * Lazily created bundle shared by every instance; it stays null until the first css() call.
	 */
	private static CssBundle CSS;

	public static final CSS css() {
		if (CSS == null) {
			CSS = GWT.create(CssBundle.class);
			// Injects the stylesheet before any class name is used so the styles apply; the null
			// check means it runs only once per page.
			CSS.css().ensureInjected();
		}
		return CSS.css();
	}

	private JSWordImportData importData;
	private WordImportPage parentPage;
	/**
	 * Starts false and is handed to both AdvancedPanel and DetailsWidget, so the toggle and the
	 * details section start in the same state.
	 */
	private boolean detailsVisible;

	private ScopeSelectorWidget topPanel;
	private HTMLComposite container;

	private ImportRule workItemRule;

	private MarkTablesWidget markTablesWidget;
	/**
	 * Set only for paragraph rules; table rules leave it null.
	 */
	private WorkItemConditionRuleEditorWidget workItemRuleWidget;
	private DetailsWidget detailsWidget;

	public WorkItemRuleWidget(JSWordImportData importData, WordImportPage parentPage, ImportRule workItemRule) {
		this.importData = importData;
		this.parentPage = parentPage;
		this.workItemRule = workItemRule;
		// Everything is built inside the constructor, so sub-widgets exist before updateModel,
		// render or triggerCollapse can be called.
		create();
	}

	public JSWordImportData getImportData() {
		return importData;
	}

	public ImportRule getModel() {
		return workItemRule;
	}

	private void createTopPanel(@NotNull Runnable callback) {
		topPanel = new ScopeSelectorWidget(workItemRule, importData, callback);
		topPanel.create();
		container.addChild(topPanel.getWidget(), null);
	}

	/**
	 * Updates workItemRule values with whatever was set in all the controls
	 */
	public void updateModel() {
		// The same kind test used in create picks which fields are non-null: topPanel and
		// detailsWidget exist only for paragraph rules, and markTablesWidget only for table rules.
		if (isParagraphRule()) {
			topPanel.updateModel();
			detailsWidget.updateModel();
		} else {
			markTablesWidget.updateModel();
		}
	}

	private void create() {
		container = new HTMLComposite();
		container.setLayout(new RowLayout(true, "5", css().Container(), null));
		// Registers the container as this widget's child; render then delegates all output to it.
		registerChild(container);

		// One remove action is shared by the top panel and the table widget; it asks the parent
		// page to drop this whole widget.
		final Runnable removeCallback = new Runnable() {
			@Override
			public void run() {
				parentPage.removeWorkItemRule(WorkItemRuleWidget.this);
			}
		};

		if (isParagraphRule()) {
			createTopPanel(removeCallback);

			createWorkItemRuleWidget();

			createAdvancedPanel();

			// Must come after createWorkItemRuleWidget, because it sets a callback on
			// workItemRuleWidget and would hit a null field otherwise.
			createDetailsWidget();
		} else {
			// Any rule that is not a paragraph rule is cast here, so another rule type would throw
			// ClassCastException.
			JSWorkItemsTableRule tableWorkItemRule = (JSWorkItemsTableRule) workItemRule;

			markTablesWidget = new MarkTablesWidget(tableWorkItemRule, importData, removeCallback, new Runnable() {
				@Override
				public void run() {
					parentPage.refreshRules();
				}
			}, container);
			markTablesWidget.create();
		}

		// Runs last so that every sub-widget for the chosen branch already exists when values are
		// pushed into it.
		fillTemplateValues();
	}

	private void createAdvancedPanel() {
		final ICallback<Boolean> callback = new ICallback<Boolean>() {
			@Override
			public void callback(Boolean arg) {
				doShowOrHideDetails(arg);
			}
		};

		// The panel is not kept; its only link back is the callback that shows or hides the
		// details widget.
		new AdvancedPanel(container, detailsVisible, callback).create();
	}

	private boolean isParagraphRule() {
		return JSWorkItemRule.is(getModel());
	}

	private void createWorkItemRuleWidget() {
		// Anonymous subclass supplies the condition list straight from the import data passed in.
		workItemRuleWidget = new WorkItemConditionRuleEditorWidget((JSWorkItemRule) getModel(),
				getImportData(), container) {

			@Override
			@NotNull
			protected List<JSCondition> getConditions(@NotNull JSWordImportData importData) {
				return importData.getConditions();
			}
		};

		workItemRuleWidget.create();
	}

	private void createDetailsWidget() {
		detailsWidget = new DetailsWidget(
				detailsVisible, (JSWorkItemRule) getModel(),
				importData, new Runnable() {
			@Override
			public void run() {
				parentPage.refreshRules();
			}
		}, container);
		detailsWidget.create();

		// Lets the details widget react whenever the work item type is changed in the condition
		// editor.
		workItemRuleWidget.setWorkItemTypeChangeCallback(new Runnable() {
			@Override
			public void run() {
				detailsWidget.workItemTypeChanged();
			}
		});
	}

	private void fillTemplateValues() {
		if (isParagraphRule()) {
			topPanel.fillTemplateValues();
			workItemRuleWidget.fillTemplateValues();
			detailsWidget.fillTemplateValues();
		} else {
			markTablesWidget.fillTemplateValues();
		}
	}

	protected void doShowOrHideDetails(boolean showOrHide) {
		detailsWidget.show(showOrHide);
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		container.render(builder);
	}

	public void scrollIntoView() {
		// Skipped until the container has a DOM element. The one-millisecond timer defers the
		// scroll until the current event finishes, so it runs after pending layout.
		if (container.getJDOM() != null) {
			final Timer t = new Timer() {
				@Override
				public void run() {
					JSUtil.scrollIntoViewNative(container.getJDOM(), true);
				}
			};
			t.schedule(1);
		}
	}

	public void triggerCollapse() {
		// Only table rules can collapse; for paragraph rules the call does nothing.
		if (!isParagraphRule()) {
			markTablesWidget.triggerCollapse();
		}
	}
}
