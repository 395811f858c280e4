/*
 * Carries the table columns that can be chosen and the saved column configurations, in a form GWT
 * RPC can send. Both fields start as empty lists, but the full constructor stores the given lists
 * as they are.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.config.internal.ContextConfigurationEntry;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;

import java.util.ArrayList;
import java.util.List;

public class ColumnsConfiguration implements IsSerializable {
	public ArrayList<JSTableColumn> availableColumns = new ArrayList<>();
	public List<ContextConfigurationEntry> savedConfigurations = new ArrayList<>();

	public ColumnsConfiguration() {
	}

	public ColumnsConfiguration(ArrayList<JSTableColumn> availableColumns, List<ContextConfigurationEntry> savedConfigurations) {
		this.availableColumns = availableColumns;
		this.savedConfigurations = savedConfigurations;
	}
}
