package com.cydevia.alm.ui.shared.wiki;

import com.cydevia.portal.shared.wiki.WikiMacro;

import org.jetbrains.annotations.Nullable;

public class ActivationData implements WikiMacro.Data {

    /**
     * May be null. WMRReactivateCydevia reads it on every render and opens it when its button is
     * clicked.
     */
    @Nullable
    public String activationUrl;

}
