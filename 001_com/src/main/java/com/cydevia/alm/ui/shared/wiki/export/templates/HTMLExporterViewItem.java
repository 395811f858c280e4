/*
 * Renders an export template as a clickable tile, with the icon in one table row and the label in
 * the next, titled with the template's tooltip and name. Clicks pass through a wrapper that drops
 * them while the button is disabled, then reach a handler that reports this item to the listener
 * given at construction. Styling comes from a CSS bundle created and injected once on first use.
 * The select method swaps the CSS class on the parent container, then sets this item as that
 * container's content again.
 */
package com.cydevia.alm.ui.shared.wiki.export.templates;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.JButton;

public class HTMLExporterViewItem extends JButton {
    /**
     * Created on the first call to css2 and reused by every instance after that.
     */
    private static CssBundle CSSB;

    /**
     * Creates the bundle and injects its stylesheet only on the first call, so later calls return
     * the same CSS without injecting it again.
     */
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("HTMLTopicViewItem.css")
        CSS css();
    }

    public interface CSS extends CssResource {
        String itemSelected();

        String defaultClass();
    }

    /**
     * Read once when the class initializes, which also performs the first bundle creation and
     * injection.
     */
    private static final String DEFAULT_CSS_CLASS = css2().defaultClass();

    private JSExporter.JSExportTemplate template;

    /**
     * The superclass tooltip joins tooltip and name, so tooltip "Export as PDF" and name "Report"
     * give "Export as PDF - Report"; the last argument gives the button the full-width class from
     * ExportTemplates.
     */
    public HTMLExporterViewItem(final JSExporter.JSExportTemplate template, final IHTMLTopicViewItemListener listener) {
        super(template.getName(), createIcoUrl(template), template.getTooltip() + " - " + template.getName(), null, false, ExportTemplates.css2().width100percent());
        this.template = template;

        // Kept apart from the registered handler so that the disabled check in the wrapper decides
        // whether it runs.
        clickHandler = new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node targetElement) {
                listener.onItemSelected(HTMLExporterViewItem.this);
            }
        };

        // The wrapper reads disabled at click time, so disabling the button later still blocks
        // clicks without registering the handler again.
        handlerReference = registerEventHandler("click", new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node targetElement) {

                if (!disabled) {
                    clickHandler.handleEvent(event, targetElement);
                }
            }

        }, false);
    }

    private static String createIcoUrl(JSExporter.JSExportTemplate template) {
        return template.getIconUrl();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Disabled and hidden styles can both apply at once; a hidden tile gets display:none on
        // the whole table.
        String tableStyles = (disabled ? "color:#C9D1D7;" : "") + (visible ? "" : "display:none");
        // Toggle buttons always use the shared toggle class and ignore any custom cssClass.
        String className = toggle ? css().Toggle() : (cssClass != null ? cssClass : null);

        // Element references are cleared because a new table is written here; the ids returned by
        // the builder are stored in their place.
        button = null;
        buttonId = builder.appendTable("0", "0", className, tableStyles, true, handlerReference, null, null);

        builder.appendElementStart("tr", null, null, null);

        final String tooltipAndParametres = "valign=\"middle\" " + parametres + " title=\"" + tooltip + "\"";
        // With an icon, the icon gets its own row and a second row is opened for the label;
        // without one, the label sits in the only row.
        if (iconUrl != null) {
            iconTd = null;
            // Extra right padding is added only when there is no label.
            iconTdId = builder.appendElementStart("td", null, "padding:2px;text-align:center;vertical-align:middle;" + (label == null ? "padding-right:2px;" : ""), tooltipAndParametres, true, null);

            String iconClasses = (disabled ? StyleIconDisabled().toString() : StyleIcon().toString());

            icon = null;
            // The icon is drawn at a fixed 48 by 48 px with a top margin, whatever the image's own
            // size.
            String styles = "width: 48px; height: 48px;margin-top: 15px;";

            iconId = builder.appendImage(iconUrl, iconClasses, styles, null, true, null);
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
            builder.appendElementStart("tr", null, null, null);
        }

        labelTd = null;
        labelTdId = renderLabelContainer(builder, tooltipAndParametres);
        if (label != null) {
            // The label is appended as HTML inside a paragraph; with no label the cell stays
            // empty.
            builder.appendHTML("<p>" + label + "</p>");
        }
        builder.appendElementEnd("td");

        builder.appendElementEnd("tr");

        builder.appendElementEnd("table");
    }

    @Override
    protected String renderLabelContainer(IHTMLJsBuilder jsBuilder, String tooltipAndParametres) {
        return jsBuilder.appendElementStart("td", null, null, tooltipAndParametres, true, null);
    }

    public interface IHTMLTopicViewItemListener {
        public void onItemSelected(HTMLExporterViewItem afterLastSelectedTopic);
    }

    public JSExporter.JSExportTemplate getTemplate() {
        return template;
    }

    /**
     * Casts the parent to HTMLContainer, which is the wrapper HTMLFlowPanel.addChild creates; any
     * other parent type makes the cast fail.
     */
    public void select(boolean selected) {
        HTMLContainer container = (HTMLContainer) this.getParent();
        if (selected) {
            container.setCssClass(css2().itemSelected());

        } else {
            container.setCssClass(DEFAULT_CSS_CLASS);
        }
        container.setContent(this);
    }

}
