/*
 * Builds the option set for a multi-value enum editor from the parameter's own key-to-label map,
 * so no server call is needed. Both the map given to setupValuesInUi and the list-box items wrap
 * each entry in a SimpleEnumItem keyed by the entry key.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.render.Renderable;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class MultiCustomEnumUi extends AbstractMultiEnumUi<CustomEnumParameterImpl, CustomEnumParameterEditor> {
    public MultiCustomEnumUi(@NotNull CustomEnumParameterEditor editor) {
        super(editor);
        // The options are already held by the parameter, so the UI can be filled as soon as the
        // editor is built.
        updateUi();
    }

    @Override
    public void updateUi() {
        StrictMap<String, Renderable> availableOptions = new StrictMapImpl<String, Renderable>();
        for (Map.Entry<String, String> entry : parameter.enumerations.entrySet()) {
            availableOptions.put(entry.getKey(), new SimpleEnumItem(entry.getKey(), entry.getValue()));
        }
        setupValuesInUi(availableOptions);
    }

	@Override
	@NotNull
	protected ImmutableStrictList<EnumListBoxItem> availableItems() {
        StrictList<EnumListBoxItem> items = new StrictListImpl<EnumListBoxItem>();
        for (Map.Entry<String, String> entry : parameter.enumerations.entrySet()) {
            // The entry key is used both as the list-box item id and as the SimpleEnumItem id, so
            // these items line up with the keys that updateUi puts into the option map.
            items.add(new EnumListBoxItem(entry.getKey(), new SimpleEnumItem(entry.getKey(), entry.getValue())));
        }
		return items.toImmutable();
	}
}
