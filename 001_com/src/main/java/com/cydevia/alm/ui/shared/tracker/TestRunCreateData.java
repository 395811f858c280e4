/*
 * Lists the test run templates and ids offered when creating a test run, plus whether generated
 * ids and workflow are enabled; both lists start empty.
 */
package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class TestRunCreateData implements IsSerializable {
    
    public List<TestRunData> templateData = new ArrayList<>();
    public List<String> ids = new ArrayList<>();
    public boolean generatedIdEnabled;
    public boolean isWorkflowEnabled;
}
