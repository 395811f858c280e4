/*
 * Creates the input widgets of the shared UI layer, each returned non-null: single-line, password
 * and validated inputs, text areas, a search component, combos, radio groups, file upload, and
 * date widgets. dateOnly returns the composite SharedDateOnlyInput, whose parts, a plain input and
 * a date picker, are also offered here on their own. combo and popupList are generic over
 * SharedItem.
 */
package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.widget.button.SharedInputValidation;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedHighlightTextArea;
import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedInputFactory {

	@NotNull
	SharedInput plain();

	@NotNull
	SharedInput password();

	@NotNull
	SharedInputValidation inputValidation(@NotNull SharedInputValidation.ValueValidator validator);

	@NotNull
	SharedTextArea textArea();

	@NotNull
	SharedHighlightTextArea hightlightTextArea(@Nullable String placeHolder, @Nullable String type);

	@NotNull
	SharedRichTextArea richTextArea(boolean editable);

	@NotNull
	SharedRichTextPreview richTextPreview();

	@NotNull
	SharedSearchComponent search();

	@NotNull
	SharedDateOnlyInput dateOnly();

	@NotNull
	SharedDatePicker datePicker();

	@NotNull
	<E extends SharedItem> SharedCombo<E> combo();

	@NotNull
	<E extends SharedItem> SharedPopupList<E> popupList();

	@NotNull
	SharedRadioButtonGroup radioButtonGroup();

	@NotNull
	SharedFileUpload fileUpload();

}
