package com.cydevia.alm.ui.client.forms.extensions;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Serializable payload describing one form extension instance.
 */
public interface FormExtensionData extends IsSerializable
{

    /**
     * Returns pre-rendered content of the extension.
     * @return returns String or null
     */
    public String getRenderedContent();
    /**
     * Identifies which extension this data belongs to.
     */
    public String getExtensionId();
    public boolean isHidden();
}
