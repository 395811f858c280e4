/*
 * A JButton that shows one project template as a clickable tile with the template's name, an icon
 * and the description as tooltip. The constructor assigns the inherited click handler fields so
 * that clicks go to an IHTMLTopicViewItemListener unless the button is disabled. render builds a
 * table with the icon row above the label row. select swaps the CSS class of the enclosing
 * HTMLContainer.
 */
package com.cydevia.alm.ui.shared.wiki.template;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.http.client.URL;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.projects.web.shared.JSProjectTemplate;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.JButton;

public class HTMLTopicViewItem extends JButton {

    private JSProjectTemplate template;

    public HTMLTopicViewItem(JSProjectTemplate template, IHTMLTopicViewItemListener listener) {
        // Passes a null event handler to super; click handling is wired in the constructor body
        // below.
        super(
                        template.name,
                        createIcoUrl(template),
                        template.description,
                        null,
                        false,
                        WRProjectTemplates.css2().width100percent());
        this.template = template;
        clickHandler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                listener.onItemSelected(HTMLTopicViewItem.this);
            }
        };
        // handlerReference is passed to appendTable in render together with the table markup.
        handlerReference = registerEventHandler("click", new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                // disabled is read at click time, so a later change takes effect without
                // registering the handler again.
                if (!disabled) {
                    clickHandler.handleEvent(event, target);
                }
            }
        }, false);
    }

    public interface IHTMLTopicViewItemListener {
        void onItemSelected(HTMLTopicViewItem item);
    }

    private static CssBundle CSSB;

    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public interface CSS extends CssResource {
        String itemSelected();

        String defaultClass();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("HTMLTopicViewItem.css")
        CSS css();
    }

    public static final String DEFAULT_REPO_ICO = "/cydevia/ria/images/documents/template_user.png";
    public static final String DEFAULT_MODULES_ICO = "/cydevia/ria/images/documents/template_system.png";
    /**
     * Evaluated during class initialisation, so css2() runs and the stylesheet is injected when
     * the class loads.
     */
    private static final String DEFAULT_CSS_CLASS = css2().defaultClass();

    private static String createIcoUrl(JSProjectTemplate template) {
        // Without a custom icon, defaultTemplate true picks the system image and false the user
        // image. With one, the icon URL uses the template download path, query-encoding the id and
        // the icon name and appending the default flag as true or false.
        if (template.customIco == null) {
            return template.defaultTemplate ? DEFAULT_MODULES_ICO : DEFAULT_REPO_ICO;
        }

        return "/cydevia/template-download?id=" + URL.encodeQueryString(String.valueOf(template.id)) + "&default=" + template.defaultTemplate + "&ico="
                        + URL.encodeQueryString(String.valueOf(template.customIco));
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Disabled greys the text and hidden adds display:none; both together give
        // "color:#C9D1D7;display:none".
        String style = (disabled ? "color:#C9D1D7;" : "") + (visible ? "" : "display:none");
        String className = null;
        // A toggle button takes the Toggle class and ignores cssClass.
        if (toggle) {
            className = css().Toggle();
        } else if (cssClass != null) {
            className = cssClass;
        }
        button = null;
        buttonId = builder.appendTable("0", "0", className, style, true, handlerReference, null, null);
        builder.appendElementStart("tr", null, null, null);
        // Attributes shared by both cells; the tooltip is HTML-escaped, and a null tooltip becomes
        // the text "null".
        String string = "valign=\"middle\" " + parametres + " title=\"" + SafeHtmlUtils.htmlEscape(String.valueOf(tooltip)) + "\"";
        // An icon gets its own row above the label row; without an icon the table has only the
        // label row.
        if (iconUrl != null) {
            iconTd = null;
            iconTdId = builder
                            .appendElementStart(
                                            "td",
                                            null,
                                            "padding:2px;text-align:center;vertical-align:middle;" + ((label == null) ? "padding-right:2px;" : ""),
                                            string,
                                            true,
                                            null);
            String iconClassName = disabled ? StyleIconDisabled().toString() : StyleIcon().toString();
            icon = null;
            iconId = builder.appendImage(iconUrl, iconClassName, "width: 39px; height: 48px;margin-top: 15px;", null, true, null);
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
            builder.appendElementStart("tr", null, null, null);
        }
        labelTd = null;
        labelTdId = renderLabelContainer(builder, string);
        // A null label leaves the cell empty; otherwise the label is escaped and wrapped in a
        // paragraph.
        if (label != null) {
            builder.appendHTML("<p>" + SafeHtmlUtils.htmlEscape(label) + "</p>");
        }
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
    }

    @Override
    protected String renderLabelContainer(IHTMLJsBuilder builder, String string) {
        return builder.appendElementStart("td", null, null, string, true, null);
    }

    public JSProjectTemplate getTemplate() {
        return template;
    }

    public void select(boolean select) {
        // The item's parent must be an HTMLContainer, as HTMLFlowPanel.addChild arranges;
        // otherwise this cast fails.
        HTMLContainer container = (HTMLContainer) getParent();
        if (select) {
            container.setCssClass(css2().itemSelected());
        } else {
            container.setCssClass(DEFAULT_CSS_CLASS);
        }
        container.setContent(this);
    }

}
