package com.cydevia.alm.ui.client.widgets;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;

import java.util.Arrays;
import java.util.List;

/**
 * Simple widget for creation standard dialogs.
 *
 * <b>Sample</b>
 *<pre>
 * EasyDialog.custom().text("Dialog text")
 *     .onClose(closeCallback)
 *     .button("OK", null, okCallback, true)
 *     .button("Cancel", null, cancelCallback, true)
 *     .show();
 *</pre>
 */
public class EasyDialog {

	private static final String DEFAULT_STYLE_BASE_KEY = "EasyDialog";
	/**
	 * Keys that a custom base key may restyle; any other key, such as "content" or "glass", always
	 * uses the default base. The null entry covers the dialog box itself.
	 */
	private static final List<String> CUSTOM_STYLE_KEYS = Arrays.asList(
			null, "caption", "top", "buttons", "buttonGreen", "button", "buttonIE");

	/**
	 * @return Creates new dialog.
	 */
	public static Dialog custom() {
		return new Dialog(null);
	}
	
	/**
	 * @return Creates new compact dialog.
	 */
	public static Dialog customCompact() {
		// Compact style applies only to keys in CUSTOM_STYLE_KEYS, e.g. "caption" gives
		// cydevia-CompactDialog-caption, but "content" stays cydevia-EasyDialog-content.
		return new Dialog("CompactDialog");
	}

	/**
	 * Main class to create easy dialogs.
	 */
	public static class Dialog extends EasyDialog {

		private final String styleBaseKey;
		private String title;
		private String imageUrl;
		private FlowPanel contentPanel;
		private HorizontalPanel buttonsPanel;
		private CydeviaDialogBox box;
		private IJSCallback closeCallback;
		private boolean modal = true;
		private boolean closeOnEscape = false;
		private Button firstButton;
		private boolean autoClose = true;

		private Dialog(String styleBaseKey) {
			this.styleBaseKey = styleBaseKey;
			contentPanel = new FlowPanel();
			contentPanel.setStylePrimaryName(getStyleName("content"));
			buttonsPanel = new HorizontalPanel();
			buttonsPanel.setStylePrimaryName(getStyleName("buttons"));
		}

		/**
		 * Sets the dialog title.
		 */
		public Dialog title(String title) {
			this.title = title;
			return this;
		}

		public Dialog image(String url) {
			imageUrl = url;
			return this;
		}

		/**
		 * Adds escaped text to the dialog content.
		 */
		public Dialog text(String text) {
			//ensure a trailing space after the text
			if (!text.endsWith(" ")) {
				// The trailing space keeps consecutive inline labels from running together; text
				// must not be null.
				text += " ";
			}
			InlineLabel w = new InlineLabel();
			w.getElement().setInnerHTML(HTMLBuilder.escapeWithFormatting2(text));
			contentPanel.add(w);
			return this;
		}

		public Dialog html(String html) {
			//ensure a trailing space after the html
			if (!html.endsWith(" ")) {
				html += " ";
			}
			InlineLabel w = new InlineLabel();
			w.getElement().setInnerHTML(html);
			contentPanel.add(w);
			return this;
		}

		/**
		 * Adds a widget to the dialog content.
		 */
		public Dialog widget(Widget w) {
			contentPanel.add(w);
			return this;
		}

		public boolean removeWidget(Widget w) {
			return contentPanel.remove(w);
		}

		/**
		 * Adds a clickable link to the dialog content.
		 */
		public Dialog linkAction(final String text, final IJSCallback handler, final boolean autoClose) {
			InlineLabel label = new InlineLabel(text);
			label.setStylePrimaryName(getStyleName("linkAction"));
			label.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					if (autoClose) {
						handleClose();
					}
					if (handler != null) {
						handler.callBack();
					}
				}
			});
			contentPanel.add(label);
			return this;
		}

		/**
		 * Registers callback. The callback is called on closing dialog.
		 * The close callback is call even if no button is clicked (on clicking 'X' button
		 * or hitting the ESC key).
		 */
		public Dialog onClose(IJSCallback callback) {
			this.closeCallback = callback;
			return this;
		}

		/**
		 * With autoClose false, the X, Escape and auto-closing buttons run the close callback but
		 * leave the dialog open.
		 */
		public Dialog onClose(IJSCallback callback, boolean autoClose) {
			this.autoClose = autoClose;
			return onClose(callback);
		}

		/**
		 * Adds standard button.
		 * @param label Button label.
		 * @param tooltip Optional button description. <code>null</code> means that no description will be shown.
		 * @param callback Optional callback called on clicking button.
		 * @param autoClose Determines whether dialog should be closed before invoking callback
		 */
		public Dialog button(String label, String tooltip, IJSCallback callback, boolean autoClose) {
			createButton(label, tooltip, callback, JSUtil.isMSIE ? getStyleName("buttonIE") : getStyleName("button"), autoClose);
			return this;
		}

		/**
		 * Adds 'green' button.
		 * @param label Button label.
		 * @param tooltip Optional button description. <code>null</code> means that no description will be shown.
		 * @param callback Optional callback called on clicking button.
		 * @param autoClose Determines whether dialog should be closed before invoking callback
		 */
		public Dialog buttonGreen(String label, String tooltip, IJSCallback callback, boolean autoClose) {
			createButton(label, tooltip, callback, getStyleName("buttonGreen"), autoClose);
			return this;
		}

		private Button createButton(String label, String tooltip, final IJSCallback handler, String clazz, final boolean autoClose) {
			Button button = new Button();
			// The first added button receives focus when the dialog is shown.
			if (firstButton == null) {
				firstButton = button;
			}
			button.getElement().getStyle().setOverflow(Style.Overflow.VISIBLE);
			button.setStylePrimaryName(clazz);
			button.setText(label);
			if (tooltip != null) {
				button.setTitle(tooltip);
			}
			button.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					if (autoClose) {
						handleClose();
					}
					if (handler != null) {
						// Modality is lifted while the handler runs so that windows it opens can
						// take input, then restored even if the dialog was closed.
						setModal(false);
						handler.callBack();
						setModal(true);
					}
				}
			});
			buttonsPanel.add(button);
			return button;
		}

		public Dialog show() {
			if (box != null) {
				// The box is built once from the collected settings, so content added after show
				// is not laid out again.
				throw new IllegalStateException("It is not allowed to call show more than once.");
			}
			box = new CydeviaDialogBox(false, modal);
			if (closeOnEscape) {
				box.setEscCallback(new IJSCallback() {

					@Override
					public void callBack() {
						handleClose();
					}
				});
			}
			box.setStylePrimaryName(getStyleName(null));
			box.setGlassStyleName(getStyleName("glass"));
			box.setGlassEnabled(true);
			// Glass gets the lower index and the box the next one, so the box sits above its own
			// overlay and earlier popups.
			box.getGlassElement().getStyle().setZIndex(JSPopupWindow.getNextIndex());
			box.getElement().getStyle().setZIndex(JSPopupWindow.getNextIndex());

			UIObject caption = (UIObject) box.getCaption();
			caption.setStylePrimaryName(getStyleName("caption"));

			VerticalPanel mainPannel = new VerticalPanel();
			box.setWidget(mainPannel);

			mainPannel.add(createTop());
			mainPannel.add(createBottom());

			box.center();
			box.show();
			if (firstButton != null) {
				firstButton.setFocus(true);
				// Focus is set and then dropped, presumably to move keyboard focus into the dialog
				// without a focused button look.
				firstButton.setFocus(false);
			}
			return this;
		}

		public void close() {
			hide();
			callback();
		}

		private void callback() {
			if (closeCallback != null) {
				closeCallback.callBack();
			}
		}

		/**
		 * Depending on flag call close or callback method
		 */
		public void handleClose() {
			// Modality is dropped before closing so the glass no longer blocks the page once the
			// callback runs.
			setModal(false);
			if (autoClose) {
				close();
			} else {
				callback();
			}
		}

		/**
		 * Throws if show was never called, because box is still null.
		 */
		public void hide() {
			box.hide();
		}

		public Dialog setModal(boolean modal) {
			this.modal = modal;
			if (box != null) {
				box.setModal(modal);
			}
			return this;
		}

		public Dialog setCloseOnEscape(boolean closeOnEscape) {
			this.closeOnEscape = closeOnEscape;
			return this;
		}

		private HorizontalPanel createTop() {
			HorizontalPanel p = new HorizontalPanel();
			p.setStylePrimaryName(getStyleName("top"));

			Label titleLabel = new Label(title != null ? title : "");
			titleLabel.setStylePrimaryName(getStyleName("title"));
			p.add(titleLabel);
			Image x = new Image("/cydevia/ria/images/dialogs/x.png");
			x.setStylePrimaryName(getStyleName("X"));
			p.add(x);
			p.setCellHorizontalAlignment(x, HasHorizontalAlignment.ALIGN_RIGHT);
			p.setCellVerticalAlignment(x, HasVerticalAlignment.ALIGN_MIDDLE);
			x.addClickHandler(new ClickHandler() {

				@Override
				public void onClick(ClickEvent event) {
					handleClose();
				}
			});

			return p;
		}

		private HorizontalPanel createBottom() {
			HorizontalPanel bottom = new HorizontalPanel();
			bottom.setStylePrimaryName(getStyleName("bottom"));
			if (imageUrl != null) {
				Image i = new Image(imageUrl);
				i.setStylePrimaryName(getStyleName("image"));
				bottom.add(i);
			}
			VerticalPanel center = new VerticalPanel();
			center.setStylePrimaryName(getStyleName("center"));
			bottom.add(center);
			center.add(contentPanel);
			center.add(buttonsPanel);
			return bottom;
		}

		/**
		 * Only valid after show; box is null before it.
		 */
		public void setZIndex(int zIndex) {
			box.getElement().getStyle().setZIndex(zIndex);
		}

		private String getStyleName(String styleKey) {
			String baseKey = styleBaseKey;
			if (styleBaseKey == null || !CUSTOM_STYLE_KEYS.contains(styleKey)) {
				baseKey = DEFAULT_STYLE_BASE_KEY;
			}
			// Example: base "EasyDialog" and key "title" give "cydevia-EasyDialog-title"; a null
			// key gives "cydevia-EasyDialog".
			return "cydevia-" + baseKey + (styleKey != null ? "-" + styleKey : "");
		}
	}

}
