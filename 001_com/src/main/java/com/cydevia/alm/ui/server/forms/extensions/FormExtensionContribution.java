/*
 * Immutable pair of an IFormExtension implementation class and a string id, both set once in the
 * constructor and exposed through getters with no validation, so either may be null.
 */
package com.cydevia.alm.ui.server.forms.extensions;

public final class FormExtensionContribution {

    private final Class<? extends IFormExtension> extensionClass;
    private final String id;

    public FormExtensionContribution(Class<? extends IFormExtension> extensionClass, String id) {
        this.extensionClass = extensionClass;
        this.id = id;
    }

    public Class<? extends IFormExtension> getExtensionClass() {
        return extensionClass;
    }

    public String getId() {
        return id;
    }

}
