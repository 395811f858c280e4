/*
 * Client-side loader that fills a lazily loaded table with rendered rows for a fixed, ordered list
 * of object paths. Called with null data, `load` returns the table already built on the server.
 * Otherwise it starts a Loader for the requested interval. The Loader sends an
 * ObjectPickerLazyRequest for that slice of paths through the universal service and writes the
 * returned HTML rows into the table at the interval's start. Prototype, paths and fields are fixed
 * at construction, so table row indexes correspond to positions in `paths`.
 */
package com.cydevia.alm.shared.widget.input.picker;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTableData;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTableLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectPickerLazyLoader implements LazyLoadedTableLoader
{
    @NotNull
    private final UiContext context;
    @NotNull
    private final LazyLoadedTableData data;
    @NotNull
    private final PrototypeEnum prototype;
    @NotNull
    private final ReadOnlyStrictList<String> paths;
    @NotNull
    private final String[] fields;

    public ObjectPickerLazyLoader(@NotNull UiContext context, @NotNull LazyLoadedTableData data, @NotNull PrototypeEnum prototype,
            @NotNull ReadOnlyStrictList<String> paths, String... fields)
    {
        this.context = context;
        this.data = data;
        this.prototype = prototype;
        this.paths = paths;
        this.fields = fields;
    }

    @Override
    public void load(@Nullable LazyLoadedTableData data, @NotNull LazyLoadedTableData.Interval interval, @NotNull AsyncCallback<LazyLoadedTableData> callback)
    {
        // Null data means the table does not exist yet. The callback gets the server-built table,
        // whose first rows are already rendered.
        if (data == null)
        {
            callback.onSuccess(this.data);
            return;
        }
        new Loader(data, interval, callback).load();
    }

    /**
     * Each `load` call gets its own Loader, which keeps that interval's bounds and callback until
     * the async reply writes its rows.
     */
    private class Loader
    {
        @NotNull
        private final LazyLoadedTableData data;
        private final int start;
        private final int end;
        @NotNull
        private final AsyncCallback<LazyLoadedTableData> callback;

        public Loader(@NotNull LazyLoadedTableData data, @NotNull LazyLoadedTableData.Interval interval, @NotNull AsyncCallback<LazyLoadedTableData> callback)
        {
            this.data = data;
            this.callback = callback;
            start = interval.offset;
            // `end` is clamped to the number of paths. With 50 paths, offset 40 and count 20,
            // `end` is 50, so only 10 paths are requested.
            end = Math.min(paths.size(), interval.offset + interval.count);
        }

        public void load()
        {
            // An interval starting at or beyond the last path sends no request, and this callback
            // is never called.
            if (start >= paths.size())
            {
                return;
            }
            context.service().universalService().initialize(createRequest(), new RPCCallback<ObjectPickerLazyRequest>()
            {
                @Override
                public void callback(ObjectPickerLazyRequest result)
                {
                    // Rows come back in the order of pathsToLoad, so the k-th returned row lands
                    // at table index start + k.
                    data.setRenderedRows(start, result.rows.asList());
                    callback.onSuccess(data);
                }

                @Override
                public boolean handleError(Throwable caught)
                {
                    // Server failures are passed to the caller's callback instead of being
                    // resolved here.
                    callback.onFailure(caught);
                    return false;
                }
            });
        }

        @NotNull
        private ObjectPickerLazyRequest createRequest()
        {
            StrictList<String> pathsToLoad = new StrictListImpl<String>();
            // Copies the paths from `start` up to but not including `end`, in order. This slice is
            // the only part of the list sent to the server.
            for (int i = start; i < end; i++)
            {
                pathsToLoad.add(paths.get(i));
            }
            return new ObjectPickerLazyRequest(prototype, pathsToLoad.toImmutable(), fields);
        }
    }
}
