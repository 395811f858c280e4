package com.cydevia.alm.shared.api.model.attachment;

import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference to an attachment: the reference of the object holding it and the attachment's name
 * there.
 */
public abstract class AttachmentReference<R extends ModelObjectReference> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private R containerReference;
	private String name;

	/**
	 * Leaves both fields null; hashCode needs both to be set.
	 */
	protected AttachmentReference()
	{
	}

	protected AttachmentReference(@NotNull R containerReference, @NotNull String name)
	{
		this.containerReference = containerReference;
		this.name = name;
	}

	/**
	 * Reference of the object that holds the attachment.
	 */
	@NotNull
	public R containerReference()
	{
		return this.containerReference;
	}

	@NotNull
	public String name()
	{
		return this.name;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields equals compares, so equal references hash alike.
		return 31 * this.containerReference.hashCode() + this.name.hashCode();
	}

	@Override
	public boolean equals(@Nullable Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// Classes are compared exactly, so references of two different subclasses are never equal,
		// even with the same container and name.
		if (obj == null || obj.getClass() != getClass())
		{
			return false;
		}
		AttachmentReference<?> other = (AttachmentReference<?>) obj;
		return ObjectUtils.areEqual(this.containerReference, other.containerReference) && ObjectUtils.areEqual(this.name, other.name);
	}

	@Override
	public String toString()
	{
		// For example, the container reference followed by ": image.png".
		return this.containerReference + ": " + this.name;
	}
}
