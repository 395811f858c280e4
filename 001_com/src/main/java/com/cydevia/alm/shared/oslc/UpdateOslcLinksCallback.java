/*
 * Handles the reply to an OSLC link update for one linked item. On failure it reports the error
 * message on that item's own link. On success it re-initializes, in compact form, the links of
 * every other sibling item that points to the same server.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedOslcItem;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.reina.web.shared.IJSUIValue;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UpdateOslcLinksCallback extends RPCCallback<OslcLink> implements Serializable, IsSerializable {
    private static final long serialVersionUID = 1L;
    JSLinkedOslcItem itemOslc;
    UiContext context;

    private UpdateOslcLinksCallback() {
    }

    public UpdateOslcLinksCallback(@NotNull UiContext context, @NotNull JSLinkedOslcItem itemOslc) {
        this.itemOslc = itemOslc;
        this.context = context;
    }

    @Override
    public boolean handleError(Throwable caught) {
        itemOslc.getOslcLink().onError(caught.getMessage());
        return true;
    }

    @Override
    public void callback(OslcLink oslcLink) {
        List<IJSUIValue> list = itemOslc.getSiblings();
        if (null != list) {
            for (IJSUIValue item : list) {
                if (item instanceof JSLinkedOslcItem) {
                    JSLinkedOslcItem sibling = (JSLinkedOslcItem) item;
                    // Identity comparison skips the item that triggered the update; siblings that
                    // are not JSLinkedOslcItem, or that point to another server, are left alone.
                    if (sibling != itemOslc && sibling.getOslcLink().getServer().equals(itemOslc.getOslcLink().getServer())) {
                        sibling.getOslcLink().initializeCompact(context, false, null);
                    }
                }
            }
        }
    }
}
