package com.cydevia.alm.ui.client.wizard;

import com.cydevia.alm.shared.CanBeInitializedOnServer;

/**
 * marker interface, instance must be initialized either on client or server
 */
public interface ActiveWizardPage extends WizardPage, CanBeInitializedOnServer {}
