/*
 * Identifies an attachment by its id plus a flag that selects the attachment: or workitemimg:
 * prefix of the persisted form; both fields take part in equality and hashing.
 */
package com.cydevia.alm.tracker.internal.model;

import org.jetbrains.annotations.NotNull;

public class AttachmentId implements IAttachmentId {

	private String id;
	private boolean document;

	public AttachmentId(final String id, final boolean document) {
		// Null ids are rejected here, which lets equals call id.equals without a null check.
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}
		this.id = id;
		this.document = document;
	}

	@Override
	@NotNull
	public String getId() {
		return id;
	}

	@Override
	public boolean isDocument() {
		return document;
	}

	@Override
	@NotNull
	public String getPersistedId() {
		// Example: id "a1" with document true gives "attachment:a1", and with false gives
		// "workitemimg:a1".
		return (isDocument() ? "attachment:" : "workitemimg:") + id;
	}

	@Override
	public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same two fields that equals compares, so equal ids with equal flags get equal
        // hash codes.
        result = prime * result + (document ? 1231 : 1237);
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
	}

	@Override
	public boolean equals(final Object obj) {
        if (!(obj instanceof AttachmentId)) {
            return false;
        }
        final AttachmentId other = (AttachmentId) obj;
        if (!id.equals(other.id)) {
            return false;
        }
        if (document != other.document) {
            return false;
        }
        return true;
	}

	@Override
	public String toString() {
		return "AttachmentId" + "[" + getPersistedId() + "]";
	}
}
