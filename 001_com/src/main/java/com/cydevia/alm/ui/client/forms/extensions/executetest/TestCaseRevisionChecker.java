package com.cydevia.alm.ui.client.forms.extensions.executetest;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.composite.SharedDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks if treated {@link ExecuteTestPanel} references to default revision,
 * whether the test case is now in different revision. Provides user with option
 * to reload the panel in the right revision.
 */
public class TestCaseRevisionChecker {
	@NotNull
	private final UiContext context;
	private final ExecuteTestPanel panel;
	@NotNull
	private ReloadCallback reloadCallback;
	@Nullable
	private Revision lastExpectedRevision;

	/**
	 * {@link ReloadCallback#reload(String)} will be called in case user confirms she wants to reload in correct revision
	 */
	public TestCaseRevisionChecker(@Nullable ExecuteTestPanel panel, @NotNull UiContext context, @NotNull ReloadCallback reloadCallback) {
		this.panel = panel;
		this.context = context;
		this.reloadCallback = reloadCallback;
	}

	/**
	 * @return true in case the {@link ExecuteTestPanel} is inconsistent with test case
	 */
	public boolean checkReloadNeeded() {
		// A missing panel never needs a reload.
		if (this.panel == null) {
			return false;
		}
		Revision expectedRevision = Revision.fromString(null);
		final Revision requestedRevision = Revision.fromString(this.panel.data.testCaseReference.requestedRevision());
		final Revision plannedRevision = Revision.fromString(this.panel.plannedTestCaseRevision);

		boolean reloadNeeded = false;

		if (this.panel.isPaused()) {
			final Revision pausedRevision = Revision.fromString(this.panel.record.testCaseRevision);
			final Revision lastRevision = Revision.fromString(this.panel.data.lastTestCaseRevision);

			// A paused run viewed at HEAD stays at HEAD unless the test case changed after the
			// pause, that is unless the paused number is below the last number. Otherwise the
			// expected revision is the paused one. Both revisions must be numeric.
			if (requestedRevision.isHead() && pausedRevision.getNumber() >= lastRevision.getNumber()) {
				// HEAD is kept also when the paused revision equals the planned one, so that no
				// reload away from it is forced.
				expectedRevision = Revision.fromString(null);
			} else {
				expectedRevision = pausedRevision;
			}
			reloadNeeded = !requestedRevision.equals(expectedRevision);
		} else {
			expectedRevision = plannedRevision;
			// When any revision is allowed, a non-paused panel never reloads, but the expected
			// revision is still recorded.
			reloadNeeded = !this.panel.allowExecutionFromAnyRevision && !requestedRevision.equals(expectedRevision);
		}

		if (reloadNeeded) {
			displayWrongRevisionDialog(expectedRevision, requestedRevision);
		}

		// This is stored even when no reload is needed, so getLastExpectedRevision() is valid
		// after any call.
		this.lastExpectedRevision = expectedRevision;
		return reloadNeeded;
	}

	@NotNull
	public Revision getLastExpectedRevision() {
		final Revision result = this.lastExpectedRevision;
		if (result == null) {
			throw new IllegalStateException("checkReloadNeeded() was not called yet");
		}
		return result;
	}

	private void displayWrongRevisionDialog(@NotNull final Revision expectedRevision, @NotNull final Revision requestedRevision) {
		SharedDialog dialog = this.context.create().composite().dialog();
		dialog.title(this.context.localization().getString("core.testing.testCaseInWrongRevision.title"));

		String text = this.context.localization().getString("core.testing.testCaseInWrongRevision.text", new String[] { expectedRevision.getLabel(this.context), requestedRevision.getLabel(this.context) });
		dialog.setContent(this.context.create().simple().htmlLabel(text));

		dialog.addGreenButton(this.context.localization().getString("definition.ok"), true).addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				// A null value asks for a reload at HEAD.
				TestCaseRevisionChecker.this.reloadCallback.reload(expectedRevision.asString());
			}
		});
		dialog.addButton(this.context.localization().getString("definition.cancel"), true);
		dialog.show(null);
	}

	public interface ReloadCallback {

		void reload(@Nullable String newRevision);
	}
}
