/*
 * Wraps a GWT ButtonBase behind the SharedButton interface and supplies a default button element.
 * The boolean constructor builds a SimpleButton on a span or a div; the no-argument constructor
 * leaves the widget field unset for a subclass to assign. SimpleButton keeps its own enabled flag,
 * toggles a disabled style and the tabindex attribute, and wraps each click, mouse-down and
 * mouse-up handler so that it fires only while enabled. Shared click handlers, enabling and focus
 * calls pass straight through to that widget.
 */
package com.cydevia.alm.client.widget.button;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Accessibility;
import com.google.gwt.user.client.ui.ButtonBase;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedButtonStyler;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractClientButton extends AbstractClientWidget<SharedButton> implements SharedButton, ClientWidget<SharedButton> {

	/**
	 * This is null after the no-argument constructor until a subclass assigns it, and every method
	 * here dereferences it.
	 */
	protected ButtonBase widget;

	protected AbstractClientButton(final boolean inline) {
		this.widget = new SimpleButton(inline ? Document.get().createSpanElement() : Document.get().createDivElement());
	}

	protected AbstractClientButton() {
	}

	@Override
	@NotNull
	public SharedButton setEnabled(final boolean value) {
		this.widget.setEnabled(value);
		return this;
	}

	@Override
	public boolean isEnabled() {
		return this.widget.isEnabled();
	}

	@Override
	@NotNull
	public Widget getGwtWidget() {
		return this.widget;
	}

	@Override
	public String getLabel() {
		return this.widget.getText();
	}

	@Override
	@NotNull
	public SharedButton setColor(final String color) {
		this.widget.getElement().getStyle().setColor(color);
		return this;
	}

	@Override
	@NotNull
	public SharedButton addClickHandler(@NotNull final SharedEventHandler clickHandler) {
		this.widget.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(final ClickEvent event) {
				clickHandler.handle(new ClientEvent(event));
			}
		});
		return this;
	}

	@Override
	@NotNull
	public SharedButton tooltipByContent() {
		// Uses the element's rendered text, trimmed, so tags and surrounding whitespace stay out
		// of the title.
		setTitle(StringUtils.trim(this.widget.getElement().getInnerText()));
		return this;
	}

	@Override
	@NotNull
	public SharedButtonStyler<SharedButton> setStyle() {
		// Builds a new styler bound to this button on each call; no styler is kept.
		return new SharedButtonStyler<SharedButton>(this);
	}

	static class SimpleButton extends ButtonBase {

		private static String TABINDEX = "tabindex";

		/**
		 * Saves the tabindex attribute value at disable time and restores it on enable. It stays
		 * null until the first disable.
		 */
		private String tabindex;

		private boolean enabled = true;

		/**
		 * Collects the registration returned for each wrapped handler. The three lists below hold
		 * the wrappers, not the callers' handlers.
		 */
		private ArrayList<HandlerRegistration> registrationHandler = new ArrayList<HandlerRegistration>();

		private ArrayList<ClickHandler> clickHandlers = new ArrayList<ClickHandler>();
		private ArrayList<MouseDownHandler> mouseDownHandlers = new ArrayList<MouseDownHandler>();
		private ArrayList<MouseUpHandler> mouseUpHandlers = new ArrayList<MouseUpHandler>();

		/**
		 * Constructor for {@link SimpleButton}.
		 *
		 * @param elem the element to be used for this button
		 */
		public SimpleButton(final Element elem) {
			super(elem);

			// The element is a plain span or div, so these events must be sunk before clicks,
			// keys, focus and mouse events reach the added handlers.
			sinkEvents(Event.ONCLICK | Event.KEYEVENTS | Event.FOCUSEVENTS | Event.MOUSEEVENTS);

			// The one-argument setStyleName replaces all classes, so it must come before the
			// additive call. It also sets the primary name that the disabled dependent style
			// builds on.
			setStyleName("cydevia-ClientButton");
			setStyleName("cydevia-Button-shared", true);
			Accessibility.setRole(getElement(), Accessibility.ROLE_BUTTON);
		}

		/**
		 * Constructor for {@link SimpleButton}.
		 */
		public SimpleButton() {
			this(Document.get().createDivElement());
		}

		@Override
		public void setEnabled(final boolean enabled) {
			// Acting only on a real change keeps a second disable from overwriting the saved
			// tabindex after the attribute has already been removed.
			if (this.enabled != enabled) {
				this.enabled = enabled;
				// With the primary name above, this adds or removes the class
				// cydevia-ClientButton-disabled.
				setStyleDependentName("disabled", !enabled);
				if (enabled) {
					if (this.tabindex != null) {
						getElement().setAttribute(TABINDEX, this.tabindex);
					}
				} else {
					this.tabindex = getElement().getAttribute(TABINDEX);
					getElement().removeAttribute(TABINDEX);
				}
			}
		}

		@Override
		public boolean isEnabled() {
			return this.enabled;
		}

		@Override
		@NotNull
		public HandlerRegistration addClickHandler(final ClickHandler handler) {
			final ClickHandler clickHandler = new ClickHandler() {

				@Override
				public void onClick(ClickEvent event) {
					// The enabled check runs when each event arrives, not when the handler is
					// added, so a later setEnabled(false) also silences handlers that were
					// attached earlier.
					if (isEnabled()) {
						handler.onClick(event);
					}
				}

			};
			this.clickHandlers.add(clickHandler);
			// The wrapper, not the caller's handler, is registered, so removing the returned
			// registration removes the wrapper.
			HandlerRegistration registration = super.addClickHandler(clickHandler);

			this.registrationHandler.add(registration);
			return registration;
		}

		@Override
		@NotNull
		public HandlerRegistration addMouseDownHandler(final MouseDownHandler handler) {
			final MouseDownHandler mouseDownHandler = new MouseDownHandler() {
				@Override
				public void onMouseDown(MouseDownEvent event) {
					if (isEnabled()) {
						handler.onMouseDown(event);
					}
				}
			};
			this.mouseDownHandlers.add(mouseDownHandler);
			HandlerRegistration registration = super.addMouseDownHandler(mouseDownHandler);

			this.registrationHandler.add(registration);

			return registration;
		}

		@Override
		@NotNull
		public HandlerRegistration addMouseUpHandler(final MouseUpHandler handler) {
			final MouseUpHandler mouseUpHandler = new MouseUpHandler() {
				@Override
				public void onMouseUp(MouseUpEvent event) {
					if (isEnabled()) {
						handler.onMouseUp(event);
					}
				}
			};
			this.mouseUpHandlers.add(mouseUpHandler);
			HandlerRegistration registration = super.addMouseUpHandler(mouseUpHandler);

			this.registrationHandler.add(registration);

			return registration;
		}
	}

	@Override
	@NotNull
	public SharedButton setFocus(final boolean focused) {
		this.widget.setFocus(focused);
		return this;
	}

	@Override
	@NotNull
	public SharedButton setFocusLater(@Nullable final Integer delayInMilliseconds) {
		new CydeviaTimer() {
			@Override
			public void run() {
				AbstractClientButton.this.widget.setFocus(true);
			}
		}.schedule(delayInMilliseconds == null ? 10 : delayInMilliseconds);
		return this;
	}

}
