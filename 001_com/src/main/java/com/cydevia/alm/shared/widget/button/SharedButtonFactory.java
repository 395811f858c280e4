/*
 * Creates each button-like widget: plain, inline and table-based buttons, menu buttons and menu
 * items, plain and table-based toggles, a checkbox, a link button for a URL, multi-value and
 * single-value selectors, a tab switch and a paragraph with a link.
 */
package com.cydevia.alm.shared.widget.button;

import org.jetbrains.annotations.NotNull;

public interface SharedButtonFactory {

    @NotNull
    SharedButton plain();

    @NotNull
    SharedButton inline();

    @NotNull
    SharedButton tableBased();

    @NotNull
    SharedMenuButton menuButton();

    @NotNull
    SharedMenuItem menuItem(@NotNull String text);

    @NotNull
    SharedToggleButton toggle();

    @NotNull
    SharedToggleButton toggleTableBased();

    @NotNull
    SharedCheckbox checkbox();

    @NotNull
    SharedLinkButton linkButton(@NotNull String url);

    @NotNull
    SharedMultiValueSelector multiValueSelector();

    @NotNull
    SharedRadioButtonGroup singleValueSelector();

    @NotNull
    SharedSwitch tabSwitch();

    @NotNull
    SharedParagraphWithLink paragraphWithLink();

}
