/*
 * Pairs the import service parameters with the import model so both travel together as one GWT RPC
 * serializable object.
 */
package com.cydevia.alm.ui.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.ui.client.importer.ExcelImportService;

public class ExcelImportData implements IsSerializable {

	private ExcelImportService.Params params;
	private ExcelImportModel model;

	//only for gwt serialization
	public ExcelImportData() {
	}

	public ExcelImportData(ExcelImportService.Params params, ExcelImportModel model) {
		this.params = params;
		this.model = model;
	}

	public ExcelImportService.Params getParams() {
		return params;
	}

	public ExcelImportModel getModel() {
		return model;
	}
}
