/*
 * Maps each extension kind to its widget factory. Each constant overrides createWidget and returns
 * a new instance per call, so no widget is shared. The widgets are returned as raw
 * FormExtensionWidget, so the data type is not checked here.
 */
package com.cydevia.alm.ui.client.forms.extensions;

import com.cydevia.alm.ui.client.forms.extensions.executetest.ExecuteTestExtensionWidget;

public enum FormExtensionEnum
{
    Html
    {
        @Override
        public FormExtensionWidget createWidget()
        {
            return new HtmlExtensionWidget();
        }
    },
    TestRecords
    {
        @Override
        public FormExtensionWidget createWidget()
        {
            return new TestRecordsExtensionWidget();
        }
    },
    ExecuteTest
    {
        @Override
        public FormExtensionWidget createWidget()
        {
            return new ExecuteTestExtensionWidget();
        }
    },
    PerformanceTests
    {
        @Override
        public FormExtensionWidget createWidget()
        {
            return new PerformanceTestsExtensionWidget();
        }
    },
    ;

    public abstract FormExtensionWidget createWidget();
}
