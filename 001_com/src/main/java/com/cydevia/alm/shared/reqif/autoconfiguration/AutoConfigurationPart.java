/*
 * Contract for the detail parts the details view coordinates: each must validate, supply a UI
 * proxy, apply its model change and call back when done, refresh afterwards, report type changes
 * through the set callback and react to type changes broadcast from any part.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.reqif.validation.CanValidate;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;

public interface AutoConfigurationPart extends CanValidate, HasUiProxy {
	
	void changeModel(@NotNull RPCCallback<Void> callback);
	
	void refresh();
	
	void setChangeTypeCallback(ICallback<ReadOnlyStrictList<ChangeTypeData>> callback);
	
	void changeTypeHandler(ReadOnlyStrictList<ChangeTypeData> changedTypes);
	
}
