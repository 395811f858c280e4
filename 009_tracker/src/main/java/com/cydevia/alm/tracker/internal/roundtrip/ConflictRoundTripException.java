/*
 * Checked exception for a round-trip conflict, shown to users as a friendly error. The
 * four-argument form describes a field changed on both sides and keeps both items, the field id
 * and the rejected value. The message-only form, used when an item was deleted on the server,
 * leaves all four accessors returning null. The generated message names only the work item id and
 * the field.
 */
package com.cydevia.alm.tracker.internal.roundtrip;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.exceptions.IUserFriendlyException;

public class ConflictRoundTripException extends Exception implements IUserFriendlyException {

	private IWorkItem currentWorkItem;
	private IWorkItem oldWorkItem;
	private String fieldId;
	private Object newValue;
	
	public ConflictRoundTripException(IWorkItem currentWorkItem,
			IWorkItem oldWorkItem, String fieldId, Object newValue) {
		super(createMessage(currentWorkItem, oldWorkItem, fieldId, newValue));
		this.currentWorkItem = currentWorkItem;
		this.oldWorkItem = oldWorkItem;
		this.fieldId = fieldId;
		this.newValue = newValue;
	}

	public ConflictRoundTripException(String msg) {
		super(msg);
	}

	private static String createMessage(IWorkItem currentWorkItem,
			IWorkItem oldWorkItem, String fieldId, Object newValue) {
		// Reads the id of the current work item, so this form needs a non-null current item.
		return String.format("Conflict detected: work item=%s, field=%s", currentWorkItem.getId(), fieldId);  
	}

	public IWorkItem getCurrentWorkItem() {
		return currentWorkItem;
	}

	public IWorkItem getOldWorkItem() {
		return oldWorkItem;
	}

	public String getFieldId() {
		return fieldId;
	}

	public Object getNewValue() {
		return newValue;
	}
	
}
