/*
 * Lays out a vertical list of condition rows bound to one shared model list of conditions, always
 * ending with a blank adding row. Each ConditionWidget reads the available conditions and styles
 * from here and edits the model directly. addCondition and removeCondition adjust the model and
 * the row list, then rebuild the whole layout, so only the last row acts as the adding row.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.portal.shared.importer.JSCondition;
import com.cydevia.portal.shared.importer.JSStyle;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.shared.layouts.RowLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConditionsWidget extends HTMLJsContainerWidget  {

	private HTMLSimpleContainer container;
	private HTMLComposite composite;
	private HTMLComposite addedConditionsComposite;

	public static final CSS css() {
		if (CSS_BUNDLE == null) {
			CSS_BUNDLE = GWT.create(CssBundle.class);
			CSS_BUNDLE.css().ensureInjected();
		}
		return CSS_BUNDLE.css();
	}
	
	/**
	 * Rows in display order; the last one is the adding row.
	 */
	private List<ConditionWidget> conditionWidgets = new LinkedList<ConditionWidget>();
	
	private List<JSStyle> styles;
	private List<JSCondition> conditions;
	/**
	 * Owned by the caller and edited in place by this widget and its rows; no copy is made.
	 */
	private List<JSCondition> model;
	
	public ConditionsWidget(List<JSCondition> conditions, List<JSStyle> styles, List<JSCondition> model) {
		super();
		this.conditions = conditions;
		this.styles = styles;
		this.model = model;
		create();
	}

	public List<JSCondition> getModel() {
		return model;
	}

	public List<JSCondition> getConditions() {
		return conditions;
	}

	public List<JSStyle> getStyles() {
		return styles;
	}
	
	private void create() {
		container = new HTMLSimpleContainer();
		registerChild(container);

		composite = new HTMLComposite();
		composite.setLayout(new RowLayout(true, "0", null, null));

		addedConditionsComposite = new HTMLComposite();
		addedConditionsComposite.setLayout(new RowLayout(true, "5", null, null));
		composite.addChild(addedConditionsComposite, null);
		HTMLComposite lastConditionComposite = new HTMLComposite();
		lastConditionComposite.setLayout(new RowLayout("0", null, null, true));
		composite.addChild(lastConditionComposite, new RowLayout.Data(css().AddingRow()));

		// Iterates a snapshot, so rows that change the model while being built cannot disturb the
		// loop.
		if (!model.isEmpty()) {
			List<JSCondition> tmp = new ArrayList<JSCondition>(model);
			for (JSCondition condition : tmp) {
				final ConditionWidget conditionWidget = new ConditionWidget(this, false, condition);
				addedConditionsComposite.addChild(conditionWidget, null);
				conditionWidgets.add(conditionWidget);
			}
		}

		// A trailing blank adding row is always appended, even when the model is empty.
		addCondition(new ConditionWidget(this, true, null));

		container.setContent(composite);
	}
	
	/**
	 * Called with the trailing adding row once its condition is chosen. That row was already put
	 * into the model by its own selection, so contains() prevents a duplicate. The argument value
	 * is kept, so the argument typed before pressing plus is saved with the condition.
	 */
	public void addCondition(ConditionWidget conditionWidget){
		final JSCondition condition = conditionWidget.getCondition();
		if (condition != null) {
			if (!model.contains(condition))
				model.add(condition);
		}
		conditionWidgets.add(conditionWidget);
		// All rows are detached and re-added in list order, so the row flags are recomputed from
		// scratch each time.
		addedConditionsComposite.removeAllChildren();
		refreshConditionWidgets();
		refresh();
	}		

	public void removeCondition(ConditionWidget conditionWidget) {
		final JSCondition condition = conditionWidget.getCondition();
		if (condition != null) {
			// The argument value is cleared on the removed condition before it leaves the model.
			condition.setArgumentValue(null);
			model.remove(condition);
		}
		conditionWidgets.remove(conditionWidget);
		addedConditionsComposite.removeAllChildren();
		refreshConditionWidgets();
		refresh();
	}
	
	/**
	 * Only the last index becomes an adding row; with three rows, indices 0 and 1 show minus and
	 * index 2 shows plus.
	 */
	private void refreshConditionWidgets(){
		for(int i = 0, length = conditionWidgets.size(); i < length; i++){
			ConditionWidget cw = conditionWidgets.get(i);
			cw.setAddingRow(i+1 == length);
			addedConditionsComposite.addChild(cw, null);
			cw.refresh();
		}
	}

	private void refresh() {
		container.setContent(composite);
	}
	
	@Override
	public void render(IHTMLJsBuilder builder) {
		container.render(builder);
	}

	private static CssBundle CSS_BUNDLE;

	protected static interface CssBundle extends ClientBundle {
		@Source("ConditionsWidget.css")
		CSS css();
	}

	public interface CSS extends CssResource {
		String AddingRow();
	}

	/**
	 * Applies only to rows that exist now.
	 */
	public void setDisabled(boolean disable) {
		for (ConditionWidget conditionWiget : conditionWidgets) {
			conditionWiget.setDisabled(disable);
		}
		
	}
}
