/*
 * Container widget that renders its children through a pluggable IHTMLCompositeLayout. addChild
 * records layout data per child and registers JS widgets as children. render gathers that data in
 * child order, lets the layout write the HTML and keeps the returned id to find the root element
 * later. Visibility always goes to the layout, while size changes and unregistration go to it only
 * when it is an IJSLayout. setLayout must run before render or setVisible, both of which use the
 * layout.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.TableElement;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.IHTMLCompositeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// This class is like GWT Composite but not needs GWT widget
public class HTMLComposite extends HTMLJsContainerWidget implements IHTMLWidget {
    /**
     * Data may be null per widget; a widget that is not an IHTMLJsWidget gets an entry but is
     * never rendered, since render walks only registered children.
     */
    private Map<IHTMLWidget, IHTMLCompositeLayout.IData> layoutDatas = new HashMap<IHTMLWidget, IHTMLCompositeLayout.IData>();
    private IHTMLCompositeLayout layout;
    /**
     * Id returned by the layout on the last render; null when there were no children.
     */
    public String id;
    private Element root;
    private boolean isJSLayout;

    @Override
    public Element getJDOM() {
        if (root == null) {
            root = Document.get().getElementById(id);
        }
        return root;
    }

    // Stores also the layout data for each widget
    public void addChild(IHTMLWidget widget,
            IHTMLCompositeLayout.IData layoutData) {
        // Adding the same widget again replaces its layout data.
        layoutDatas.put(widget, layoutData);
        if (widget instanceof IHTMLJsWidget) {
            registerChild((IHTMLJsWidget) widget);
        }
    }

    @Override
    public void unRegisterChild(IHTMLJsWidget child) {
        super.unRegisterChild(child);
        // Keeps the map in step with the child list.
        layoutDatas.remove(child);
    }

    // Clears the local widgets so that they do not stay referenced here
    // and can be garbage collected
    public void removeAllChildren() {
        List<IHTMLJsWidget> children = getChildren();
        if (children != null) {
            // copy to avoid concurrent modification errors when e.g.
            // unregistering
            List<IHTMLJsWidget> childrenCopy = new ArrayList<IHTMLJsWidget>(children);
            for (final IHTMLJsWidget ihtmlJsWidget : childrenCopy) {
                // super is called directly, bypassing the override, and the whole map is cleared
                // once below instead.
                super.unRegisterChild(ihtmlJsWidget);
            }
        }
        layoutDatas.clear();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        final List<IHTMLJsWidget> children = getChildren();
        if (children == null) {
            root = null;
            id = null;
            return;
        }
        // The arrays line up by index: data[i] belongs to the i-th child, or is null when none was
        // given.
        final IHTMLCompositeLayout.IData[] data = new IHTMLCompositeLayout.IData[children.size()];
        int i = 0;
        for (final IHTMLJsWidget element : children) {
            data[i] = layoutDatas.get(element);
            i++;
        }
        root = null;
        // The layout writes all the markup, children included, and returns the root element's id.
        id = layout.layout(builder, getChildren().toArray(new IHTMLWidget[children.size()]), data);
    }

    /**
     * Sets the layout of the composite.
     * 
     * @param layout
     *            - if it's IJSLayout the composite will notify it on size change
     */
    public void setLayout(IHTMLCompositeLayout layout) {
        this.layout = layout;
        // Decided once here; sizeChanged checks this flag before casting.
        isJSLayout = layout instanceof IJSLayout;
    }

    @Override
    public void sizeChanged() {
        if (isJSLayout) {
            ((IJSLayout) layout).sizeChanged();
        }
        super.sizeChanged();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        this.layout.setVisible(visible);
        // Before the first render getJDOM finds nothing, so only the superclass and layout state
        // change.
        if (getJDOM() != null) {
            TableElement table = (TableElement) getJDOM();
            JSUtil.showTable(table, visible);
        }
    }

    @Override
    public void unregistered() {
        if (layout instanceof IJSLayout) {
            IJSLayout jsLayout = (IJSLayout) layout;
            jsLayout.unregistered();
        }
        super.unregistered();
    }

}
