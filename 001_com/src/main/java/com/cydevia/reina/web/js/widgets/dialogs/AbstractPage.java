/*
 * Lays out a page as a three-row border layout: a title row on top, the subclass content in the
 * middle and a button row at the bottom. Each render rebuilds the title HTML and button HTML into
 * two simple areas, then clears and refills the container before rendering it. The page's DOM
 * element is the container's. closeCallBack is a shared hook that owners such as Dialog set so
 * that subclasses can close the page.
 */
package com.cydevia.reina.web.js.widgets.dialogs;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSimpleArea;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

public abstract class AbstractPage extends HTMLJsContainerWidget {
    
    public HTMLComposite container = new HTMLComposite();
    
    private JSimpleArea actionsContainer;
    private JSimpleArea title;
    
    private static CssBundle CSSB;
    
    /**
     * Creates the CSS bundle on first use and injects its styles once; later calls reuse the same
     * static instance.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    public AbstractPage() {
        // The container is registered as this widget's child here; title and actionsContainer are
        // not registered, only added to the container on each render.
        container.setLayout(new JSBorderLayout(css().Container(), null));
        registerChild(container);
        
        title = new JSimpleArea(null, true);
        actionsContainer = new JSimpleArea(null, true);
    }
    
    @Override
    public Element getJDOM() {
        return container.getJDOM();
    }
    
    @Override
    public void render(IHTMLJsBuilder b) {
        
        String titleCssClass = null;
        
        
        // When hasTitle is false the title area is still added, but with a null CSS class and
        // without its HTML being rebuilt.
        if (hasTitle()) {
            titleCssClass = css().Title();
            renderTitle();
        }
        
        final IHTMLJsBuilder controlsBuilder = new HTMLBuilder();
        
        // Buttons are rendered into a separate builder and stored as HTML in actionsContainer, not
        // written straight into b.
        renderButtons(controlsBuilder);
        actionsContainer.setHTML(controlsBuilder.toString());
        
        // Clearing first lets render run repeatedly without the title, content and buttons being
        // added to the container more than once.
        container.removeAllChildren();
        
        container.addChild(title, new BorderLayout.Data("top", titleCssClass, null));
        
        container.addChild(getContent(), new BorderLayout.Data("middle", css().ContentCell(), null));
        
        container.addChild(actionsContainer, new BorderLayout.Data("bottom", css().ControlsCell(), null));
        
        container.render(b);
    }
    
    protected abstract void renderButtons(IHTMLJsBuilder controlsBuilder);
    
    protected boolean hasTitle() {
        return true;
    }
    
    /**
     * Wraps the output of renderErrorMessage in a one-row, one-cell table and stores it as the
     * title area's HTML.
     */
    protected void renderTitle() {
        IHTMLJsBuilder titleBuilder = new HTMLBuilder();
        titleBuilder.appendTable("0", "0", null, null);
        titleBuilder.appendHTML("<tr>");
        
        titleBuilder.appendHTML("<td>");
        renderErrorMessage(titleBuilder);
        titleBuilder.appendHTML("</td>");
        
        titleBuilder.appendHTML("</tr>");
        titleBuilder.appendElementEnd("table");
        title.setHTML(titleBuilder.toString());
    }

     /**
      * Empty by default, so the title cell stays empty unless a subclass writes an error message
      * into it.
      */
     protected void renderErrorMessage(IHTMLJsBuilder titleBuilder) {
         
     }

    protected abstract IHTMLJsWidget getContent();
    
    protected abstract String getTitle();
    
    protected abstract String getTitleImage();
    
    /**
     * Public so a wrapper can check whether it is already set; Dialog installs its own close only
     * when this is null.
     */
    public IJSCallback closeCallBack;
    
    public void setCloseCallBack(IJSCallback closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("AbstractPage.css")
        CSS css();
    }
    
    public interface CSS extends CssResource {
        String TitleImg();
        String ContentCell();
        String Container();
        String Title();
        String ControlsCell();
        String TitleText();
        String LabelStyleClass();
    }
    
}
