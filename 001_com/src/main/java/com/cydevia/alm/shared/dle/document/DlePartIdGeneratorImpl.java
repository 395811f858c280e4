/*
 * Produces work-item element ids for one document project, numbering new work items with a counter
 * held by each instance, on top of the base part id generator.
 */
package com.cydevia.alm.shared.dle.document;

import com.cydevia.alm.shared.rt.document.PartIdGeneratorImpl;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;

import org.jetbrains.annotations.NotNull;

public class DlePartIdGeneratorImpl extends PartIdGeneratorImpl implements DlePartIdGenerator {

	private String documentProjectId;

	/**
	 * Starts at zero and is incremented before use, so the first new work item gets id "1" and the
	 * second "2".
	 */
	private int workItemIdCounter;

	protected DlePartIdGeneratorImpl() {
	}

	public DlePartIdGeneratorImpl(@NotNull String documentProjectId) {
		this.documentProjectId = documentProjectId;
	}

	@Override
	@NotNull
	public String getDocumentProjectId() {
		return documentProjectId;
	}

	@Override
	@NotNull
	public DlePartIdGenerator switchToClientMode() {
		// Switches the base generator's mode and returns this same instance.
		super.switchToClientMode();
		return this;
	}

	@Override
	@NotNull
	public DocumentWorkItemElementIdHandler genereateNewWorkItemElementId() {
		DocumentWorkItemElementIdHandler id = DocumentWorkItemElementIdHandler.create(documentProjectId);
		id.setNew(false);
		// The handler is created for documentProjectId, then marked new and non-external and given
		// the next counter value.
		convertToNewWorkItem(id);
		return id;
	}

	@Override
	public void convertToNewWorkItem(@NotNull DocumentWorkItemElementIdHandler existing) {
		existing.setNew(true);
		existing.setExternal(false);
		workItemIdCounter++;
		existing.setId(workItemIdCounter + "");
	}
}
