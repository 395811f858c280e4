/*
 * Renders a list of widgets as a table inside a styled container, one row per widget, with the
 * field label in the first cell and the widget's own rendering in the second. addWidget and
 * removeAllWidgets keep the widget list and the registered children in step. The default label
 * rendering casts each widget to IJSEditor and reads its model, so plain widgets need a subclass
 * that overrides renderWidgetLabel.
 */
package com.cydevia.portal.js.viewers.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.List;

public class JSValueList extends HTMLJsContainerWidget
{
    
    private static CssBundle CSSB;
    
    /**
     * Creates the CSS bundle on first use and injects its styles at that point; later calls return
     * the cached bundle's CSS.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle)GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    /**
     * Appended as raw HTML, not escaped text, before the label of a required field.
     */
    public static String REQUIRED_ASTERISK = "<span style=\"color:red\">*</span>";
    
    protected List<IHTMLJsWidget> widgets = new ArrayList();
    
    
    public void addWidget(IHTMLJsWidget widget) {
        widgets.add(widget);
        registerChild(widget);
    }
    
    
    /**
     * Children are unregistered while the list still names them; clearing first would leave
     * nothing to unregister.
     */
    public void removeAllWidgets() {
        unRegisterChildren(widgets);
        widgets.clear();
    }
    
    
    @Override
    public void render(IHTMLJsBuilder builder) {
        builder.appendElementStart("div", css().Container(), null, null);
        
        builder.appendTable("3", "4", null, null);
        for (IHTMLJsWidget widget : widgets) {
            renderWidget(builder, widget);
        }
        builder.appendElementEnd("table");
        
        builder.appendElementEnd("div");
    }
    
    
    /**
     * Protected hooks: a subclass can change how a label or a content cell is drawn while keeping
     * the row and cell structure built here.
     */
    protected void renderWidget(IHTMLBuilder builder, Object widget) {
        builder.appendElementStart("tr", null, null, null);
        
        builder.appendElementStart("td", "cydevia-NameCell", null, null);
        renderWidgetLabel(builder, widget);
        builder.appendElementEnd("td");
        
        builder.appendElementStart("td", "cydevia-SectionLayouterContentCell", null, null);
        renderWidget2(builder, widget);
        builder.appendElementEnd("td");
        
        builder.appendElementEnd("tr");
    }
    
    
    /**
     * Casts to IHTMLJsWidget, which every widget added through addWidget is.
     */
    protected void renderWidget2(IHTMLBuilder builder, Object widget) {
        IHTMLJsWidget editor = (IHTMLJsWidget)widget;
        editor.render(builder);
    }
    
    
    protected void renderWidgetLabel(IHTMLBuilder builder, Object widget) {
        IJSEditor<?> editor = (IJSEditor<?>)widget;
        if (editor.getModel().isRequired()) {
            builder.appendHTML(REQUIRED_ASTERISK);
        }
        builder.appendText(editor.getModel().getFieldLabel() + ": ");
    }
    
    protected interface CssBundle extends ClientBundle {
        
        @Source("JSValueList.css")
        CSS css();
    }
    
    public interface CSS extends CssResource {
        
        String Container();
        
        String ContentCell();
    }
    
}
