/*
 * Pairs a list of work item type options with a list of modules for GWT RPC; both fields start
 * null.
 */
package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.ArrayList;

public class WorkitemTypesAndModules implements IsSerializable {
    public ArrayList<JSEnumOption> types;
    public ArrayList<JSModule> modules;
}
