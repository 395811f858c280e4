/*
 * Extends part id generation with work-item element ids for a document's project: creating fresh
 * ids, converting an existing id into a new work item's id, and narrowing switchToClientMode to
 * return this type.
 */
package com.cydevia.alm.shared.dle.document;

import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;

import org.jetbrains.annotations.NotNull;

public interface DlePartIdGenerator extends PartIdGenerator {

	@NotNull
	String getDocumentProjectId();

	void convertToNewWorkItem(@NotNull DocumentWorkItemElementIdHandler existing);

	@NotNull
	DocumentWorkItemElementIdHandler genereateNewWorkItemElementId();

	@Override
	@NotNull
	DlePartIdGenerator switchToClientMode();

}
