/*
 * Supplies the choices for import conditions: descriptors keyed by condition id in insertion
 * order, and the allowed column names. The condition model checks loaded columns against this list
 * and looks descriptors up by id. Getters return the stored collections themselves.
 */
package com.cydevia.alm.ui.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ExcelImportConditionOracle implements IsSerializable {

	private LinkedHashMap<String, ExcelImportConditionDescriptor> allowedConditions;
	private ArrayList<String> allowedColumns;

	//only for gwt serialization
	public ExcelImportConditionOracle() {
	}

	public ExcelImportConditionOracle(LinkedHashMap<String, ExcelImportConditionDescriptor> allowedConditions, ArrayList<String> allowedColumns) {
		this.allowedConditions = allowedConditions;
		this.allowedColumns = allowedColumns;
	}

	public LinkedHashMap<String, ExcelImportConditionDescriptor> getAllowedConditions() {
		return allowedConditions;
	}

	public ArrayList<String> getAllowedColumns() {
		return allowedColumns;
	}
}
