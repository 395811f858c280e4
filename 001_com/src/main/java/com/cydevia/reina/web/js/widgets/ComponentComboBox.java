/*
 * Subclass of JComboBox that keeps its constructor arguments and behaviour but supplies its own
 * arrow image. It also supplies its own CSS class name, taken from a style bundle that is created
 * on first use and shared by every instance.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

import java.util.List;

/**
 * @extends JComboBox
 * 
 *          Override JComboBox to modify style
 */
public class ComponentComboBox<T> extends JComboBox<T> {
    /**
     * Null until cssComponent first runs, then shared by all instances, so the bundle is created
     * and its stylesheet injected only on that first call.
     */
    private static CssBundleComponent CSSBComponent = null;

    public interface CSSComponent extends CssResource {
        String Css();
        // In ComponentComboBox.css: Css is the style name of ComponentComboBox
        // Every function in this interface returns class name for them
    }

    public static final CSSComponent cssComponent() {
        if (CSSBComponent == null) {
            CSSBComponent = GWT.create(CssBundleComponent.class);
            // ensureInjected adds the stylesheet to the page, so the class name returned below has
            // rules behind it.
            CSSBComponent.css().ensureInjected();
        }
        return CSSBComponent.css();
    }

    protected interface CssBundleComponent extends ClientBundle {
        @Source("ComponentComboBox.css")
        CSSComponent css();
    }

    public ComponentComboBox(String name, List<? extends JComboBox.Item<T>> items, int width, boolean editable,
            boolean editValueMode) {
        super(name, items, width, editable, editValueMode);
    }

    @Override
    protected String getIconImage() {
        return "/cydevia/ria/images/combo_box_arrow.png";
    }

    @Override
    protected String StyleCss() {
        // Going through cssComponent means the first render also triggers the injection.
        return cssComponent().Css();
    }

}
