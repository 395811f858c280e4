/*
 * Checks, before a test record is resumed or tested again, whether the test case has changed since
 * that record was made. If so, it shows a confirmation dialog that gets the callback as its
 * confirm action; otherwise it runs the callback at once. changeDetected reports whether a warning
 * was shown.
 */
package com.cydevia.alm.ui.client.forms.extensions.executetest;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.composite.SharedConfirmationDialog;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

public class TestCaseModificationChecker {
	@NotNull
	private final UiContext context;
	@NotNull
	private final ExecuteTestPanel panel;
	@NotNull
	private final Runnable callback;

	private boolean changeDetected;

	public TestCaseModificationChecker(@NotNull ExecuteTestPanel panel, @NotNull UiContext context, @NotNull Runnable callback) {
		this.panel = panel;
		this.context = context;
		this.callback = callback;
	}

	public void execute() {
		// The panel must already hold a selected record.
		final TestRecordStructure selectedRecord = ObjectUtils.notNull(this.panel.record);
		final Revision plannedRevision = Revision.fromString(this.panel.plannedTestCaseRevision);

		if (selectedRecord.isPaused()) {
			final Revision pausedRevision = Revision.fromString(selectedRecord.testCaseRevision);
			final Revision lastRevision = Revision.fromString(this.panel.data.lastTestCaseRevision);

			boolean warn;
			// With a HEAD plan both numbers are compared, e.g. paused at 10 and last at 12 warns;
			// a HEAD value on either side throws.
			if (plannedRevision.isHead()) {
				warn = pausedRevision.getNumber() < lastRevision.getNumber();
			} else {
				// With a pinned plan, a warning is shown unless any revision is allowed or the
				// paused revision matches the plan.
				warn = !this.panel.allowExecutionFromAnyRevision && !pausedRevision.equals(plannedRevision);
			}

			if (warn) {
				this.changeDetected = true;
				showResumeModifiedTestCaseWarning();
				return;
			}
		} else if (selectedRecord.isExecuted()) {
			final Revision testedRevision = Revision.fromString(selectedRecord.testCaseRevision);
			final Revision actualRevision = Revision.fromString(this.panel.data.testCaseReference.actualRevision());
			final Revision requestedRevision = Revision.fromString(this.panel.data.testCaseReference.requestedRevision());

			boolean warn;
			// An executed record is checked only when the requested revision is the planned one;
			// any other requested revision never warns.
			if (plannedRevision.equals(requestedRevision)) {
				if (plannedRevision.isHead()) {
					warn = testedRevision.getNumber() < actualRevision.getNumber();
				} else {
					warn = !testedRevision.equals(plannedRevision);
				}
			} else {
				warn = false;
			}

			if (warn) {
				this.changeDetected = true;
				showRetestModifiedTestCaseWarning();
				return;
			}
		}

		// Also reached for a record that is neither paused nor executed.
		this.callback.run();
	}

	public boolean changeDetected() {
		return this.changeDetected;
	}

	private void showResumeModifiedTestCaseWarning() {
		final String message = Localization.getString("core.testing.resumeModifiedTestCaseConfirmation.text");
		final SharedConfirmationDialog dialog = context.create().composite().confirmationDialog(message, this.callback);

		dialog.title(context.localization().getString("core.testing.resumeModifiedTestCaseConfirmation.title"));
		dialog.setConfirmationButtonLabelAndTooltip(context.localization().getString("core.testing.resumeModifiedTestCaseConfirmation.button"), null);

		// Each dialog has its own don't-show-again key, so suppressing one dialog leaves the other
		// in place.
		dialog.addDontShowAgainCheckbox("cydevia.executeTestRevisionCheck");

		configureAndShow(dialog);
	}

	private void showRetestModifiedTestCaseWarning() {
		final String message = Localization.getString("core.testing.retestModifiedTestCaseConfirmation.text");
		final SharedConfirmationDialog dialog = this.context.create().composite().confirmationDialog(message, this.callback);

		dialog.title(this.context.localization().getString("core.testing.retestModifiedTestCaseConfirmation.title"));
		dialog.setConfirmationButtonLabelAndTooltip(this.context.localization().getString("core.testing.retestModifiedTestCaseConfirmation.button"), null);

		dialog.addDontShowAgainCheckbox("cydevia.retestTestRevisionCheck");

		configureAndShow(dialog);
	}

	private void configureAndShow(@NotNull SharedConfirmationDialog dialog) {
		dialog.setResizeable(true);
		dialog.addCancelButton(null);
		dialog.show(null);
	}
}
