package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget for rendering the title of a dialog box
 */
public class DialogTitle extends HTMLJsContainerWidget {
    public interface CSS extends CssResource {
        String Icons();

        String Icon();

        String Title();

        String Css();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("DialogTitle.css")
        CSS css();
    }

    /**
     * Created and injected on the first call to css(), then reused by every title.
     */
    private static CssBundle CSSB = null;

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private String text;
    private List<IHTMLJsWidget> icons;
    private List<HandlerReference> handlers;
    private TableElement container;
    private String containerId;
    private DivElement title;
    private String titleId;
    private TableCellElement iconsCell;
    private String iconsCellId;

    /**
     * Constructor
     * 
     * @param text
     *            the dialog title
     */
    public DialogTitle(String text) {
        this.text = text;
        icons = new ArrayList<IHTMLJsWidget>();
        handlers = new ArrayList<HandlerReference>();
    }

    /**
     * Adds an icon action to the title
     * 
     * @param icon
     *            an <em>IHTMLJsWidget</em> representing the icon
     */
    public void addIconAction(IHTMLJsWidget icon) {
        icons.add(icon);
        registerChild(icon);
        // Looks up the cached icons cell; before the first render its id is null, so the lookup
        // may return null.
        getIconsCell();
    }

    /**
     * Adds an icon action to the title at the given location
     * 
     * @param location
     *            the 0-based index of the icon
     * @param icon
     *            an <em>IHTMLJsWidget</em> representing the icon
     */
    public void addIconAction(int location, IHTMLJsWidget icon) {
        icons.add(location, icon);
        registerChild(icon);
        getIconsCell();
    }

    @Override
    public Element getJDOM() {
        return getContainer();
    }

    /**
     * Retrieves the container JDOM <em>TableElement</em>
     * 
     * @return the JDOM <em>TableElement</em>
     */
    public TableElement getContainer() {
        // Cached after the first lookup; render() clears the cache, so the next call finds the
        // element it newly wrote.
        if (container == null) {
            container = (TableElement) Document.get().getElementById(containerId);
        }
        return container;
    }

    /**
     * Retrieves the title JDOM <em>DivElement</em>
     * 
     * @return the JDOM <em>DivElement</em>
     */
    public DivElement getTitle() {
        if (title == null) {
            title = (DivElement) Document.get().getElementById(titleId);
        }
        return title;
    }

    /**
     * Retrieves the icons JDOM <em>TableCellElement</em>
     * 
     * @return the JDOM <em>TableCellElement</em>
     */
    public TableCellElement getIconsCell() {
        if (iconsCell == null) {
            iconsCell = (TableCellElement) Document.get().getElementById(iconsCellId);
        }
        return iconsCell;
    }

    /**
     * Adds a handler that processes the given JavaScript event. The handler is added to the container
     * 
     * @param jsEvent
     *            the JavaScript event
     * @param handler
     *            a <em>IJSEventHandler</em> that will process the event
     */
    public void addHandler(String jsEvent, IJSEventHandler handler) {
        handlers.add(registerEventHandler(jsEvent, handler, false));
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Clears the cached element because the markup written below gets a new id.
        container = null;
        containerId = builder.appendTable("0", "0", css().Css(), null, true, null);
        builder.appendElementStart("tr", null, null, null);
        // Handlers go on the title cell, so they must be added with addHandler() before rendering
        // to take effect.
        builder.appendElementStart("td", css().Title(), null, null, true, handlers);
        title = null;
        titleId = builder.appendElementStart("div", null, "overflow:hidden;", null, true, null);
        builder.appendText(text);
        builder.appendElementEnd("div");
        builder.appendElementEnd("td");
        // Cleared for the same reason as the container: the cell id changes on each render.
        iconsCell = null;
        iconsCellId = builder.appendElementStart("td", css().Icons(), null, null, true, null);
        builder.appendTable("0", "0", null, null, true, null);
        builder.appendElementStart("tr", null, null, null);
        // With exactly one icon an empty cell goes first, so that icon sits in the second column
        // as it would with two.
        if (icons.size() == 1) // if we have only 1 icon add an empty cell before it
        {
            builder.appendElementStart("td", css().Icon(), null, null);
            builder.appendElementEnd("td");
        }
        for (IHTMLJsWidget icon : icons) {
            builder.appendElementStart("td", css().Icon(), null, null);
            icon.render(builder);
            builder.appendElementEnd("td");
        }
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
    }

    /**
     * Returns the dialog title height
     * 
     * @return dialog title height
     */
    public int getHeight() {
        // Needs a rendered container; before the first render getContainer() may return null.
        return getContainer().getOffsetHeight();
    }

    /**
     * Sets the title text
     * 
     * @param newText
     *            the text to set
     */
    public void setTitle(String newText) {
        this.text = newText;
        // Before rendering there is no element yet; the text is stored and written by the next
        // render().
        if (getTitle() != null) {
            // The text is set as HTML here but appended as text in render(), so markup in it may
            // show differently.
            getTitle().setInnerHTML(text);
        }
    }

}
