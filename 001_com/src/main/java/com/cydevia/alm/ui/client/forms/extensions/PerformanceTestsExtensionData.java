/*
 * Request holder for rendering performance tests over GWT RPC. The widget writes the measured
 * element width into width before each server call. getRenderedContent returns null, so nothing is
 * prerendered.
 */
package com.cydevia.alm.ui.client.forms.extensions;

public class PerformanceTestsExtensionData extends FormExtensionDataAdapter {

    public static final String QUERY_TESTCASE_KEY = ":testcase";
    

    public int height;
    public Integer width;

    public String testcase;

    public Double baselineDuration;
    public Double adjustedBaselineDuration;
    public String baselineDurationLabel;
    public String adjustedBaselineDurationLabel;

    public String query;

    public String testcaseLabel;

    @Override
    public String getRenderedContent()
    {
        return null;
    }
}
