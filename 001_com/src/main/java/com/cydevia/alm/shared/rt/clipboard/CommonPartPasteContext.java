/*
 * Paste context that tracks part IDs, so a paste can tell whether an ID is already in the document
 * or queued to be added. It also compares the clipboard source with the current model reference.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class CommonPartPasteContext<C extends CommonEventContextWithParts> extends RichTextPasteContext<C> {

	/**
	 * Insertion-ordered IDs announced through partWillBeAdded; cleared on reset.
	 */
	@NotNull
	private final Set<String> partsWhichWillBeAdded = new LinkedHashSet<String>();

	/**
	 * Built lazily from the document's parts on the first lookup and kept across reset.
	 */
	private StrictHashSet<String> existingPartIds;

	public CommonPartPasteContext(@NotNull C eventContext, @NotNull SourceOfPasteProvider sourceProvider) {
		super(eventContext, sourceProvider);
	}

	@Override
	public void reset() {
		partsWhichWillBeAdded.clear();
		super.reset();
	}

	@Override
	public boolean isFromSameDocument() {
		return sourceProvider.isFromSameDocument(getReference());
	}

	@Override
	public boolean isFromSameScope() {
		return getReference().scope().equals(sourceProvider.getSourceScope());
	}

	@NotNull
	private ModelObjectReference getReference() {
		return getEventContext().getCommonModel().getReference();
	}

	public boolean documentContainsPart(@NotNull String partId) {
		// Queued IDs are checked first, so the existing-ID set is only built when no queued ID
		// matches.
		if (partsWhichWillBeAdded.contains(partId) || getExistingPartIds().contains(partId)) {
			return true;
		} else {
			return false;
		}
	}

	@NotNull
	private StrictHashSet<String> getExistingPartIds() {
		if (existingPartIds == null) {
			existingPartIds = getEventContext().getParts().find().allPartIds();
		}
		return existingPartIds;
	}

	public void partWillBeAdded(@NotNull CommonRichTextPart part) {
		partsWhichWillBeAdded.add(part.getId());
	}

}
