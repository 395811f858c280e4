/*
 * Exposes a multi-valued hyperlink field of a persistent object. The stored value, an iterable of
 * hyperlink structures, is presented as ProxyHyperlink objects, rendered with the generic iterable
 * renderer, and compared element by element through a key of role option id and URI.
 */
package com.cydevia.alm.server.api.model.hyperlink;

import com.cydevia.alm.server.api.model.fields.IterableFieldDifferences;
import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.hyperlink.Hyperlink;
import com.cydevia.alm.shared.api.model.hyperlink.HyperlinksField;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IHyperlinkStruct;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ProxyHyperlinksField extends ProxyIterableField<IPObject, Hyperlink> implements HyperlinksField {

	/**
	 * The key is a two-element list of role option id and uri; since ArrayList equality is
	 * element-wise, two hyperlinks with role "ref" and uri "a/b.txt" give equal keys even when
	 * they come from different structures. The delegate holds no state, so one static instance
	 * serves every field.
	 */
	public static final IterableFieldDifferences.Delegate<Hyperlink> compareDelegate = new IterableFieldDifferences.Delegate<Hyperlink>() {
		@NotNull
		@Override
		public Object getCompareKey(@NotNull Hyperlink element) {
			ArrayList<String> result = new ArrayList<String>(2);
			result.add(element.fields().role().optionId());
			result.add(element.fields().uri().get());
			return result;
		}
	};

	public ProxyHyperlinksField(@NotNull String id, @NotNull IPObject object, @NotNull InternalReadOnlyTransaction transaction) {
		super(id, object, transaction);
	}

	@NotNull
	@Override
	protected RendererOfIterable renderImpl() {
		return new RendererOfIterableImpl<Hyperlink>(this.getUiContext(), this);
	}

	@Override
	@NotNull
	@SuppressWarnings("unchecked")
	protected IterableWithSize<Hyperlink> getIterable() {
		// The stored value is read again on each call; the unchecked cast assumes it is an
		// iterable of IHyperlinkStruct.
		final StrictList<IHyperlinkStruct> source = new StrictListImpl<IHyperlinkStruct>((Iterable<IHyperlinkStruct>) object.getValue(id));
		return new LazyWrappingIterable<IHyperlinkStruct, Hyperlink>(source) {
			@NotNull
			@Override
			protected Hyperlink wrap(@NotNull IHyperlinkStruct original) {
				// The owning object is passed as the container, which ProxyHyperlinkFields hands
				// on to the role field.
				return new ProxyHyperlink(original, object, transaction);
			}
		};
	}

	@Override
	@NotNull
	protected IterableFieldDifferences.Delegate<Hyperlink> createCompareDelegate() {
		return compareDelegate;
	}
}
