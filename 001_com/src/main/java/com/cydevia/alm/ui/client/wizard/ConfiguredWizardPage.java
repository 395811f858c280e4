/*
 * Pairs a wizard page with whether its cancel button may show. The page reference can be replaced,
 * for example by the instance returned from server initialization, while the cancel flag stays
 * fixed.
 */
package com.cydevia.alm.ui.client.wizard;

import org.jetbrains.annotations.NotNull;

public class ConfiguredWizardPage {
    
    private final boolean cancelButtonVisible;
    
    @NotNull
    private WizardPage page;
    
    public ConfiguredWizardPage(@NotNull WizardPage page, boolean cancelButtonVisible) {
        this.page = page;
        this.cancelButtonVisible = cancelButtonVisible;
    }

    @NotNull
    public static ConfiguredWizardPage create(@NotNull WizardPage page) {
        return new ConfiguredWizardPage(page, true);
    }

    @NotNull
    public static ConfiguredWizardPage create(@NotNull WizardPage page, boolean cancelButtonVisible) {
        return new ConfiguredWizardPage(page, cancelButtonVisible);
    }
    
    public boolean isCancelButtonVisible() {
        return cancelButtonVisible;
    }

    @NotNull
    public WizardPage getPage() {
        return page;
    }

    public void setPage(@NotNull WizardPage page) {
        this.page = page;
    }
    
}
