/*
 * Holds one import condition: a column name, a condition id and an optional argument, loaded from
 * a Loader and saved through a Persistor. Once connected, the view shows these values, reports
 * condition changes through conditionIdChanged and is read back by readStateFromView.
 */
package com.cydevia.alm.ui.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.List;

public class ExcelImportConditionModel implements IsSerializable {

	public static interface Loader {
		String getColumn();
		String getConditionId();
		String getArgument();
	}

	public static interface Persistor {
		void setColumn(String column);
		void setConditionId(String conditionId);
		void setArgument(String argument);
	}

	private ExcelImportConditionOracle oracle;
	private String column;
	private String conditionId;
	private String argument;
	private transient ExcelImportConditionView view;
	/**
	 * Column names from the last load that the oracle does not allow; replaced by a fresh list on
	 * every load.
	 */
	private List<String> ignoredColumsInConfiguration = new ArrayList<String>();

	//only for gwt serialization
	public ExcelImportConditionModel() {
	}

	public ExcelImportConditionModel(ExcelImportConditionOracle oracle) {
		this.oracle = oracle;
	}

	/**
	 * Neither the view nor the ignored-column list is copied; the copy starts with an empty list.
	 */
	public ExcelImportConditionModel myClone() {
		ExcelImportConditionModel result = new ExcelImportConditionModel(oracle);

		result.column = column;
		result.conditionId = conditionId;
		result.argument = argument;

		return result;
	}

	public void load(Loader loader) {
		column = loader.getColumn();
		conditionId = loader.getConditionId();
		argument = loader.getArgument();
		ignoredColumsInConfiguration = new ArrayList<>();

		if (!oracle.getAllowedColumns().contains(column)) {
			ignoredColumsInConfiguration.add(column);
		}
	}

	public void persist(Persistor persistor) {
		persistor.setColumn(column);
		persistor.setConditionId(conditionId);
		persistor.setArgument(argument);
	}

	public void connect(ExcelImportConditionView view) {
		this.view = view;
		view.connect(this);
		view.setColumnAndAllowed(column, oracle.getAllowedColumns());
		view.setConditionIdAndAllowed(conditionId, oracle.getAllowedConditions());
		view.setArgument(argument);
		handleArgumentVisibility();
	}

	/**
	 * The id is stored even when unchanged; argument visibility is refreshed only on a real
	 * change.
	 */
	public void conditionIdChanged(String conditionId) {
		boolean change = !JSSharedUtil.areStringsEqual(this.conditionId, conditionId);
		this.conditionId = conditionId;
		if (change) {
			handleArgumentVisibility();
		}
	}

	private void handleArgumentVisibility() {
		this.view.setArgumentVisible(hasArgument());
	}

	/**
	 * conditionId must be a key of the allowed conditions, since the descriptor is used without a
	 * null check.
	 */
	public boolean hasArgument() {
		return oracle.getAllowedConditions().get(conditionId).hasArgument();
	}

	/**
	 * Reads the view, not the stored argument, so a view must be connected.
	 */
	public String getArgument() {
		return view.getArgument();
	}

	/**
	 * The condition id is not read here because conditionIdChanged keeps it current.
	 */
	public void readStateFromView() {
		if (view != null) {
			this.column = view.getColumn();
			this.argument = view.getArgument();
		}
	}

	public List<String> getIgnoredColumnsInConfiguration() {
		return ignoredColumsInConfiguration;
	}

	public String getConditionId() {
		return conditionId;
	}
}
