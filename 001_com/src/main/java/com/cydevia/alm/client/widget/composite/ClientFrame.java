/*
 * Drives a GWT Frame, an iframe, either by URL or by writing HTML straight into its content
 * document. setScriptIds stores ids that setContent passes to ScriptExecuter after it replaces the
 * body, so the ids must be set before the content they apply to. setContent and
 * setElementInnerHtml reach the inner document through getDocument. print calls the frame window's
 * browser print through native JavaScript.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.client.widget.utils.ScriptExecuter;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.widget.composite.SharedFrame;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientFrame extends AbstractClientWidget<SharedFrame> implements SharedFrame, ClientWidget<SharedFrame> {
    private final Frame widget = new Frame();
    private UiContext context;
    /**
     * Starts empty, so setContent runs ScriptExecuter with no ids until setScriptIds is called.
     */
    private ImmutableStrictList<String> elementIds = ImmutableStrictList.EMPTY;
    
    public ClientFrame(@NotNull UiContext context) {
        this.context = context;
    }
    
    @Override
    @NotNull
    public Widget getGwtWidget() {
        return this.widget;
    }
    
    @Override
    @Nullable
    public String getUrl() {
        return this.widget.getUrl();
    }
    
    @Override
    @NotNull
    public SharedFrame setUrl(@Nullable String url) {
        this.widget.setUrl(url);
        return this;
    }
    
    @Override
    @NotNull
    public SharedFrame addOnLoadHandler(@NotNull final SharedEventHandler handler) {
        this.widget.addLoadHandler(new LoadHandler() {
            @Override
            public void onLoad(LoadEvent event) {
                handler.handle(new ClientEvent(event));
            }
        });
        return this;
    }
    
    @Override
    @NotNull
    public SharedFrame setContent(@NotNull String html) {
        Document document = this.getDocument();
        // When the frame has no content document or body yet, nothing is written and no scripts
        // run, but the call still returns this.
        if(document == null) {
            return this;
        }
        BodyElement body = document.getBody();
        if(body == null) {
            return this;
        }
        body.setInnerHTML(html);
        // Runs after setInnerHTML, so the executer receives the document that already holds the
        // new body, together with the ids stored by setScriptIds.
        new ScriptExecuter(document).execute(this.elementIds);
        return this;
    }
    
    @Nullable
    private Document getDocument() {
        // Returns null at each step that cannot be resolved, so callers must handle a missing
        // document.
        Element widgetElement = this.widget.getElement();
        if(widgetElement == null) {
            return null;
        }
        IFrameElement frameElement = IFrameElement.as(widgetElement);
        if(frameElement == null) {
            return null;
        }
        return frameElement.getContentDocument();
    }
    
    @Override
    public void print() {
        Element element = IFrameElement.as(this.widget.getElement());
        printImpl(element);
    }
    
    /**
     * Returns without printing when the element or its window is absent. If the first print
     * throws, the error message is logged, the window is focused and print is tried once more, and
     * a second failure is not caught here.
     */
    protected native void printImpl(Element element) /*-{
        if(!element) { return; }
        var wnd = element.contentWindow;
        if(!wnd) { return; }
        try {
            wnd.print();
        } catch (err) {
            console.log(err.message);
            wnd.focus();
            wnd.print();
        }
    }-*/;

    @Override
    @NotNull
    public SharedFrame setScriptIds(@NotNull ImmutableStrictList<String> elementIds) {
        this.elementIds = elementIds;
        return this;
    }

    @Override
    @NotNull
    public SharedFrame setName(@NotNull String name) {
        this.widget.getElement().setAttribute("name", name);
        return this;
    }
    
    @Override
    public void setElementInnerHtml(@NotNull String elementId, @Nullable String html) {
        Document document = this.getDocument();
        // The id is looked up in the frame's inner document, not the host page; an id with no
        // match raises an IllegalStateException that names it.
        Element element = document.getElementById(elementId);
        if(element == null) {
            throw new IllegalStateException("Element with id: " + elementId + " not found.");
        }
        element.setInnerHTML(html);
    }
}
