/*
 * Shows server-rendered test run records with a toolbar combo that picks how many to show. Widgets
 * are built on first render, or a mode notice instead. initCombo runs at the end of initWidgets
 * and from setData and does nothing until both combo and data exist, so whichever of render and
 * setData comes second fills the combo. Each selection writes the chosen count into the data and
 * fetches fresh HTML from renderTestRunRecords for the middle region.
 */
package com.cydevia.alm.ui.client.forms.extensions;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.testing.TestingDataService;
import com.cydevia.alm.ui.client.testing.TestingDataServiceAsync;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class TestRecordsExtensionWidget extends AbstractFormExtensionWidget<TestRecordsExtensionData> {
    private TestingDataServiceAsync service = (TestingDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(TestingDataService.class));
    private HTMLSimpleContainer container;
    private HTMLComposite composite;
    private JComboBox<Integer> combo;
    private HTMLRPCAwareContainer tableContainer;

    private TestRecordsExtensionData data;

    /**
     * Same mode order as the other extension widgets: bulk mode first, then edit mode, else the
     * real content.
     */
    private void initWidgets()
    {
        container = new HTMLSimpleContainer();
        registerChild(container);

        if (inBulkMode)
        {
            showInBulkModeMessage(container);
        }
        else if (inEditMode)
        {
            showInEditModeMessage(container);
        }
        else
        {
            composite = new HTMLComposite();
            composite.setLayout(new JSBorderLayout(null, null));
            container.setContent(composite);

            // static title
            JSToolbar toolbar = new JSToolbar();
            toolbar.setCssClass(JSToolbar.css().CssNoBackground());
            combo = new JComboBox<Integer>(null, null, 130, false, false);
            HTMLTextWidget label = new HTMLTextWidget(Localization.getString("definition.show") + Localization.getString("definition.colon"));
            toolbar.addControl(label);
            toolbar.addControl(combo);
            composite.addChild(toolbar, new BorderLayout.Data("top"));

            tableContainer = new HTMLRPCAwareContainer();
            composite.addChild(tableContainer, new BorderLayout.Data("middle"));
            
            // Fills the combo now if setData already ran; otherwise setData fills it later.
            initCombo();
        }
    }
    
    private void addComboListener()
    {
        combo.addListener(new JComboBox.Listener()
        {
            @Override
            public void openChanged()
            {
            }

            @Override
            public void selectionChanged()
            {
            	reload();
            }
        });
    }
    
    /**
     * Needs the combo and data to be set. The only caller is the listener, which initCombo adds
     * after checking both.
     */
    protected void reload()
    {
        // Choosing the item for 10 sets data.count to 10 before the request is sent.
        data.count = combo.getSelectedItemData();
        service.renderTestRunRecords(data, new RPCWidgetCallback<String>(null, tableContainer, false)
        {
            @Override
            public void callback(final String result)
            {
                tableContainer.setHTMLContent(result);
            }
        });

    }

    @Override
    public void render(final IHTMLJsBuilder builder)
    {
        if (container == null)
        {
            initWidgets();
        }

        container.render(builder);
    }

    @Override
    public void setData(final Set<String> allContributors, final LinkedHashMap<String, String> linksRidToToSourceWorkItemId, final TestRecordsExtensionData data)
    {
        this.data = data;
        initCombo();
    }

    /**
     * Does nothing until the combo exists and data with a counts list is set. Then it rebuilds the
     * items, attaches the selection listener and selects the item equal to data.count.
     */
    private void initCombo()
    {
    	if (combo == null
    			|| data == null
    			|| data.counts == null)
    	{
    		return;
    	}
    	SortedSet<Integer> items = initComboItems();
    	addComboListener();
    	int i = 0;
    	// i follows the TreeSet's ascending order, the same order the combo items were added in,
    	// so positions match. Example: counts [20, 5] with count 10 give items 5, 10, 20 and
    	// select index 1.
    	for (Integer item : items) {
    		// item is unboxed against the int count, so this compares values, not references.
    		if (item == data.count)
    			combo.select(i);
    		++i;
    	}
    }
    
    /**
     * Merges data.counts with the current count in a sorted set, which drops duplicates and makes
     * sure the current count is always offered. It then builds one combo item per value, with the
     * value as the item's data.
     */
    private SortedSet<Integer> initComboItems()
    {
        final List<JComboBox.ComboBoxItem<Integer>> comboBoxItems = new ArrayList<>();
        final SortedSet<Integer> items = new TreeSet<>();
        
        for (Integer count: data.counts)
    	{
            items.add(count);
    	}
        items.add(data.count);
        String label;
        for (Integer item: items)
        {
        	// A value of 0 gets the select label instead of the lastCount text; for 25, the
        	// lastCount text is given "25".
        	if (item == 0)
        		label = Localization.getString("form.workitem.extensions.testRecords.select");
        	else
        		label = Localization.getString("form.workitem.extensions.testRecords.lastCount", item.toString());
        	comboBoxItems.add(new JComboBox.ComboBoxItem<Integer>(label, null, null, null, item, null));
        }
        combo.setItems(comboBoxItems);
        return items;
    }

    @Override
    public boolean isModified()
    {
        return false;
    }
}
