/*
 * Builds a search box from a flow panel that holds a filter icon, a wrapped plain input and a
 * clear image, and exposes that outer panel as the delegate widget. Typing (the input's change
 * handler), clicking the clear image and pressing Escape all lead to handleTextChange. That method
 * refreshes the clear image's visibility, then calls filter() on every registered viewer, then
 * calls every change handler in the order they were added. The public clear() empties the text
 * without user input and notifies only when the old text was non-blank.
 */
package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedViewer;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.SharedWidgetFactory;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedSearchComponent extends SharedDelegateWidget<SharedSearchComponent, SharedSearchComponent> {
    public static final String SEARCH_IMAGE = "/cydevia/ria/images/filter.png";
    public static final String CLEAR_IMAGE = "/cydevia/ria/images/bubble_panel/crossBlack.png";

    public static final String COMPOSITE = "cydevia-SharedSearchComponent-Composite";
    public static final String INPUT_WRAPPER = "cydevia-SharedSearchComponent-WrapperForInput";
    public static final String INPUT = "cydevia-SharedSearchComponent-Input";
    public static final String SEARCH = "cydevia-SharedSearchComponent-Search";
    public static final String CLEAR = "cydevia-SharedSearchComponent-Clear";
    public static final String SEARCH_DEBUG_ID = "cydevia-SharedSearchComponent-input";

    @NotNull
    protected final SharedCompositePanel topComposite;
    @NotNull
    private final SharedInput input;
    @NotNull
    private final SharedImage clear;
    @NotNull
    private final StrictListImpl<SharedEventHandler> changeHandlers = new StrictListImpl<SharedEventHandler>();
    @NotNull
    private final StrictListImpl<SharedViewer> viewers = new StrictListImpl<SharedViewer>();

    public SharedSearchComponent(@NotNull final SharedWidgetFactory factory) {
        topComposite = factory.composite().flowPanel();
        // The order of the add calls below sets the display order: icon, input wrapper, clear
        // image.
        final SharedCompositePanel composite = factory.composite().flowPanel().setStylePrimaryName(COMPOSITE);
        composite.add(factory.simple().image(SEARCH_IMAGE).setStylePrimaryName(SEARCH));
        final SharedSimplePanel wrapper = factory.composite().simplePanel().setStylePrimaryName(INPUT_WRAPPER);
        composite.add(wrapper);
        // The input field is assigned inside this expression, so it already exists when the
        // handlers below are attached to it.
        wrapper.setContent(input = factory.input().plain().setStylePrimaryName(INPUT).ensureDebugId(SEARCH_DEBUG_ID));
        composite.add(clear = factory.simple().image(CLEAR_IMAGE).setStylePrimaryName(CLEAR));

        topComposite.add(composite);

        // setChangeHandler sets the input's single change handler; outside listeners go through
        // addChangeHandler instead.
        input.setChangeHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable final SharedEvent event) {
                handleTextChange(event);
            }
        });
        clear.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable final SharedEvent event) {
                clearInput(event);
            }
        });

        setupEscapeHandler();

        // Runs last, so the clear image starts hidden while the input is empty.
        updateClearButton();
    }
    
    private void setupEscapeHandler() {
        input.addKeyUpHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // A key-up without an event object is ignored; Escape clears the box the same way
                // a click on the clear image does.
                if (event != null && event.isKey().escape()) {
                    clearInput(event);
                }
            }
        });
    }

    /**
     * Notifies viewers and handlers even when the box was already empty, then returns focus to the
     * input so typing can resume.
     */
    private void clearInput(@Nullable final SharedEvent event) {
        input.setValue("");
        handleTextChange(event);
        input.setFocus(true);
    }

    @Override
    @NotNull
    protected SharedWidget<?> getDelegate() {
        return topComposite;
    }

    protected void updateClearButton() {
        // Uses an untrimmed emptiness check, so text of only spaces keeps the clear image visible.
        clear.setVisible(!JSSharedUtil.isEmptyString(getValue()));
    }

    @NotNull
    public String getValue() {
        return input.getValue();
    }

    /**
     * Returns whether the old text was non-blank. For "abc" the box is emptied, handlers get a
     * null event, and the result is true. For "  " the box is emptied, no one is notified and
     * updateClearButton is not run, and the result is false.
     */
    public boolean clear() {
        boolean wasEmpty = StringUtils.isEmptyTrimmed(input.getValue());
        input.setValue("");
        if (!wasEmpty) {
            handleTextChange(null);
        }
        return !wasEmpty;
    }

    @NotNull
    public SharedSearchComponent addChangeHandler(@NotNull final SharedEventHandler eventHandler) {
        changeHandlers.add(eventHandler);
        return this;
    }

    @NotNull
    public SharedSearchComponent removeChangeHandler(@NotNull final SharedEventHandler eventHandler) {
        changeHandlers.remove(eventHandler);
        return this;
    }

    /**
     * In order to allow filtering a viewer should be registered.
     **/
    @NotNull
    public SharedSearchComponent registerViewer(@NotNull final SharedViewer viewer) {
        viewers.add(viewer);
        return this;
    }

    @NotNull
    public SharedSearchComponent setFocus() {
        input.setFocus(true);
        return this;
    }

    @NotNull
    public SharedSearchComponent setFocusLater() {
        input.setFocusLater();
        return this;
    }

    /**
     * Viewers are filtered before change handlers run, so a handler already sees the filtered
     * viewers.
     */
    private void handleTextChange(@Nullable final SharedEvent event) {
        updateClearButton();
        fireViewers();
        fireChangeHandlers(event);
    }

    private void fireViewers() {
        for (final SharedViewer viewer : viewers) {
            viewer.filter();
        }
    }

    private void fireChangeHandlers(@Nullable final SharedEvent event) {
        for (final SharedEventHandler handler : changeHandlers) {
            handler.handle(event);
        }
    }

    /**
     * The four add-methods below pass the handler straight to the input, where it runs alongside
     * the internal Escape and change handlers.
     */
    @NotNull
    public SharedSearchComponent addKeyDownHandler(@NotNull final SharedEventHandler handler) {
        input.addKeyDownHandler(handler);
        return this;
    }
    
    @NotNull
    public SharedSearchComponent addKeyUpHandler(@NotNull SharedEventHandler handler) {
        input.addKeyUpHandler(handler);
        return this;
    }

    @NotNull
    public SharedSearchComponent addFocusHandler(@NotNull final SharedEventHandler handler) {
        input.addFocusHandler(handler);
        return this;
    }

    @NotNull
    public SharedSearchComponent addBlurHandler(@NotNull final SharedEventHandler handler) {
        input.addBlurHandler(handler);
        return this;
    }
    

    @NotNull
    public SharedSearchComponent setPlaceholder(@NotNull String value) {
        input.setPlaceholder(value);
        return this;
    }
}
