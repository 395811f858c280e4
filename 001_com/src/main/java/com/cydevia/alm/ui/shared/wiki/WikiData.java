/*
 * Serializable holder that carries a single wiki page over GWT RPC.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.wiki.WikiPage;

public class WikiData implements IsSerializable {
    public WikiPage page;
}
