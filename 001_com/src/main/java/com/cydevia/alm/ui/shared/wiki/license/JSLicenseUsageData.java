/*
 * Pairs one parent license usage row with optional child rows; the private no-argument constructor
 * serves GWT serialization.
 */
package com.cydevia.alm.ui.shared.wiki.license;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLicenseUsageData implements IsSerializable {
    public JSLicenseUsage licenseData;
    /**
     * May be null, so consumers check it before iterating.
     */
    public List<JSLicenseUsage> childs;

    @SuppressWarnings("unused")
    private JSLicenseUsageData() {
    }

    public JSLicenseUsageData(@NotNull JSLicenseUsage licenseData, @Nullable List<JSLicenseUsage> childs) {
        this.licenseData = licenseData;
        this.childs = childs;
    }
}
