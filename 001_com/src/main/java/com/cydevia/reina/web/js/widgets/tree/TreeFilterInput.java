/*
 * A text box that feeds its value into a JTreeModel filter and mirrors the model's filter back
 * when it changes. Keyup, change and the clear icon push the value to the model through setFilter,
 * and a filterChanged listener pulls the model's value back into the field. A fake "type filter
 * text" button and a clear icon sit beside the input, and DOM event handlers show or hide them
 * depending on whether the value is empty and whether the input is wider than 110 pixels. The
 * canBeFilterTextDisplayed flag is shared by these handlers and sizeChanged, and decides whether
 * the placeholder may come back. render wraps placeholder, input and icon in a one-row table
 * inside filterContainer.
 */
package com.cydevia.reina.web.js.widgets.tree;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

/**
 * Unified (tree) filter input field.
 */
public class TreeFilterInput extends JTextBox {
    /**
     * Null when built through the single-argument constructor; setFilter then does nothing and no
     * model listener is registered.
     */
    private JTreeModel treeModel;

    private boolean helpDisplayed = true;

    /**
     * Placeholder-like button drawn next to the input while it is empty; clicking it hides it and
     * moves focus into the input.
     */
    private JButton filterTextFake;
    /**
     * div that contain text "Type filter text", icon to clean
     */
    private HTMLContainer filterContainer;
    /**
     * Icon filter delete
     */
    private JIconAction iconClear;
    /**
     * variable if the filter text can be display
     */
    private boolean canBeFilterTextDisplayed = true;
    /**
     * Optional extra keyup handler, run before the filter is pushed to the model; null means none.
     */
    private IJSEventHandler keyUpHandler;

    // css
    protected interface CssBundle extends ClientBundle {
        @Source("TreeFilterInput.css")
        CSS css();
    }

    /**
     * Shared by all instances and created lazily by css2.
     */
    private static CssBundle CSSB;

    /**
     * The first call creates the bundle and injects its stylesheet, and later calls reuse it, so
     * the stylesheet is injected only once.
     */
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Each method returns the class name of the same-named style in TreeFilterInput.css.
     */
    public interface CSS extends CssResource {
        String IconClear();

        String FilterTextFake();

        String FilterContainer();

        String FilterInput();
    }

    public TreeFilterInput(String templatePad) {
        this(null, templatePad, false);
    }

    public TreeFilterInput(JTreeModel model, String templatePad) {
        this(model, templatePad, true);
    }

    /**
     * filterContainer must exist before createWidgets, which registers both helper widgets into
     * it, and createWidgets must run before createHandlers, whose handlers use filterTextFake and
     * iconClear. The FilterInput class is applied only when no templatePad is given.
     */
    public TreeFilterInput(JTreeModel model, String templatePad, boolean useUnifiedStyle) {
        super("tree_filter_input", "", false, true, templatePad);
        treeModel = model;
        filterContainer = new HTMLContainer();
        if (useUnifiedStyle) {
            filterContainer.setCssClass(css2().FilterContainer());
        }
        createWidgets();
        
        if (useUnifiedStyle) {
            setWidth(-1);
        }
        
        createHandlers();
        if (templatePad == null) {
            setCssClass(css2().FilterInput());
        }
        registerChild(filterContainer);

        if (model != null) {
            // Keeps the field in step when the filter is changed from outside this widget.
            model.addModelListener(new JTreeModel.DefaultTreeModelListener() {
                @Override
                public void filterChanged() {
                    handleFilterChanged();
                }
            });
        }
    }

    /**
     * Synchronizes filter string from the model to the filter field.
     */
    protected void handleFilterChanged() {
        String filter = treeModel.getFilter();
        // The field is written only when the model's filter differs from the shown value, so the
        // model echoing a filter this field just pushed leaves the field untouched.
        if (!JSSharedUtil.areStringsEqual(filter, getValue())) {
            setValue(filter);
        }
    }

    /**
     * Used by render for the border of the wrapping table; subclasses may override it.
     */
    protected String getBorder() {
        return "1px solid #DEDEDE";
    }

    /**
     * Sends the current field value, including an empty string, to the model; does nothing without
     * a model.
     */
    private void setFilter() {
        if (treeModel != null) {
            treeModel.setFilter(getValue());
        }
    }

    private void createWidgets() {
        // same like the text input saying "Type Filter Text"
        filterTextFake = new JButton(getFilterText(), getSearchIcon(), null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                filterTextFake.setVisible(false);
                TreeFilterInput.this.focus();
            }

        }, false, css2().FilterTextFake());

        filterContainer.registerChild(filterTextFake);
        iconClear = new JIconAction("/cydevia/ria/images/search_combo_erase.gif",
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        // Clearing sets the value directly and then pushes the empty filter to
                        // the model.
                        TreeFilterInput.this.setValue("");
                        // The value is emptied before setFilter so that the model receives the
                        // empty filter rather than the old text.
                        setFilter();
                        iconClear.setVisible(false);
                        // The placeholder comes back only if the input is wide enough, but the
                        // flag is set either way so a later sizeChanged can show it.
                        if (canBeShownFilterText()) {
                            filterTextFake.setVisible(true);
                        }
                        canBeFilterTextDisplayed = true;
                        TreeFilterInput.this.focus();
                    }
                }, css2().IconClear(), Localization.getString("definition.clear"), false);

        filterContainer.registerChild(iconClear);

        // Hidden at first; keyup, change and blur show it once the field holds text.
        iconClear.setVisible(false);
    }

    /**
     * Hook for subclasses: returning false keeps the clear icon from ever being shown.
     */
    protected boolean canUseClearIcon() {
        return true;
    }

    protected String getSearchIcon() {
        return "/cydevia/ria/images/control/filtericon.gif";
    }

    protected String getFilterText() {
        return Localization.getString("navigation.searchField.typeFilterText.label");
    }

    public void setKeyUpHandler(IJSEventHandler keyUpHandler) {
        this.keyUpHandler = keyUpHandler;
    }

    private void createHandlers() {
        // Each keystroke filters the model at once: typing "ab" sets the filter to "a" and then to
        // "ab".
        setHandler("keyup", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (keyUpHandler != null) {
                    keyUpHandler.handleEvent(event, target);
                }
                setFilter();

                // An empty field brings back the placeholder (if wide enough) and hides the clear
                // icon, for example after deleting the last character.
                if (getValue() == null || getValue().equals("")) {
                    if (canBeShownFilterText()) {
                        filterTextFake.setVisible(true);
                    }
                    canBeFilterTextDisplayed = true;

                    // no text written into text field, hide clear icon
                    iconClear.setVisible(false);
                } else {
                    if (canUseClearIcon()) {
                        // text filter written, show clear icon
                        iconClear.setVisible(true);
                    }
                }
            }
        }, false);

        // Same visibility rules as keyup, but leaving the field does not push the filter.
        setHandler("blur", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (getValue() == null || getValue().equals("")) {
                    if (canBeShownFilterText()) {
                        filterTextFake.setVisible(true);
                    }
                    canBeFilterTextDisplayed = true;

                    // no text written into text field, hide clear icon
                    iconClear.setVisible(false);
                } else {
                    if (canUseClearIcon()) {
                        // text filter written, show clear icon
                        iconClear.setVisible(true);
                    }
                }
            }
        }, false);

        // Pushes the filter and updates the clear icon, but leaves the placeholder alone.
        setHandler("change", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                setFilter();

                if (getValue() == null || getValue().equals("")) {
                    // no text written into text field, hide clear icon
                    iconClear.setVisible(false);
                } else {
                    if (canUseClearIcon()) {
                        // text filter written, show clear icon
                        iconClear.setVisible(true);
                    }
                }
            }
        }, false);

        // keydown fires before keyup, so the placeholder is hidden first; if the key left the
        // field empty, the keyup handler shows it again.
        setHandler("keydown", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // when type some filter text, hide the label
                filterTextFake.setVisible(false);
                // Clearing the flag stops sizeChanged from showing the placeholder while the user
                // is typing.
                canBeFilterTextDisplayed = false;

            }
        }, false);

        setHandler("click", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // Clicking an empty field hides the placeholder so the user can type; when the
                // field has text the placeholder is already hidden.
                if (getValue() == null || getValue().equals("")) {
                    filterTextFake.setVisible(false);
                    canBeFilterTextDisplayed = false;
                }
            }
        }, false);

        setHandler("contextmenu", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // Same as the click handler, for a right-click on the empty field.
                if (getValue() == null || getValue().equals("")) {
                    filterTextFake.setVisible(false);
                    canBeFilterTextDisplayed = false;
                }
            }
        }, false);
    }

    /**
     * Check, if the label "Type Filter Text" can be showed
     */
    protected boolean canBeShownFilterText() {
        // The input's offset width must exceed 110 pixels: 111 gives true, 110 gives false.
        // Without a DOM element the width counts as 0, so the result is false.
        InputElement jdom = getJDOM();
        int width = jdom != null ? jdom.getOffsetWidth() : 0;
        if (width > 110) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void sizeChanged() {
        super.sizeChanged();
        // A shrink to 110 pixels or less hides the placeholder whatever the flag says. Growing
        // again shows it only if the flag is still true, that is, if the user has not started
        // typing.
        if (!canBeShownFilterText()) {
            filterTextFake.setVisible(false);
        } else if (canBeFilterTextDisplayed) {
            filterTextFake.setVisible(true);
        }
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // The table is built in a separate builder because it becomes the content of
        // filterContainer, which is then rendered into the caller's builder.
        IHTMLJsBuilder b = new HTMLBuilder();
        b.appendTable("0", "0", null, "background:white;width:100%;border:" + getBorder() + ";");
            b.appendHTML("<tr>");
                b.appendHTML("<td>");
                    filterTextFake.render(b);
                b.appendHTML("</td>");
                b.appendElementStart("td", null, "width:100%;", null);
                    // The input is clipped to a 20-pixel-high box inside the cell that takes all
                    // the spare width.
                    b.appendElementStart("div", null, "height:20px;overflow:hidden;", null);
                    super.render(b);
                    b.appendHTML("</div>");
                b.appendHTML("</td>");
                b.appendHTML("<td>");
                    iconClear.render(b);
                b.appendHTML("</td>");
            b.appendHTML("</tr>");
        b.appendHTML("</table>");

        filterContainer.setHTMLContent(b.toString());
        filterContainer.render(builder);
    }

}
