/*
 * Server-side request that renders one HTML table row for each object path, in the order the paths
 * are given. It is built with a prototype, the paths and the field names. `initialize` then runs
 * with a read-only transaction and fills `rows`, which the caller reads afterwards.
 * ObjectPickerLazyLoader reads it after the round trip, and ObjectPickerRequest reads it directly
 * for the first rows. Readable rows carry the object's path in an attribute, so a row can be
 * traced back to its object.
 */
package com.cydevia.alm.shared.widget.input.picker;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectSelector;
import com.cydevia.alm.shared.api.model.ModelObjectsBase;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;

import org.jetbrains.annotations.NotNull;

public class ObjectPickerLazyRequest implements CanBeInitializedOnServer
{
    /**
     * Attribute name under which each readable row stores its object's path.
     */
    public static final String pathAttribute = "data-path";

    private PrototypeEnum prototype;
    private ImmutableStrictList<String> pathsToLoad;
    private String[] fields;
    @NotNull
    protected StrictList<String> rows = new StrictListImpl<String>();

    public ObjectPickerLazyRequest(@NotNull PrototypeEnum prototype, @NotNull ImmutableStrictList<String> pathsToLoad,
            @NotNull String... fields)
    {
        this.prototype = prototype;
        this.pathsToLoad = pathsToLoad;
        this.fields = fields;
    }

    /**
     * GWT RPC needs a no-argument constructor to deserialize the request. It leaves all fields
     * null until they are filled from the wire.
     */
    @SuppressWarnings("unused")
    private ObjectPickerLazyRequest()
    {
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction)
    {
        for (String path : pathsToLoad)
        {
            // Looks up each object by path within the prototype's object set. Exactly one row is
            // added per path, so `rows` ends up the same length as pathsToLoad and in the same
            // order.
            ModelObject object = (ModelObject) ((ModelObjectSelector) ((ModelObjectsBase) transaction.byEnum(prototype)).getBy()).path(path);
            renderRow(transaction, object);
        }
    }

    private void renderRow(@NotNull InternalReadOnlyTransaction transaction, @NotNull ModelObject object)
    {
        // Each row gets its own fragment builder and becomes a separate string in `rows`.
        HtmlFragmentBuilder builder = transaction.context().createHtmlFragmentBuilderFor().gwt();
        HtmlTagBuilder tr = builder.tag().tr();
        tr.attributes().className("cydevia-rpw-table-content-row");
        // An unreadable object still gets a row, so positions stay aligned with the paths. That
        // row has no path attribute and holds one cell spanning every column with a localized
        // message; three fields give colspan "3".
        if (object.can().read())
        {
            tr.attributes().byName(pathAttribute, object.getReferenceToCurrent().toPath());
            for (String field : fields)
            {
                // One cell with an inner div per field, in `fields` order, matching the header
                // columns built from the same array.
                HtmlTagBuilder td = tr.append().tag().td();
                HtmlTagBuilder div = td.append().tag().div();
                object.fields().get(field).render().htmlTo(div.append());
            }
        }
        else
        {
            HtmlTagBuilder td = tr.append().tag().td();
            td.attributes().colspan("" + fields.length);
            td.append().text(transaction.context().localization().getString("security.cannotview"));
        }
        rows.add(builder.toString());
    }
}
