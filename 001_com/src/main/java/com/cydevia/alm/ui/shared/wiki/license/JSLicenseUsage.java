/*
 * Serializable usage counts for one license or license group, shown as a row of the usage overview
 * tree.
 */
package com.cydevia.alm.ui.shared.wiki.license;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLicenseUsage implements IsSerializable {
    public String id;
    public String license;
    public int available;
    public int configured;
    public int free;
    public int peak;

    @Nullable
    public String group;

    /**
     * Marks a row rendered as the italic remaining-license entry instead of its name.
     */
    public boolean remain = false;

    @NotNull
    public JSLicenseUsage myClone() {
        JSLicenseUsage result = new JSLicenseUsage();
        result.id = this.id;
        result.license = this.license;
        result.available = this.available;
        result.configured = this.configured;
        result.free = this.free;
        result.peak = this.peak;
        result.group = this.group;
        return result;
    }

    @Override
    public String toString() {
        return license;
    }
}
