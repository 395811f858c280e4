/*
 * Creates the client implementations of the shared button family, returning a new instance on
 * every call. Plain and inline buttons differ only in the element the button is built on, div
 * versus span, and the two toggle variants differ only in the table-based flag. The UI context
 * given to the constructor goes to the multi-value selector and creates a fresh context for each
 * tab switch. The toggle buttons receive this factory itself.
 */
package com.cydevia.alm.client.widget.button;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedButtonFactory;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.button.SharedLinkButton;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.SharedParagraphWithLink;
import com.cydevia.alm.shared.widget.button.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.button.SharedSwitch;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;

import org.jetbrains.annotations.NotNull;

public class ClientButtonFactory implements SharedButtonFactory {

	/**
	 * Used only by the multi-value selector and tab switch builders; no other product receives it.
	 */
	@NotNull
	private final UiContext context;

	public ClientButtonFactory(@NotNull final UiContext context) {
		this.context = context;
	}

	@Override
	@NotNull
	public SharedButton plain() {
		return new ClientButton(false);
	}

	@Override
	@NotNull
	public SharedButton inline() {
		return new ClientButton(true);
	}

	@Override
	@NotNull
	public SharedButton tableBased() {
		return new ClientTableButton();
	}

	@Override
	@NotNull
	public SharedToggleButton toggle() {
		return new ClientToggleButton(this, false);
	}

	@Override
	@NotNull
	public SharedToggleButton toggleTableBased() {
		return new ClientToggleButton(this, true);
	}

	@Override
	@NotNull
	public SharedCheckbox checkbox() {
		return new ClientCheckbox();
	}

	@Override
	@NotNull
	public ClientMultiValueSelector multiValueSelector() {
		return new ClientMultiValueSelector<>(this.context);
	}

	@Override
	@NotNull
	public SharedRadioButtonGroup singleValueSelector() {
		// The radio button group is the shared implementation, built without any client-specific
		// argument.
		return new SharedRadioButtonGroup();
	}

	@Override
	@NotNull
	public SharedSwitch tabSwitch() {
		return new ClientSwitch(context.create());
	}

	@Override
	@NotNull
	public SharedMenuButton menuButton() {
		return new ClientMenuButton();
	}

	@Override
	@NotNull
	public SharedMenuItem menuItem(@NotNull final String label) {
		return new ClientMenuItem(label);
	}

	@Override
	@NotNull
	public SharedLinkButton linkButton(@NotNull final String href) {
		return new ClientLinkButton(href);
	}

    @Override
    @NotNull public SharedParagraphWithLink paragraphWithLink() {
        return new ClientParagraphWithLink();
    }

}
