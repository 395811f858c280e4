/*
 * Serializable holder for a table's columns, their stored context configuration entries and
 * whether the current setup may be saved as the default.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.config.internal.ContextConfigurationEntry;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;

import java.util.ArrayList;

/**
 * Stores parameters that define table configuration
 *
 */
public class TableConfigData implements IsSerializable {
    public ArrayList<JSTableColumn> columns;
    public ArrayList<ContextConfigurationEntry> columnsConfigurations;
    public boolean canSaveAsDefault;
}
