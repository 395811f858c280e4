/*
 * Serializable result of IPermsService.saveCustomSet that carries a uri together with an outcome
 * code.
 */
package com.cydevia.alm.ui.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public class CustomSetSaveData implements IsSerializable {
    public String uri;
    public IPermsService.CustomSetSaveResult result;
}
