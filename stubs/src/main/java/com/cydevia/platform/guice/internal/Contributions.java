// Stand-in for the host platform's Guice helper that collects contributions of one type from all modules.
package com.cydevia.platform.guice.internal;

import com.google.inject.Binder;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.multibindings.Multibinder;

public class Contributions<T> {

    private final Multibinder<T> multibinder;

    public Contributions(Binder binder, Class<T> type) {
        this.multibinder = Multibinder.newSetBinder(binder, type);
    }

    public LinkedBindingBuilder<T> addBinding() {
        return multibinder.addBinding();
    }
}
