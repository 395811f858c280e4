/*
 * Carries one spreadsheet column's raw cell values and its split values; the column rule model
 * uses the split values for multi-enum fields and the raw values otherwise.
 */
package com.cydevia.alm.ui.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class ExcelImportColumnInfo implements IsSerializable {

	public ArrayList<String> values;
	public ArrayList<String> splittedValues;

	public ExcelImportColumnInfo() {
	}

	public ExcelImportColumnInfo(ArrayList<String> values, ArrayList<String> splittedValues) {
		this.values = values;
		this.splittedValues = splittedValues;
	}

}
