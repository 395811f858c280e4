/*
 * Creates a new ClientQueryTable for each model passed in, and every table shares the UI context
 * given to the factory.
 */
package com.cydevia.alm.client.widget.table;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.table.SharedQueryTable;
import com.cydevia.alm.shared.widget.table.SharedQueryTableModel;
import com.cydevia.alm.shared.widget.table.SharedTableFactory;

import org.jetbrains.annotations.NotNull;

public class ClientTableFactory implements SharedTableFactory {

    @NotNull
    private final UiContext context;

    public ClientTableFactory(@NotNull final UiContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public SharedQueryTable queryTable(@NotNull SharedQueryTableModel model) {
        return new ClientQueryTable(model, context);
    }
}
