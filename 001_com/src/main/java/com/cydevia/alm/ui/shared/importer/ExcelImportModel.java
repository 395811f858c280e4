/*
 * Holds the ordered list of work-item rule models for an Excel import. Each new rule is cloned
 * from a template built from the allowed types, field oracles, column info and condition oracle.
 * connect binds a view and shows the rules. addRule and removeRule first copy the view's current
 * edits into every rule, then change the list and push it back to the view. persist requests one
 * rule persistor per rule, in list order.
 */
package com.cydevia.alm.ui.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExcelImportModel implements IsSerializable
{

    public interface Loader
    {

    	Map<String, ExcelImportColumnInfo> getColumnsInfo();

    	ExcelImportConditionOracle getConditionOracle();
    }

    public interface Persistor
    {

        ExcelImportWorkItemRuleModel.Persistor addNewRule();
    }

	public ExcelImportModel()
    {
        // needed for GWT
    }

    public ExcelImportModel(ArrayList<String> allowedTypes, Map<JSTypeOption, ExcelImportFieldOracle> oracles,
            LinkedHashMap<String, ExcelImportColumnInfo> columnsInfo, ExcelImportConditionOracle conditionOracle, int previewMaxCount)
    {
        this.fieldOracles = oracles;
		this.previewMaxCount = previewMaxCount;
		this.allowedTypes = allowedTypes;
		// The template itself is never added to the list; only its clones are.
		workItemRuleTemplate = new ExcelImportWorkItemRuleModel(allowedTypes, oracles, columnsInfo, conditionOracle);
		// A freshly built model therefore starts with exactly one rule.
		addNewWorkItemRule();
    }

    public ExcelImportWorkItemRuleModel addNewWorkItemRule()
    {
    	ExcelImportWorkItemRuleModel ruleModel = workItemRuleTemplate.myClone();
    	workItemRules.add(ruleModel);
    	return ruleModel;
    }

	public void load(Loader loader)
	{
		// Rebuilds the template from the loader's columns and conditions and empties the rule
		// list. addNewWorkItemRule must add a rule before addRule, which reads the last element.
		this.workItemRuleTemplate = new ExcelImportWorkItemRuleModel(allowedTypes, fieldOracles, loader.getColumnsInfo(), loader.getConditionOracle());
		this.workItemRules = new ArrayList<ExcelImportWorkItemRuleModel>();
	}

	public void persist(Persistor persistor)
	{

		for (ExcelImportWorkItemRuleModel ruleModel : workItemRules)
		{
			ExcelImportWorkItemRuleModel.Persistor rulePersistor = persistor.addNewRule();
			ruleModel.persist(rulePersistor);
		}
	}

	public boolean importsHierarchy()
	{
		for (ExcelImportWorkItemRuleModel m : workItemRules)
		{
			// False on an empty list; true as soon as any rule's hierarchy type is not
			// NOT_IMPORTED.
			if (!m.getHierarchyType().equals(ExcelImportWorkItemRuleModel.HierarchyType.NOT_IMPORTED))
			{
				return true;
			}
		}
		return false;
	}

	public void connect(ExcelImportView view)
	{
		this.view = view;
		view.connect(this);
		// Passes false so that the first rule cannot be removed on initial display.
		view.setWorkItemRules(workItemRules, false);
	}

	public void readStateFromView()
	{
		for (ExcelImportWorkItemRuleModel ruleModel : workItemRules)
		{
			ruleModel.readStateFromView();
		}
	}

	public void addRule()
	{
		// Reading view state first lets the clone copy the user's latest edits, not stale values.
		readStateFromView();
		// Needs at least one rule, since get(-1) throws on an empty list.
		ExcelImportWorkItemRuleModel last = workItemRules.get(workItemRules.size() - 1);
		ExcelImportWorkItemRuleModel myClone = last.myClone();
		workItemRules.add(myClone);
		// view is transient, so after deserialization connect must run before addRule or
		// removeRule.
		view.setWorkItemRules(workItemRules, true);
	}

	public void removeRule(ExcelImportWorkItemRuleModel ruleModel) {
		readStateFromView();
		workItemRules.remove(ruleModel);
		view.setWorkItemRules(workItemRules, false);
	}

	public void validate(List<String> errors) {
		for(ExcelImportWorkItemRuleModel rule : workItemRules) {
			rule.validate(errors);
		}
	}

    public void setPreviewMaxCount(int previewMaxCount)
    {
    	this.previewMaxCount = previewMaxCount;
    }

    public int getPreviewMaxCount() {
    	return previewMaxCount;
    }

    private ExcelImportWorkItemRuleModel workItemRuleTemplate;
    private List<ExcelImportWorkItemRuleModel> workItemRules = new ArrayList<ExcelImportWorkItemRuleModel>();
    /**
     * Not serialized; it is set only by connect.
     */
    private transient ExcelImportView view;
	private int previewMaxCount;
	private Map<JSTypeOption, ExcelImportFieldOracle> fieldOracles;
	private ArrayList<String> allowedTypes;

	public List<String> getIgnoredColumsInConfiguration() {
		// LinkedHashSet drops duplicates and keeps first-seen order, e.g. rules [X, Y] and [Y, Z]
		// give [X, Y, Z]; null lists are skipped.
		Set<String> result = new LinkedHashSet<String>();
		for (ExcelImportWorkItemRuleModel rule : workItemRules) {
			ArrayList<String> ignoredColumsInConfiguration = rule.getIgnoredColumsInConfiguration();
			if (ignoredColumsInConfiguration != null) {
				result.addAll(ignoredColumsInConfiguration);
			}
		}
		return new ArrayList<>(result);
	}

	public List<String> getIgnoredColumsInConditions() {
		Set<String> result = new LinkedHashSet<String>();
		for (ExcelImportWorkItemRuleModel rule : workItemRules) {
			ArrayList<String> ignoredColumsInConditions = rule.getIgnoredColumsInConditions();
			if (ignoredColumsInConditions != null) {
				result.addAll(ignoredColumsInConditions);
			}
		}
		return new ArrayList<>(result);
	}
}
