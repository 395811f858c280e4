/*
 * Builds the options of the multi-valued "sources" enum parameter used by the activity stream
 * widget. The constructor enables multiple values and sets the default selection. buildOptions
 * then asks the activity stream service for its sources, sorts them by label, and adds one enum
 * item per source plus one per type for sources with several types, all with localized labels. The
 * item ids it creates ("id" or "id:type") have the same format that ActivityStreamWidgetRenderer
 * splits into sourceId and type clauses.
 */
package com.cydevia.alm.server.api.model.rp.widget.activities;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.CustomEnumParameter;
import com.cydevia.alm.tracker.activity.IActivitySource;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.ui.server.activity.IActivitySourceInternal;
import com.cydevia.alm.ui.server.tracker.ActivityDataServiceImpl;
import com.cydevia.platform.core.PlatformContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SourcesParameterBuilder {

    private final SharedContext context;
    @NotNull
    private final CustomEnumParameter.Builder builder;
    private final IActivityStreamService service;

    public SourcesParameterBuilder(@NotNull SharedContext context, @NotNull CustomEnumParameter.Builder builder, @NotNull IActivityStreamService service) {
        super();
        this.context = context;
        this.builder = builder;
        this.service = service;
        builder.allowMultipleValues(true);
        // Default selected values; those containing a colon select a single type of a source.
        builder.values("workitems", "builds:finished", "builds:failed", "testruns", "commits"); //NOI18N
    }

    public SourcesParameterBuilder(@NotNull SharedContext context, @NotNull CustomEnumParameter.Builder builder) {
        // Outside an initialized platform a no-op service is used, and its source list is empty,
        // so buildOptions then adds no items.
        this(context, builder, PlatformContext.isInitialized()
                ?  new ActivityDataServiceImpl().getActivityService()
                :  new TrivialActivityStreamServiceImpl());
    }

    @NotNull
    public CustomEnumParameter.Builder buildOptions() {
        List<IActivitySource> sources = getSources();
        for (IActivitySource source : sources) {
            String id = source.getId();
            List<String> types = source.getTypes();
            String label = getLabel(source);
            // A source with more than one type gets a generic item for the whole source plus an
            // "id:type" item per type; a source with one type (or none) gets a single item with
            // the plain id.
            if (types.size() > 1) {
                builder.addEnumItem(id, getLabelForGeneric(label));
                if (source instanceof IActivitySourceInternal) {
                    // Internal sources supply display labels keyed by type id, so the map keys
                    // become the item ids and the map values the shown labels.
                    Map<String, String> typeLabels = ((IActivitySourceInternal) source).getTypeLabels();
                    for (Map.Entry<String, String> entry : typeLabels.entrySet()) {
                        builder.addEnumItem(id + ":" + entry.getKey(), getLabelForType(label, entry.getValue()));
                    }
                } else {
                    // Other sources have no type labels, so the raw type id serves as both the id
                    // suffix and the label.
                    for (String type : types) {
                        builder.addEnumItem(id + ":" + type, getLabelForType(label, type));
                    }
                }
            } else {
                builder.addEnumItem(id, label);
            }
        }
        return builder;
    }

    @NotNull
    private String getLabel(@NotNull final IActivitySource source) {
        // Sources that are not internal fall back to their id as the label.
        return (source instanceof IActivitySourceInternal ? ((IActivitySourceInternal) source).getLabel() : source.getId());
    }

    @NotNull
    private List<IActivitySource> getSources() {
        // Copied into a new list so that sorting does not reorder the service's own list.
        ArrayList<IActivitySource> sources = new ArrayList<IActivitySource>(this.service.getActivitySources());
        Collections.sort(sources, new Comparator<IActivitySource>() {

            @Override
            public int compare(IActivitySource o1, IActivitySource o2) {
                String label1 = getLabel(o1);
                String label2 = getLabel(o2);
                // Plain String.compareTo, so the order is case-sensitive and ignores locale.
                return label1.compareTo(label2);
            }

        });
        return sources;
    }

    @NotNull
    private String getLabelForType(@NotNull String label, @NotNull String typeLabel) {
        return this.context.localization().getString("richpages.widget.activities.sources.typeLabel", label, typeLabel); //NOI18N
    }

    @NotNull
    private String getLabelForGeneric(@NotNull String label) {
        return this.context.localization().getString("richpages.widget.activities.sources.genericLabel", label); //NOI18N
    }
}
