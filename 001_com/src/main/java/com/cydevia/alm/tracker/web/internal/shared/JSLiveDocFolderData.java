package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A folder of live documents: its repository URL and whether the user may create documents in it.
 */
public class JSLiveDocFolderData implements IsSerializable {

    public String SVNUrl;
    public boolean canCreate;

    /**
     * GWT RPC needs the no-argument constructor to build instances.
     */
    public JSLiveDocFolderData() {
    }
}
