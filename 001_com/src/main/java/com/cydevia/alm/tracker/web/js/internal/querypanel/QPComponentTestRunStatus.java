/*
 * A combo box of test-run statuses loaded over RPC for a project, adding a status query part
 * unless the "all" choice is selected. setProject must be called before setURLHashParam, which
 * starts the load with the stored project id. While the RPC is pending the requested status sits
 * in initialStatusEnum so addQueryParts still reflects it; the callback rebuilds the items,
 * selects the requested status and clears that field.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.testing.TestingDataService;
import com.cydevia.alm.ui.client.testing.TestingDataServiceAsync;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.widgets.ComponentComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class QPComponentTestRunStatus extends ComponentComboBox<String> implements IQPComponent{

    /**
     * Localized label used as the marker for no status filter; it is both value and data of the
     * first item, so getStatus and getURLHashParam both return it for that item.
     */
    public static final String ALL = Localization.getString("definition.all");
    private TestingDataServiceAsync service= (TestingDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(TestingDataService.class));
    private String projectId;
    private String initialStatusEnum;

    public QPComponentTestRunStatus() {
        super("", new ArrayList<>(), 100, false,
                false);
    }

    /**
     * Keeps the requested value (ALL when empty) in initialStatusEnum until the options arrive, so queries built in
     * the meantime still use it.
     */
    private void loadStatusEnum(String value) {
        initialStatusEnum = (value != null && value.length() > 0) ? value : ALL;
        service.getTestRunStatusEnums(projectId, new RPCRegisteredCallback<ArrayList<JSEnumOption>>() {
            @Override
            public void callback(ArrayList<JSEnumOption> respond) {
                fillStatusEnumOptions(respond);
                if (value != null && value.length() > 0) {
                    selectByValue(value);
                } else {
                    selectByValue(ALL);
                }
                initialStatusEnum = null;
            }
        });
    }

    protected void fillStatusEnumOptions(ArrayList<JSEnumOption> data) {
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<>();
        // The all-statuses entry comes first, followed by one entry per option in server order
        // with the option id as value and data.
        items.add(new JComboBox.ComboBoxItem<>(Localization.getString("form.query.allStatuses"), ALL, null, null, ALL, null));

        for(JSEnumOption d: data) {
            items.add(new JComboBox.ComboBoxItem<>(d.getLabel(), d.getId(), null, null, d.getId(), null));
        }
        setItems(items);
    }

    @Override
    public String getURLHashParam() {
        JComboBox.ComboBoxItem<String> selectedItem = getSelectedItem();
        return selectedItem != null ? selectedItem.getValue() : ALL;
    }

    @Override
    public void setURLHashParam(String param) {
        loadStatusEnum(param);
    }

    @Override
    public void addQueryParts(List<String> queryParts) {
        String status = getStatus();
        if (!status.equals(ALL)) {
            // A selected id x yields the part (status:x).
            queryParts.add("(status:" + status + ")");
        }
    }

    private String getStatus() {
        if (initialStatusEnum != null) {
            return initialStatusEnum;
        }
        // Falls back to ALL when nothing is selected, e.g. before the first load, so no status
        // part is added.
        String selectedItemData = getSelectedItemData();
        return selectedItemData != null ? selectedItemData : ALL;
    }

    public void setProject(String project) {
        this.projectId = project;
    }
}
