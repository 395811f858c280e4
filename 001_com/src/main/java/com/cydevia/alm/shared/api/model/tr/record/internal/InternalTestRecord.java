/*
 * Adds to TestRecord an internal accessor for its test steps, taking a boolean beautify flag and
 * never returning null.
 */
package com.cydevia.alm.shared.api.model.tr.record.internal;

import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordSteps;

import org.jetbrains.annotations.NotNull;

public interface InternalTestRecord extends TestRecord {
	
	@NotNull
	TestRecordSteps testSteps(boolean beautify);

}
