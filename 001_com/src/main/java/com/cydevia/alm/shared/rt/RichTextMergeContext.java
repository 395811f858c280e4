/*
 * Bundles the original, current and client rendering contexts of a three-way merge, and refuses
 * construction when any two are the same object. setPersistContext gives all three the same
 * persist context through their dle() parts.
 */
package com.cydevia.alm.shared.rt;

import com.cydevia.alm.shared.dle.DlePersistContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextMergeContext {

	public RichTextMergeContext(@NotNull RichTextRenderingContext original, @NotNull RichTextRenderingContext current, @NotNull RichTextRenderingContext client) {
		this.original = original;
		this.current = current;
		this.client = client;
		// Identity comparison only: two distinct context objects that are equal still pass.
		if ((original == current) || (current == client) || (client == original)) {
			throw new IllegalArgumentException("All must be unique instances.");
		}
	}
	@NotNull
	public final RichTextRenderingContext original;
	@NotNull
	public final RichTextRenderingContext current;
	@NotNull
	public final RichTextRenderingContext client;
	
	public void setPersistContext(@Nullable DlePersistContext pContext) {
		original.dle().setPersistContext(pContext);
		current.dle().setPersistContext(pContext);
		client.dle().setPersistContext(pContext);
	}
}
