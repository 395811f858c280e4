/*
 * Builds its widgets on the first render: a notice in bulk or edit mode, otherwise a border layout
 * whose middle region shows HTML the server renders through renderPerformanceTests. The request is
 * deferred by a timer so the container is laid out and can report its pixel width, which is
 * written into the data before the call. setData only stores the data and starts no reload.
 */
package com.cydevia.alm.ui.client.forms.extensions;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.testing.TestingDataService;
import com.cydevia.alm.ui.client.testing.TestingDataServiceAsync;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

import java.util.LinkedHashMap;
import java.util.Set;

public class PerformanceTestsExtensionWidget extends AbstractFormExtensionWidget<PerformanceTestsExtensionData> {
    /**
     * GWT creates the proxy for TestingDataService, setTo is applied to it, and the result is cast
     * back to the async interface.
     */
    private TestingDataServiceAsync service = (TestingDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(TestingDataService.class));
    private HTMLSimpleContainer container;
    private HTMLComposite composite;
    private HTMLRPCAwareContainer imageContainer;

    private PerformanceTestsExtensionData data;

    private void initWidgets()
    {
        container = new HTMLSimpleContainer();
        registerChild(container);

        // When both flags are set, bulk mode wins over edit mode.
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

            imageContainer = new HTMLRPCAwareContainer();
            composite.addChild(imageContainer, new BorderLayout.Data("middle"));

            // The 1 ms delay lets render finish and the container reach the DOM before reload
            // measures it; called directly, reload could find no element yet.
            new CydeviaTimer()
            {
                @Override
                public void run()
                {
                    reload();
                }
            }.schedule(1);
        }
    }

    /**
     * Returns silently when no widgets were built (mode notice shown), when no data is set, or
     * when the container has no DOM element. An early call is dropped, not retried.
     */
    protected void reload()
    {
        if (imageContainer == null)
        {
            return;
        }

        if (data == null)
        {
            return;
        }

        final Element element = imageContainer.getJDOM();
        if (element == null)
        {
            return;
        }

        // The server gets the current pixel width, e.g. 640 for an element 640 pixels wide.
        data.width = element.getOffsetWidth();
        service.renderPerformanceTests(data, new RPCWidgetCallback<String>(null, imageContainer, false)
        {
            @Override
            public void callback(final String result)
            {
                // Scripts in the returned HTML are run after insertion.
                imageContainer.setHTMLContent(result);
                imageContainer.executeScripts();
            }
        });
    }

    @Override
    public void render(final IHTMLJsBuilder builder)
    {
        // Widgets are built once; later changes to the mode flags do not rebuild them.
        if (container == null)
        {
            initWidgets();
        }

        container.render(builder);
    }

    @Override
    public void setData(final Set<String> allContributors, final LinkedHashMap<String, String> linksRidToToSourceWorkItemId, final PerformanceTestsExtensionData data)
    {
        this.data = data;
    }

    @Override
    public boolean isModified()
    {
        return false;
    }
}
