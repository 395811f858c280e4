/*
 * Data for rendering test run records: counts supplies the combo choices, count the selected one,
 * and html the prerendered content. isEmpty returns true only when testCaseId is null.
 */
package com.cydevia.alm.ui.client.forms.extensions;

import java.util.List;

public class TestRecordsExtensionData extends FormExtensionDataAdapter {
    
    public String testCaseId;
    public String projectId;
    public List<Integer> counts;
    public int count;
    public String html;
    
    public boolean isEmpty()
    {
        if (testCaseId == null)
            return true;
        return false;
    }

    @Override
    public String getRenderedContent()
    {
        return html;
    }
}
