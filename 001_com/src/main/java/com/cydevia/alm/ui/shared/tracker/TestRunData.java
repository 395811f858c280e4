/*
 * Describes one test run template by id, title and id prefix, and whether it has a type. The
 * no-arg constructor leaves every field null or false, as GWT RPC needs a default constructor.
 */
package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;

public class TestRunData implements IsSerializable {
    
    public String templateId;
    public String templateTitle;
    public String templateIdPrefix;
    public boolean hasType;
    
    public TestRunData(final String templateId, final String templateTitle, final String templateIdPrefix, boolean hasType) {
        this.templateId = templateId;
        this.templateTitle = templateTitle;
        this.templateIdPrefix = templateIdPrefix;
        this.hasType = hasType;
    }
    
    public TestRunData() {
    }
}
