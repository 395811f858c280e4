/*
 * Multi-value enum editor whose options are fetched asynchronously. The constructor sends the
 * parameter's SharedEnumOptionsRequest to the universal service. The callback keeps the filled
 * request and builds the UI from its result, keyed by option reference id. updateUi reuses the
 * held request while the parameter accepts it and otherwise asks the server again, and
 * availableItems reads the same held result.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.api.model.eo.internal.SharedEnumOptionItem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictTransformer;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;

public class MultiEnumUi extends AbstractMultiEnumUi<EnumParameterImpl, EnumParameterEditor> {
    /**
     * Last server answer that the parameter accepted; it is null until the first accepted
     * callback.
     */
    private SharedEnumOptionsRequest request;

    public MultiEnumUi(@NotNull EnumParameterEditor editor) {
        super(editor);
        requestUi();
    }

    private void requestUi() {
        editor.getContext().service().universalService().initialize(parameter.createRequest(), new RPCWidgetCallback<SharedEnumOptionsRequest>(null, editor.getRpcContentWrapper(), false) {
            @Override
            public void callback(SharedEnumOptionsRequest result) {
            // Drops the answer if the editor's content was detached while the call was in flight.
            if (!editor.getRpcContentWrapper().isStillAttached()) {
                return;
            }
			// Answers that parameter.isCompatible rejects are ignored, so the previously held
			// request stays in place.
			if (parameter.isCompatible(result)) {
				request = result;
				setupUi();
			}
        }});
    }

	private void setupUi() {
	    StrictMap<String, Renderable> availableItems = new StrictMapImpl<String, Renderable>();
        for (SharedEnumOptionItem item : request.result()) {
            availableItems.put(item.getReference().id(), item);
        }
		setupValuesInUi(availableItems);
	}

	@Override
	public void updateUi() {
		if (!parameter.isCompatible(request)) {
			requestUi();
		} else {
			setupUi();
		}
	}

	@Override
	@NotNull
	protected ImmutableStrictList<EnumListBoxItem> availableItems() {
	    return request.result().toTransformed(new StrictTransformer<SharedEnumOptionItem, EnumListBoxItem>() {
            @Override
            @NotNull
            public EnumListBoxItem transform(@NotNull SharedEnumOptionItem item) {
                return new EnumListBoxItem(item.getReference().id(), item);
            }
        });
	}
}
