/*
 * Resizing dialog page that edits an image's height and width, in pixels or as a percentage of the
 * size the ImageResizer reports at construction, and pushes every change back to that resizer.
 * Typing in a size field updates the shared height and width values, derives the other side from
 * the stored ratio when the aspect lock is on, rewrites the UI and applies silently as a live
 * preview. OK validates both fields before applying for real, Cancel asks the resizer to roll
 * back, and each of these, like the fit-to-width and reset buttons, ends by invoking the optional
 * callback. The udatingUI flag keeps programmatic field updates from being handled as user input.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.text.client.IntegerParser;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class JSImageSizeDialogPage extends AbstractDialogPage {
	private static final String PX = "px";
	private static final String PCT = "%";

	private static final int NUM_COLUMNS = 4;
	private JButton keepAspectRationButton;
	private int heightValue;
	private int widthValue;

	/**
	 * Height divided by width, used to derive one side from the other while the aspect lock is on;
	 * e.g. 200 high by 100 wide gives 2.0.
	 */
	private double ratioWithOutMistake;

	private String heightUnitValue;
	private String widthUnitValue;

	private final ImageResizer imageResizer;
	/**
	 * Captured once from the resizer; all percent conversions are based on these, not on later
	 * sizes.
	 */
	private final int originalHeightValue;
	private final int originalWidthValue;

	private HTMLComposite topLevelComposite;
	private JTextBox height;
	private JComboBox<String> heightUnitCombo;
	private JTextBox width;
	private JComboBox<String> widthUnitCombo;

	@Override
	protected boolean hasTitle() {
		return false;
	}

	private final GridLayout.Data labelStyleLayoutData = new GridLayout.Data(JSImageSizeDialogPage.css2().LabelStyleClass());
	private HTMLComposite sizeComposite;
	private final IJSCallback callback;

	public JSImageSizeDialogPage(boolean addFitToWidthButton, ImageResizer imageResizer,
			IJSCallback callback) {
		this.imageResizer = imageResizer;
		originalHeightValue = imageResizer.getHeight();
		originalWidthValue = imageResizer.getWidth();
		// Double division, so a zero width gives an infinite or NaN ratio instead of throwing.
		ratioWithOutMistake = (double) originalHeightValue / originalWidthValue;
		this.callback = callback;

		// The top composite must exist before the optional fit-to-width button and the reset
		// button are added to it below.
		topLevelComposite = new HTMLComposite();
		registerChild(topLevelComposite);

		RowLayout rowLayout = new RowLayout(true, "5", "topLevelComposite", "padding-top: 15px;");
		rowLayout.setWidth("");
		topLevelComposite.setLayout(rowLayout);

		if (addFitToWidthButton) {
			addFitToWidthButton();
		}
		addResetButton();

		sizeComposite = new HTMLComposite();
		topLevelComposite.addChild(sizeComposite, null);
		// Four columns: label, text field, unit combo, and the aspect-lock button, which spans
		// both rows.
		sizeComposite.setLayout(new GridLayout(NUM_COLUMNS, "5", "imageSizeWidgetsComposite", null));

		addLabel(Localization.getString("dialog.resizeimage.attribute.height.label"));
		height = addTextField("height");
		heightUnitCombo = addUnitCombo("heightUnit");
		// Created after the height row's combo so the lock button takes the fourth grid cell of
		// the first row.
		keepAspectRationButton = createAspectRatio();
		addLabel(Localization.getString("dialog.resizeimage.attribute.width.label"));
		width = addTextField("width");
		widthUnitCombo = addUnitCombo("widthUnit");

		// Must run after the lock button exists, since it toggles it; listeners are attached
		// afterwards so the initial values are not handled as edits.
		setInitiaValues();

		addListeners();
	}

	private void addListeners() {
		addComboListeners();
		addTextFieldListeners();
	}

	private void addTextFieldListeners() {
		IJSEventHandler heightHandler = new IJSEventHandler() {
			public void handleEvent(Event event, Node target) {
				// Set while updateDataInUI writes the fields; if those writes fire this handler it
				// returns at once instead of recomputing.
				if (udatingUI) {
					return;
				}

				Integer value;
				try {
					value = IntegerParser.instance().parse(height.getValue());
				} catch (ParseException e) {
					return; //ignoring parse exceptions
				}
				
				// Ignores empty input, an unchanged value and anything below 1, so partial typing
				// such as a cleared field does not resize the image.
				if (value == null || value == heightValue  || value < 1) {
					return;
				}

				heightValue = value;
				// With the lock on, percent keeps both sides equal; pixels divide by the ratio,
				// e.g. height 300 with ratio 2.0 gives width 150, truncated toward zero.
				if (keepAspectRationButton.isToggle()) {
					if (PCT.equals(heightUnitValue)) {// value is in percentage
						widthValue = value;
					} else {//pixels
						widthValue = (int) (value / ratioWithOutMistake);
					}
					updateDataInUI();
				}
				// Silent apply skips validation and gives a live preview on every accepted
				// keystroke or change.
				applyValues(true);
			}
		};

		IJSEventHandler widthHandler = new IJSEventHandler() {
			public void handleEvent(Event event, Node target) {
				if (udatingUI) {
					return;
				}

				Integer value;
				try {
					value = IntegerParser.instance().parse(width.getValue());
				} catch (ParseException e) {
					return; //ignoring parse exceptions
				}
				if (value == null || value == widthValue || value < 1) {
					return;
				}

				widthValue = value;
				if (keepAspectRationButton.isToggle()) {
					// Both unit values are always set together, so the height unit also gives the
					// width's unit.
					if (PCT.equals(heightUnitValue)) {// value is in percentage
						heightValue = value;
					} else {//pixels
						// Inverse of the height handler: width 150 with ratio 2.0 gives height
						// 300.
						heightValue = (int) (value * ratioWithOutMistake);
					}
					updateDataInUI();
				}
				applyValues(true);
			}
		};

		// Each field reacts to both committed changes and individual key releases.
		height.setHandler("change", heightHandler, false);
		height.setHandler("keyup", heightHandler, true);
		width.setHandler("change", widthHandler, false);
		width.setHandler("keyup", widthHandler, true);
	}

	protected void updateOnUnitChange(String newValue) {
		// Converts both stored values with integer arithmetic; e.g. height 150 of an original 300
		// becomes 50%, and back becomes 150 px, but 101 px becomes 33% and then 99 px.
		heightUnitValue = widthUnitValue = newValue;//all units changed
		try {
			if (PCT.equals(newValue)) {
				heightValue = heightValue * 100 / getOriginalHeight();
				widthValue = widthValue * 100 / getOriginalWidth();
			} else {
				heightValue = heightValue * getOriginalHeight() / 100;
				widthValue = widthValue * getOriginalWidth() / 100;
			}
		} catch (Exception e) {
			//ignore any calculation error
		}
		updateDataInUI();
	}

	private int getOriginalWidth() {
		return originalWidthValue;
	}

	private int getOriginalHeight() {
		return originalHeightValue;
	}

	private void addComboListeners() {
		heightUnitCombo.addListener(new JComboBox.Listener() {

			@Override
			public void selectionChanged() {
				String newValue = heightUnitCombo.getSelectedItemData();
				// Only a real change of unit converts the values, so selecting the unit already in
				// use, including selections made by updateDataInUI, does nothing.
				if (!newValue.equals(heightUnitValue)) {
					updateOnUnitChange(newValue);
				}
			}

			@Override
			public void openChanged() {
				// Not used here
			}
		});

		widthUnitCombo.addListener(new JComboBox.Listener() {

			@Override
			public void selectionChanged() {
				String newValue = widthUnitCombo.getSelectedItemData();
				if (!newValue.equals(widthUnitValue)) {
					updateOnUnitChange(newValue);
				}
			}

			@Override
			public void openChanged() {
				// Not used here
			}
		});
	}

	/**
	 * Re-entrancy guard shared by updateDataInUI and both text-field handlers.
	 */
	private boolean udatingUI = false;

	private void updateDataInUI() {
		udatingUI = true;
		try {
			// Both combos take the width unit, which always equals the height unit.
			heightUnitCombo.select(widthUnitValue);
			widthUnitCombo.select(widthUnitValue);

			String h = "" + heightValue;
			String w = "" + widthValue;
			// Fields whose text already matches are left alone, e.g. the one the user is typing
			// into.
			if (!h.equals(height.getValue())) {
				height.setValue(h);
			}
			if (!w.equals(width.getValue())) {
				width.setValue(w);
			}
		} finally {
			udatingUI = false;
		}
	}

	private void addFitToWidthButton() {
		String label = Localization.getString("dialog.resizeimage.button.fitWidth.text");
		String tooltip = Localization.getString("dialog.resizeimage.button.fitWidth.tooltip");
		JButton result = new ToolbarButton(label, "/cydevia/ria/images/portlet/expand.png",
				tooltip, new IJSEventHandler() {

					@Override
					public void handleEvent(Event event, Node target) {
						// The resizer changes the image directly; this page's fields and stored
						// values are not refreshed here.
						imageResizer.fitToWidth();
						callback();
					}
				}, false) {
			@Override
			protected String getAdditionalButtonStyle() {
				return "width:100%;text-align:center;";
			}
		};
		topLevelComposite.addChild(result, new RowLayout.Data(null, "width:100%;", null));
	}

	private void addResetButton() {
		String label = Localization.getString("dialog.resizeimage.button.reset.text");
		String tooltip = Localization.getString("dialog.resizeimage.button.reset.tooltip");
		JButton result = new ToolbarButton(label, "/cydevia/ria/images/portlet/portletRefresh.png",
				tooltip, new IJSEventHandler() {

					@Override
					public void handleEvent(Event event, Node target) {
						imageResizer.reset();
						callback();
					}
				}, false) {
			@Override
			protected String getAdditionalButtonStyle() {
				return "width:100%;text-align:center;";
			}
		};
		topLevelComposite.addChild(result, new RowLayout.Data(null, "width:100%;", null));
	}

	private JButton createAspectRatio() {
		JButton result = new ToolbarButton(null, "/cydevia/ria/images/control/linksScroll.png",
				Localization.getString("dialog.resizeimage.button.keepAspectRation.hint"),
				new IJSEventHandler() {

					@Override
					public void handleEvent(Event event, Node target) {
						boolean isToggled = keepAspectRationButton.isToggle();
						keepAspectRationButton.setToggle(!isToggled);
						// Turning the lock on in pixel mode re-bases the ratio on the current
						// sizes, e.g. 120 by 60 gives 2.0; in percent mode the previous ratio is
						// kept.
						if (!isToggled && PX.equals(heightUnitValue)) {//if no toggled and pixels are selected recalculate ration
							ratioWithOutMistake = (double) heightValue / widthValue;
						}
					}
				}, false);
		// Spans two grid rows so the button sits beside both the height and the width row.
		sizeComposite.addChild(result, new GridLayout.Data("keepAspectRation", null, "rowspan = \"2\";"));
		return result;
	}

	private void setInitiaValues() {
		// The page always opens in pixels with the aspect lock on and the original size in both
		// fields.
		heightUnitValue = widthUnitValue = PX;
		keepAspectRationButton.setToggle(true);

		heightValue = getOriginalHeight();
		widthValue = getOriginalWidth();

		updateDataInUI();
	}

	private void addLabel(String label) {
		sizeComposite.addChild(new HTMLTextWidget(label), labelStyleLayoutData);
	}

	private JTextBox addTextField(String name) {
		JTextBox result = new JTextBox(name, null, false, false, null);
		result.setWidth(40);
		sizeComposite.addChild(result, null);
		return result;
	}

	private JComboBox<String> addUnitCombo(String name) {
		JComboBox<String> result = new JComboBox<String>(name, getUnits(), 40, false, false);
		sizeComposite.addChild(result, null);
		return result;
	}

	private List<JComboBox.Item<String>> getUnits() {
		List<JComboBox.Item<String>> items = new ArrayList<JComboBox.Item<String>>();
		// The item data, PX or PCT, is what getSelectedItemData returns and what the unit fields
		// store.
		items.add(new JComboBox.ComboBoxItem(Localization.getString("dialog.resizeimage.units.px"), PX,
				null, null, PX, null));
		items.add(new JComboBox.ComboBoxItem(Localization.getString("dialog.resizeimage.units.pct"), PCT,
				null, null, PCT, null));
		return items;
	}

	/**
	 * Content Interface:
	 */
	@Override
	protected IHTMLJsWidget getContent() {
		return topLevelComposite;
	}

	/**
	 * Page Interface:
	 */
	@Override
	protected IJSCallback getOkCallBack() {
		return new IJSCallback() {
			@Override
			public void callBack() {
				// On a validation failure the alert has been shown and the dialog callback is not
				// invoked.
				if (applyValues(false)) {
					callback();
				}
			}
		};
	}

	@Override
	public IJSCallback getCancelCallBack() {
		return new IJSCallback() {
			public void callBack() {
				// Cancel undoes the silent previews through the resizer.
				imageResizer.rollback();
				callback();
			}
		};
	}

	@Override
	protected IJSCallback getSaveCallBack() {
		return null;
	}

	/**
	 * Below 1 gives validation1, 1 to 9999 is accepted, 10000 and above gives validation3; a parse
	 * failure or any exception, such as unboxing a null parse result, gives validation2.
	 */
	private String getValidationMessage(String attributeName, String attributeValue) {
		try {
			Integer value = IntegerParser.instance().parse(attributeValue);
			if (value < 1) {
				return Localization.getString("dialog.resizeimage.validation1", attributeName);
			} else if (value < 10000) {
				return null;
			}
			return Localization.getString("dialog.resizeimage.validation3", attributeName);
		} catch (Exception e) {
			return Localization.getString("dialog.resizeimage.validation2", attributeName);
		}
	}

	/**
	 * Height is checked first, so only its message is shown while both fields are invalid.
	 */
	private String validate() {
		String result = getValidationMessage(Localization.getString("dialog.resizeimage.attribute.height.name"),
				height.getValue());
		if (result != null) {
			return result;
		}
		return getValidationMessage(Localization.getString("dialog.resizeimage.attribute.width.name"),
				width.getValue());
	}

	private void callback() {
		if (callback != null) {
			callback.callBack();
		}
	}

	@Override
	protected String getTitle() {
		return Localization.getString("dialog.resizeimage.title");
	}

	@Override
	protected String getTitleImage() {
		return null;
	}

	@Override
	protected boolean showCancelButton() {
		return true;
	}

	/**
	 * Validates only when not silent, then converts to pixels; e.g. in percent mode 50% of an
	 * original height of 300 passes 150. Returns false only when validation fails.
	 */
	protected boolean applyValues(boolean silent) {
		if (!silent) {
			String message = validate();
			if (message != null) {
				JSSharedUtil.alert(message);
				return false;
			}
		}
		int h, w;
		if (PX.equals(heightUnitValue)) {
			h = heightValue;
			w = widthValue;
		} else {
			h = (getOriginalHeight() * heightValue) / 100;
			w = (getOriginalWidth() * widthValue) / 100;
		}
		imageResizer.apply(h, w, silent);
		return true;
	}

	/* css definitions */
	/**
	 * All css class names has to be specified here
	 */
	public interface CSS extends CssResource {
		String LabelStyleClass();

		String KeepAspectRationClass();
	}

	protected interface CssBundle extends ClientBundle {
		@Source("JSImageSizeDialogPage.css")
		CSS css();
	}

	/**
	 * Created on the first css2 call and reused, so the stylesheet is injected once.
	 */
	private static JSImageSizeDialogPage.CssBundle CSSB;

	public final static CSS css2() {
		if (CSSB == null) {
			CSSB = (CssBundle) GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	/**
	 * Source of the original size and target of every resize; apply always receives pixel values,
	 * with silent true for live previews and false for OK.
	 */
	public interface ImageResizer {
		int getHeight();

		int getWidth();

		void apply(int height, int width, boolean silent);

		void fitToWidth();

		void rollback();
		
		void reset();
	}
}
