/*
 * Adapts a stored hyperlink structure to the Hyperlink API, with its fields read through the given
 * transaction and the object that holds the hyperlink. The field set is built once per instance,
 * while each render call builds a fresh renderer.
 */
package com.cydevia.alm.server.api.model.hyperlink;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.hyperlink.Hyperlink;
import com.cydevia.alm.shared.api.model.hyperlink.HyperlinkFields;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IHyperlinkStruct;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public class ProxyHyperlink implements Hyperlink {
	
	@NotNull
	private final IHyperlinkStruct structure; 
	@NotNull
	private final InternalReadOnlyTransaction transaction;
	@NotNull
	private final ProxyHyperlinkFields fields;
	
	public ProxyHyperlink(@NotNull IHyperlinkStruct structure, @NotNull IPObject containerObject, @NotNull InternalReadOnlyTransaction transaction) {
		this.structure = structure;
		this.transaction = transaction;
		fields = new ProxyHyperlinkFields(structure, containerObject, transaction);
	}
	
	@Override
	@NotNull
	public HyperlinkFields fields() {
		return this.fields;
	}

	@Override
	@NotNull
	public Renderer<? extends Renderer> render() {
		// A new renderer on each call keeps configuration set on one renderer from affecting
		// another.
		return new HyperlinkRendererImpl(this.transaction.context(), this);
	}

}
