/*
 * Supplies the client-side set of widget factories behind the shared factory interface. Each
 * accessor builds a new sub-factory on every call, with no caching, so callers get a separate
 * instance each time. The button, input, composite, list box, tree and table factories receive the
 * UiContext given to the constructor. The simple widget and animation factories are built without
 * it. Because the context is held in a final field and never replaced, every sub-factory made by
 * one instance shares the same context.
 */
package com.cydevia.alm.client.widget;

import com.cydevia.alm.client.widget.animation.ClientAnimationFactory;
import com.cydevia.alm.client.widget.button.ClientButtonFactory;
import com.cydevia.alm.client.widget.composite.ClientCompositeFactory;
import com.cydevia.alm.client.widget.input.ClientInputFactory;
import com.cydevia.alm.client.widget.listbox.ClientListBoxFactory;
import com.cydevia.alm.client.widget.simple.ClientSimpleWidgetFactory;
import com.cydevia.alm.client.widget.table.ClientTableFactory;
import com.cydevia.alm.client.widget.tree.ClientTreeFactory;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidgetFactory;
import com.cydevia.alm.shared.widget.animation.SharedAnimationFactory;
import com.cydevia.alm.shared.widget.button.SharedButtonFactory;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.input.SharedInputFactory;
import com.cydevia.alm.shared.widget.listbox.SharedListBoxFactory;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;
import com.cydevia.alm.shared.widget.table.SharedTableFactory;
import com.cydevia.alm.shared.widget.tree.SharedTreeFactory;

import org.jetbrains.annotations.NotNull;

public class ClientWidgetFactory implements SharedWidgetFactory {

    /**
     * Stored exactly as passed in, without a null check, and handed unchanged to each factory that
     * takes a context.
     */
    private final UiContext context;

    public ClientWidgetFactory(UiContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public SharedButtonFactory button() {
        return new ClientButtonFactory(context);
    }

    @Override
    @NotNull
    public SharedInputFactory input() {
        return new ClientInputFactory(context);
    }

    @Override
    @NotNull
    public SharedCompositeFactory composite() {
        return new ClientCompositeFactory(context);
    }

    @Override
    @NotNull
    public SharedSimpleWidgetFactory simple() {
        return new ClientSimpleWidgetFactory();
    }

    @Override
    @NotNull
    public SharedListBoxFactory listBox() {
        return new ClientListBoxFactory(context);
    }

    @Override
    @NotNull
    public SharedTreeFactory tree() {
        return new ClientTreeFactory(context);
    }

    @Override
    @NotNull
    public SharedTableFactory table() {
        return new ClientTableFactory(context);
    }

    @Override
    @NotNull
    public SharedAnimationFactory animation() {
        return new ClientAnimationFactory();
    }

}
