/*
 * Renders a model object's current status as buttons drawn from an enumeration scoped to the
 * object. Subclasses supply the object, the enumeration, the selected option, its finish date and
 * the confirmation texts, and the constructor reads these once into fields. render then picks one
 * layout: a single colored table for PDF, a single div for print, a read-only single button for
 * historical objects, or otherwise a row with one cell per option. Only buttons for editable,
 * non-historical objects carry the data attributes that name the action id and the confirmation
 * dialog.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.server.api.model.rp.widget.AbstractWidgetRenderer;
import com.cydevia.alm.shared.api.ScopeWithTypeSelector;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.ui.shared.LinearGradientColor;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders the status of a model object as a row of buttons
 *
 */
public abstract class StatusButtonWidgetRenderer<T extends ModelObject> extends AbstractWidgetRenderer {

	/**
	 * Evaluated after the superclass constructor returns but before the subclass constructor body
	 * and the subclass field initializers run, so getObject overrides must not depend on subclass
	 * fields.
	 */
	private T object = getObject();

	@Nullable
	protected abstract T getObject();

	@NotNull
	protected abstract ScopeWithTypeSelector<Enumeration> getEnumeration();

	@Nullable
	protected abstract EnumOption getSelectedOption(@NotNull T value);

	@Nullable
	protected abstract String getFinishedOn(@NotNull T value);

	/**
	 * Stays null when there is no object, and render treats that the same as an empty list.
	 */
	private IterableWithSize<EnumOption> options;
	@Nullable
	private String selectedId;
	@Nullable
	private String finishedOn;
	private boolean hasPermission;

	public StatusButtonWidgetRenderer(@NotNull RichPageWidgetCommonContext context) {
		super(context);
		// With no object, options, selectedId and finishedOn stay null and hasPermission stays
		// false.
		if (object != null) {
			IterableWithSize<EnumOption> allOptions = getEnumeration().forScope(object.getReference().scope()).options();
			options = allOptions;
			EnumOption option = getSelectedOption(object);
			// The finish date is read only when some status is selected, because it is only ever
			// displayed under the selected button.
			if (option != null) {
				selectedId = option.id();
				finishedOn = getFinishedOn(object);
			}
			hasPermission = object.can().modify();
		}
	}

	@Override
	protected void render(@NotNull HtmlFragmentBuilder builder) {
		// Nothing is drawn when there is no object or when the enumeration for its scope has no
		// options.
		if (options == null || options.isEmpty()) {
			return;
		}
		if (context.target().isPdf()) {
			buildPdfButton(builder);
		} else if (context.target().isPrint()) {
			buildPrintButton(builder);
		} else {
			if (isHistory(object)) {
				buildHistoricalView(builder);
			} else {
				buildTableOfButtons(builder);
			}
		}
	}

	/**
	 * PDF output shows only the selected status in the selected color's PDF style. It always
	 * passes selected as true, so the finish date is printed.
	 */
	private void buildPdfButton(@NotNull HtmlFragmentBuilder builder) {
		EnumOption selectedOption = getSelectedOption(object);
		if (selectedOption == null) {
			return;
		}
		HtmlTagBuilder table = builder.tag().table();
		table.attributes().className("cydevia-StatusButtonExtension-buttons-pdf");
		LinearGradientColor color = getButtonColor(selectedOption, true);
		table.attributes().style(color.getPdfStyle());
		buildLabelContent(table, selectedOption, color.getTextStyle());
		buildDateContent(table, color.getTextStyle(), true);
	}

	private void buildPrintButton(@NotNull HtmlFragmentBuilder builder) {
		EnumOption selectedOption = getSelectedOption(object);
		if (selectedOption == null) {
			return;
		}
		HtmlTagBuilder div = builder.tag().div();
		div.attributes().className("cydevia-StatusButtonExtension-buttons cydevia-StatusButtonExtension-buttons-standAlone cydevia-StatusButtonExtension-buttons-print");
		LinearGradientColor color = new LinearGradientColor(selectedOption.fields().color().get(), true, context.sharedContext().browserType());
		div.attributes().style(color.getPrintStyle());
		buildButtonContent(div.append().tag().table(), selectedOption, color.getPrintTextStyle());
	}

	/**
	 * A historical object gets a single read-only button for its status, with no action
	 * attributes.
	 */
	private void buildHistoricalView(@NotNull HtmlFragmentBuilder builder) {
		EnumOption selectedOption = getSelectedOption(object);
		if (selectedOption == null) {
			return;
		}
		HtmlTagBuilder div = builder.tag().div();
		div.attributes().className("cydevia-StatusButtonExtension-buttons cydevia-StatusButtonExtension-buttons-standAlone cydevia-StatusButtonExtension-buttons-readOnly");
		LinearGradientColor color = new LinearGradientColor(selectedOption.fields().color().get(), true, context.sharedContext().browserType());
		div.attributes().style(color.getStyle());
		buildButtonContent(div.append().tag().table(), selectedOption, color.getTextStyle());
	}

	private void buildTableOfButtons(@NotNull HtmlFragmentBuilder builder) {
		HtmlTagBuilder table = builder.tag().table();
		table.attributes().className("cydevia-StatusButtonExtension-buttonsPanel");
		// The tooltip tells a user without modify rights why the buttons do nothing.
		if (!isHistory(object) && !hasPermission) {
			table.attributes().title(localization.getString("macro.general.noWritePermissionText"));
		}
		HtmlTagBuilder row = table.append().tag().tr();
		row.attributes().className("cydevia-StatusButtonExtension-tableRow");
		createAllButtons(row);
	}

	/**
	 * A selected status that is missing from the options list is prepended as the first cell. For
	 * options A, B and C with B selected, the cells are A (-isFirst), B and C (-isLast). With a
	 * selected X that is not among them, the cells are X (-isFirst), A, B and C (-isLast). A
	 * single option without a prepended cell gets only -isFirst, because continue skips the
	 * last-cell check.
	 */
	protected void createAllButtons(@NotNull HtmlTagBuilder row) {
		Iterator<EnumOption> iterator = options.iterator();

		boolean existsFirst = createSelectedOption(row);

		while (iterator.hasNext()) {
			HtmlTagBuilder cell = row.append().tag().td();
			EnumOption option = iterator.next();
			if (!existsFirst) {
				buildButton(cell, option, "-isFirst");
				existsFirst = true;
				continue;
			}
			if (!iterator.hasNext()) {
				buildButton(cell, option, "-isLast");
			} else {
				buildButton(cell, option, null);
			}
		}
	}

	/**
	 * Returns true only when it has added the first cell, which tells the loop that no option may
	 * take -isFirst.
	 */
	protected boolean createSelectedOption(@NotNull HtmlTagBuilder row) {
		if (!existsSelectedOption()) {
			EnumOption option = getSelectedOption(object);
			if (option != null) {
				HtmlTagBuilder cell = row.append().tag().td();
				buildButton(cell, option, "-isFirst");
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans the options linearly by id and returns false when no status is selected, so nothing is
	 * prepended in that case.
	 */
	private boolean existsSelectedOption() {
		if (options.isEmpty() || selectedId == null) {
			return false;
		}
		for (EnumOption enumOption : options) {
			if (enumOption.id().equals(selectedId)) {
				return true;
			}
		}
		return false;
	}

	private void buildButton(@NotNull HtmlTagBuilder cell, @NotNull EnumOption option, @Nullable String classSuffix) {
		// Action and confirmation data are written only for editable, non-historical objects, so
		// all other buttons carry no action id.
		if (hasPermission && !isHistory(object)) {
			cell.attributes().byName("data-action-id", option.id());
			cell.attributes().byName("data-confirm-title", getConfirmationDialogTitle());
			cell.attributes().byName("data-confirm-key", getConfirmKey());
			cell.attributes().byName("data-confirm-text", getConfirmationDialogMessage());
			cell.attributes().byName("data-confirm-button", getConfirmButtonLabel());
		}
		HtmlTagBuilder div = cell.append().tag().div();
		String className = "cydevia-StatusButtonExtension-buttons";
		if (classSuffix != null) {
			// With suffix -isFirst the class becomes cydevia-StatusButtonExtension-buttons
			// cydevia-StatusButtonExtension-buttons-isFirst, which keeps the base class next to
			// the modifier.
			className += (" " + className + classSuffix);
		}
		if (!hasPermission) {
			className += " cydevia-StatusButtonExtension-buttons-readOnly";
		}
		div.attributes().className(className);

		boolean selected;
		if (selectedId != null) {
			selected = selectedId.equals(option.id());
		} else {
			selected = false;
		}
		LinearGradientColor color = getButtonColor(option, selected);
		div.attributes().style(color.getStyle());
		buildButtonContent(div.append().tag().table(), option, color.getTextStyle());
	}

	protected abstract String getConfirmKey();

	protected abstract String getConfirmButtonLabel();

	@NotNull
	protected abstract String getConfirmationDialogMessage();

	@NotNull
	protected abstract String getConfirmationDialogTitle();

	/**
	 * Only the selected button uses its option's color; every other button passes a null color
	 * with selected set to false.
	 */
	@NotNull
	private LinearGradientColor getButtonColor(@NotNull EnumOption option, boolean selected) {
		return new LinearGradientColor(selected ? option.fields().color().get() : null, selected, context.sharedContext().browserType());
	}

	private void buildButtonContent(@NotNull HtmlTagBuilder table, @NotNull EnumOption option, @NotNull String textStyle) {
		table.attributes().className("cydevia-StatusButtonExtension-buttons-content");
		buildLabelContent(table, option, textStyle);
		boolean selected;
		if (selectedId != null) {
			selected = selectedId.equals(option.id());
		} else {
			selected = false;
		}
		buildDateContent(table, textStyle, selected);
	}

	private void buildLabelContent(@NotNull HtmlTagBuilder table, @NotNull EnumOption option, String textStyle) {
		HtmlTagBuilder row = table.append().tag().tr();
		HtmlTagBuilder cell = row.append().tag().td();
		cell.attributes().className("cydevia-StatusButtonExtension-buttons-content-labelCell");
		String className = "cydevia-StatusButtonExtension-buttons-labelText";
		// A label gets the -small class only if it contains a space and is longer than 10
		// characters. In Progress Now (15 characters) gets it; Implemented (11 characters, no
		// space) does not.
		if (option.label().contains(" ") && option.label().length() > 10) {
			className += "-small";
		}
		HtmlTagBuilder div = cell.append().tag().div();
		div.attributes().className(className).style(textStyle);
		div.append().text(option.label());
	}

	private void buildDateContent(@NotNull HtmlTagBuilder table, @NotNull String textStyle, boolean selected) {
		HtmlTagBuilder cell = table.append().tag().tr().append().tag().td();
		cell.attributes().className("cydevia-StatusButtonExtension-buttons-content-dateCell");
		HtmlTagBuilder div = cell.append().tag().div();
		div.attributes().className("cydevia-StatusButtonExtension-buttons-dateText").style(textStyle);
		// The date row is always appended, but only the selected button shows finishedOn in it.
		if (selected) {
			div.append().text(finishedOn);
		}
	}
}
