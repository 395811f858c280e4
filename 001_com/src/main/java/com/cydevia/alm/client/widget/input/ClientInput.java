/*
 * Wraps a GWT TextBox as a SharedInput, forwarding value, focus, enablement and DOM attributes to
 * the box and returning this for chaining. Shared-layer listeners are adapted into GWT handlers:
 * key, focus and blur events are wrapped in ClientEvent, while value changes call the shared
 * handler with null. The box subclass also watches paste and fires a deferred value change, so
 * pasted text reaches the value-change handler. Subclasses supply their own box through the
 * protected constructor.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyEvent;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.shortcuts.SharedShortcutBuilder;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientInput extends AbstractClientWidget<SharedInput> implements SharedInput, ClientWidget<SharedInput> {

    /**
     * Text box that also sinks paste events so that onBrowserEvent receives them; normal TextBox
     * handling still runs first.
     */
    private static final class TextBoxExt extends TextBox {
        public TextBoxExt() {
            sinkEvents(Event.ONPASTE);
        }

        @Override
        public void onBrowserEvent(final Event event) {
            super.onBrowserEvent(event);
            ClientInput.handleBrowserEvent(this, event);
        }
    }

    /**
     * Used by both paste-aware boxes: on paste it fires a ValueChangeEvent on the source box
     * carrying its text, which reaches any adapter added by setValueChangeHandler. Other event
     * types are ignored.
     */
    protected static final void handleBrowserEvent(@NotNull final TextBox source, @NotNull final Event event) {
        switch (DOM.eventGetType(event)) {
        case Event.ONPASTE:
            // deferred so that the pasted text is already in the box
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                @Override
                public void execute() {
                    ValueChangeEvent.fire(source, source.getText());

                }
            });
            break;
        }
    }

    /**
     * The wrapped box; every getter and setter here reads or writes it, and subclasses attach
     * extra handlers to it directly.
     */
    @NotNull
    protected final transient TextBox widget;

    /**
     * Adapter registered with the box only once; it calls whatever changeValueHandler currently
     * holds, so later calls just swap that field.
     */
    @Nullable
    private ValueChangeHandler<String> gwtValueChangeHandler;
    private SharedEventHandler changeValueHandler;
    @Nullable
    private ChangeHandler gwtChangeHandler;
    /**
     * Target of the change, key-up and key-down adapters registered by setChangeHandler; replacing
     * it redirects all three.
     */
    private SharedEventHandler changeHandler;

    /**
     * The default constructor wraps a paste-aware plain text box; subclasses pass their own box,
     * as the password input does.
     */
    public ClientInput() {
        this(new TextBoxExt());
    }

    protected ClientInput(@NotNull final TextBox widget) {
        this.widget = widget;
    }

    @Override
    @NotNull
    public SharedInput setValue(@Nullable final String value) {
        // The box is written only when the new value differs, and the one-argument GWT setValue
        // does not fire a ValueChangeEvent, so programmatic changes do not reach the value-change
        // handler.
        final String oldValue = this.widget.getValue();
        if (ObjectUtils.areEqual(value, oldValue) == false) {
            this.widget.setValue(value);
        }
        return this;
    }

    @Override
    @NotNull
    public String getValue() {
        return this.widget.getValue();
    }

    @Override
    @NotNull
    public SharedInput setChangeHandler(@NotNull final SharedEventHandler handler) {
        this.changeHandler = handler;
        // The adapters are registered only on the first call, so repeated calls do not stack
        // duplicate listeners.
        if (this.gwtChangeHandler == null) {
            this.gwtChangeHandler = new ChangeHandler() {
                @Override
                public void onChange(final ChangeEvent event) {
                    if (ClientInput.this.changeHandler != null) {
                        ClientInput.this.changeHandler.handle(new ClientEvent(event));
                    }
                }
            };
            this.widget.addChangeHandler(this.gwtChangeHandler);

            // Every key release except a bare Enter counts as a change, so typing is reported on
            // key-up; for example, Shift+Enter has a modifier down and is reported here.
            this.widget.addKeyUpHandler(new KeyUpHandler() {
                @Override
                public void onKeyUp(final KeyUpEvent event) {
                    if (ClientInput.this.changeHandler != null && !ClientInput.this.onlyEnterIsPressed(event)) {
                        ClientInput.this.changeHandler.handle(new ClientEvent(event));
                    }
                }
            });

            // A bare Enter is reported on key-down instead, and its key-up is skipped by the
            // adapter above.
            this.widget.addKeyDownHandler(new KeyDownHandler() {
                @Override
                public void onKeyDown(final KeyDownEvent event) {
                    if (ClientInput.this.changeHandler != null && ClientInput.this.onlyEnterIsPressed(event)) {
                        ClientInput.this.changeHandler.handle(new ClientEvent(event));
                    }
                }
            });
        }
        return this;
    }

    /**
     * True only for Enter with no Shift, Ctrl, Alt or Meta held; the key-down and key-up adapters
     * use it in opposite senses.
     */
    private boolean onlyEnterIsPressed(final KeyEvent<?> event) {
        if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER && !event.isAnyModifierKeyDown()) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public SharedInput setValueChangeHandler(@NotNull final SharedEventHandler handler) {
        this.changeValueHandler = handler;
        if (this.gwtValueChangeHandler == null) {
            this.gwtValueChangeHandler = new ValueChangeHandler<String>() {
                @Override
                public void onValueChange(final ValueChangeEvent<String> event) {
                    // The shared handler gets null rather than an event; it fires for the box's
                    // own value changes and for pastes.
                    if (ClientInput.this.changeValueHandler != null) {
                        ClientInput.this.changeValueHandler.handle(null);
                    }
                }
            };
            this.widget.addValueChangeHandler(this.gwtValueChangeHandler);
        }
        return this;
    }

    @Override
    @NotNull
    public SharedShortcutBuilder createShortcut() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return this.widget;
    }

    @Override
    @NotNull
    public SharedInput setFocus(final boolean focused) {
        this.widget.setFocus(focused);
        return this;
    }

    @Override
    @NotNull
    public SharedInput setFocusLater() {
        // Position 0 places the caret before the first character.
        return this.setFocusLaterAtPosition(0);
    }

    @Override
    @NotNull
    public SharedInput setFocusLaterAndSelectText() {
        // Runs 10 ms later, focusing the box and selecting from offset 0 across the full text
        // length, for example 5 characters for "hello".
        new CydeviaTimer() {
            @Override
            public void run() {
                ClientInput.this.widget.setFocus(true);
                setSelectionRange(0, getValue().length());
            }
        }.schedule(10);
        return this;
    }

    @Override
    @NotNull
    public SharedInput setEnabled(final boolean enabled) {
        this.widget.setEnabled(enabled);
        return this;
    }

    @Override
    public boolean isEnabled() {
        return this.widget.isEnabled();
    }

    @Override
    @NotNull
    public SharedInput addKeyDownHandler(@NotNull final SharedEventHandler handler) {
        // Each call adds another listener and none are removed; these listeners run alongside the
        // ones from setChangeHandler.
        this.widget.addKeyDownHandler(new KeyDownHandler() {
            @Override
            public void onKeyDown(final KeyDownEvent event) {
                handler.handle(new ClientEvent(event));
            }
        });
        return this;
    }

    @Override
    @NotNull
    public SharedInput addKeyUpHandler(@NotNull final SharedEventHandler handler) {
        this.widget.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(final KeyUpEvent event) {
                handler.handle(new ClientEvent(event));
            }
        });
        return this;
    }

    @Override
    @NotNull
    public SharedInput addFocusHandler(@NotNull final SharedEventHandler handler) {
        this.widget.addFocusHandler(new FocusHandler() {
            @Override
            public void onFocus(final FocusEvent event) {
                handler.handle(new ClientEvent(event));
            }
        });
        return this;
    }

    @Override
    @NotNull
    public SharedInput addBlurHandler(@NotNull final SharedEventHandler handler) {
        this.widget.addBlurHandler(new BlurHandler() {
            @Override
            public void onBlur(final BlurEvent event) {
                handler.handle(new ClientEvent(event));
            }
        });
        return this;
    }

    @NotNull
    @Override
    public SharedInput setFocusLaterAtPosition(@Nullable final Integer cursorPosition) {
        // Focus and caret are applied 1 ms later; a null position means the end of the current
        // text, so for "abc" the caret lands at 3.
        new CydeviaTimer() {
            @Override
            public void run() {
                ClientInput.this.widget.setFocus(true);
                final int position =
                        cursorPosition == null ? ClientInput.this.widget.getValue().length() : cursorPosition;
                ClientInput.this.widget.setCursorPos(position);
            }
        }.schedule(1);
        return this;
    }

    @NotNull
    @Override
    public SharedInput setSelectionRange(final int pos, final int length) {
        this.widget.setSelectionRange(pos, length);
        return this;
    }

    @Override
    @NotNull
    public SharedInput setAutocompleteOff() {
        this.widget.getElement().setAttribute("autocomplete", "off");
        return this;
    }

    @Override
    @NotNull
    public SharedInput setPlaceholder(@Nullable final String value) {
        this.widget.getElement().setAttribute("placeholder", value);
        return this;
    }

}
