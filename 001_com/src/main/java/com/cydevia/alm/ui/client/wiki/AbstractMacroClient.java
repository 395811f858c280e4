package com.cydevia.alm.ui.client.wiki;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.portal.shared.wiki.SharedMacroContext;
import com.cydevia.portal.shared.wiki.SharedMacroContextImpl;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for client code that enhances one macro's DOM element. Subclasses build a panel or override
 * process() to do their own work.
 */
public abstract class AbstractMacroClient {

    /**
     * Root DOM element of the macro. Panels are inserted into it and hidden inputs are read from
     * it.
     */
    @NotNull
    protected final Element element;

    public AbstractMacroClient(@NotNull Element element) {
        this.element = element;
    }

    /**
     * Processes macro content, default implementation calls {@link #createPanel()} and inserts the result before
     * the rest of the existing content
     */
    public void process() {
        // A null panel means the subclass has handled everything itself, so nothing is attached.
        Panel mainPanel = createPanel();
        if (mainPanel != null) {
            // The panel goes into RootPanel first so that GWT treats the widget as attached and
            // its event handlers work. Only then is its element moved under the macro element.
            RootPanel.get().add(mainPanel);
            // insertFirst places the panel ahead of any content the macro element already holds.
            element.insertFirst(mainPanel.getElement());
        }
    }

    /**
     * Override this method if you need more control over macro process
     *
     * @return null if default implementation should not be executed, panel otherwise
     */
    @Nullable
    protected abstract Panel createPanel();

    /**
     * Collects the id and value of every hidden input found below the macro element. If two inputs
     * share an id, the later one visited replaces the earlier one. With no hidden inputs, the map
     * is empty.
     */
    @NotNull
    protected Map<String, String> getHiddenInputParameters() {
        final Map<String, String> parameters = new HashMap<String, String>();

        CydeviaGWTUtil.visitDOMElements(element, new CydeviaGWTUtil.DefaultDOMVisitor() {
            @Override
            public boolean visit(Node node) {
                // Text and other non-element nodes are skipped. Only elements can be read as
                // inputs.
                if (Element.is(node)) {
                    InputElement input = InputElement.as(Element.as(node));
                    if ("hidden".equals(input.getType())) {
                        parameters.put(input.getId(), input.getValue());
                    }
                }
                // Returning true keeps the visit going, so inputs nested at any depth are
                // collected.
                return true;
            }
        });

        return parameters;
    }

    /**
     * Wraps the given map as the macro context. Subclasses may override this to supply another
     * context type.
     */
    @NotNull
    protected SharedMacroContext createMacroContext(@NotNull Map<String, String> parameters) {
        return new SharedMacroContextImpl(parameters);
    }
}
