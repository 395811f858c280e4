/*
 * Makes a test-run reference field updatable: set() returns a selector whose reference() resolves
 * the chosen reference in the field's transaction, stores that run in the field through the
 * inherited set(TestRun) and returns it.
 */
package com.cydevia.alm.server.api.model.tr;

import com.cydevia.alm.server.api.model.fields.ProxyObjectReferenceField;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.TestRunSelector;
import com.cydevia.alm.shared.api.model.tr.UpdatableTestRunField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public final class ProxyUpdatableTestRunField extends
		ProxyObjectReferenceField<TestRun, TestRunReference, TestRunSelector<TestRun>> implements UpdatableTestRunField {
	ProxyUpdatableTestRunField(@NotNull String id, @NotNull IPObject object, @NotNull InternalReadOnlyTransaction transaction) {
		super(id, object, transaction);
	}

	@Override
	public @NotNull TestRunSelector<TestRun> set() {
		return new TestRunSelectorImpl<TestRun>() {

			@Override
			public @NotNull TestRun reference(@NotNull TestRunReference selected) {
				// Resolving in the field's own transaction keeps the stored run tied to the same
				// transaction as the field.
				TestRun testRun = selected.getOriginal(transaction);
				ProxyUpdatableTestRunField.this.set(testRun);
				return testRun;
			}
		};
	}

}
