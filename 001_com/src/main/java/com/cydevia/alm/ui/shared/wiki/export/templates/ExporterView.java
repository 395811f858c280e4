/*
 * Builds one exporter's topic button and its template list. ExportTemplates places getTopicLabel
 * in the side list and getContentWidget in the work area. onShow rebuilds one item per template
 * from the exporter's current list and then reports through onViewLoaded. Item clicks go up to the
 * listener, which calls selectItem back to highlight the chosen item. onShow sets the selected
 * flag and onHide clears it.
 */
package com.cydevia.alm.ui.shared.wiki.export.templates;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.layouts.RowLayout;

import java.util.Collection;
import java.util.List;

/**
 *
 * Single view for exporter containing all templates for it.
 *
 */
public class ExporterView implements HTMLExporterViewItem.IHTMLTopicViewItemListener {

    public static interface CSS extends CssResource {
        String topic();

        String viewLabel();

        String height30px();

        String POPLink();

        String topicSelected();
    }

    private static CssBundle CSSB;

    protected interface CssBundle extends ClientBundle {

        @Source("ExporterView.css")
        CSS css();

    }

    /**
     * Creates the bundle on the first call and injects its stylesheet once; the CSS is shared by
     * all views.
     */
    public final static CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public static final String TOPIC_ICO_CLOSED = "/cydevia/ria/images/documents/template_topic_closed.gif"; //$NON-NLS-1$
    public static final String TOPIC_ICO_OPEN = "/cydevia/ria/images/documents/template_topic_open.gif"; //$NON-NLS-1$

    protected ExporterViewListener listener;
    /**
     * Set by onShow and cleared by onHide. ExportTemplates reads it to find the view that is
     * shown.
     */
    protected boolean selected;

    private HTMLComposite rootHolder;
    private HTMLFlowPanel contentPanel;
    private HTMLRPCAwareContainer contentWrapper;
    private JButton topicLabelButton;

    private JSExporter exporter;

    public ExporterView(JSExporter exporter, ExporterViewListener listener) {
        this.exporter = exporter;
        this.listener = listener;

        rootHolder = new HTMLComposite();
        rootHolder.setLayout(new RowLayout(true, "10", null, null)); //$NON-NLS-1$

        HTMLContainer label = new HTMLContainer();
        // The exporter label is set as HTML markup, not as plain text.
        label.setHTMLContent(exporter.getLabel());
        label.setCssClass(css().viewLabel());

        RowLayout.Data htmlLayoutData = new RowLayout.Data(css().height30px());
        rootHolder.addChild(label, htmlLayoutData);

        // add data to holder
        contentWrapper = new HTMLRPCAwareContainer();
        contentWrapper.setStyles("overflow:visible;");

        // add content
        contentPanel = new HTMLFlowPanel("100%"); //$NON-NLS-1$

        rootHolder.addChild(contentWrapper, null);
    }

    @Override
    public void onItemSelected(HTMLExporterViewItem item) {
        listener.onItemSelected(item);
    }

    public boolean isSelected() {
        return selected;
    }

    public String getDescriptorId() {
        return exporter.getId();
    }

    public boolean onHide() {
        selected = false;
        return true;
    }

    public JButton getTopicLabel() {
        // Created once and cached, so the button placed in the list is the same one that
        // ExportTemplates later restyles.
        if (topicLabelButton == null) {
            topicLabelButton = new JButton(exporter.getLabel(), TOPIC_ICO_CLOSED, null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    // A click asks the listener to select this view. The listener then calls
                    // onShow on it.
                    listener.exporterSelected(ExporterView.this);
                }
            }, false, css().topic());
        }
        return topicLabelButton;
    }

    public void onShow() {
        selected = true;
        // Clearing first keeps repeated onShow calls, such as after reloadTemplates, from
        // duplicating items.
        contentPanel.removeChildren();
        Collection<JSExporter.JSExportTemplate> templates = exporter.getTemplates();
        for (JSExporter.JSExportTemplate template : templates) {
            contentPanel.addChild(new HTMLExporterViewItem(template, this));
        }
        refreshContentView();
    }

    public void reloadTemplates(List<JSExporter.JSExportTemplate> templates) {
        // Replaces the exporter's list so that this and later onShow calls show the server's
        // updated templates.
        exporter.setTemplates(templates);
        onShow();
    }

    /**
     * Shows the content panel and notifies the listener.
     */
    private void refreshContentView() {
        // add data to holder
        contentWrapper.setContent(contentPanel);
        listener.onViewLoaded(this);
    }

    public IHTMLJsWidget getContentWidget() {
        return rootHolder;
    }

    public void selectItem(HTMLExporterViewItem itemSelected) {
        // Every child of contentPanel is added by onShow as an HTMLExporterViewItem, so the cast
        // holds. Exactly the matching item is selected and all others are deselected.
        for (IHTMLJsWidget widget : contentPanel.children) {
            final HTMLExporterViewItem item = (HTMLExporterViewItem) widget;
            if (item != itemSelected) {
                item.select(false);
            } else {
                item.select(true);
            }
        }
    }

}
