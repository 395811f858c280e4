/*
 * Builds the metadata map that describes an exported document: project, space, document, revision,
 * creation and update info, generation time and user, product name and version, and custom fields.
 * Each getProperties call builds a fresh map and stamps the generation time at that moment.
 * getStringProperties renders the same map as text through getAsString, which formats dates with
 * the instance's own formatter.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.IPlatformService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExportProperties {

    /**
     * Each constant's name is the stem of its map key. Most keys get keySuffix appended.
     */
    public static enum Property {

        PROJECT_NAME("projectName"),
        PROJECT_ID("projectId"),
        SPACE("space"),
        SPACE_TITLE("spaceTitle"),
        DOCUMENT_NAME("documentName"),
        DOCUMENT_TITLE("documentTitle"),
        REVISION("revision"),
        GENERATED_BY("generatedBy"),
        GENERATED("generated"),
        UPDATED_BY("updatedBy"),
        UPDATED("updated"),
        CREATED_BY("createdBy"),
        CREATED("created"),
        PRODUCT_NAME("productName"),
        PRODUCT_VERSION("productVersion");

        private final String name;

        private Property(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Minute precision, 24-hour clock, no seconds or time zone.
     */
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Looked up from the platform at construction, once per instance.
     */
    private final IPlatformService platformService = PlatformContext.getPlatform().lookupService(IPlatformService.class);

    @NotNull
    private final DateFormat dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);

    @NotNull
    private final IExportData data;

    /**
     * Never null; an empty string means plain keys. For example, the suffix "_2" gives
     * "projectName_2".
     */
    @NotNull
    private final String keySuffix;

    public ExportProperties(@NotNull IExportData data) {
        this(data, null);
    }

    public ExportProperties(@NotNull IExportData data, @Nullable String keySuffix) {
        this.data = data;
        this.keySuffix = keySuffix != null ? keySuffix : "";
    }
    
    @NotNull
    public Map<String, Object> getProperties() {
        final Map<String, Object> props = new HashMap<String, Object>();
        final IProject project = data.getProject();
        
        // A null project still creates both keys, mapped to null values.
        props.put(Property.PROJECT_NAME.getName() + keySuffix, project != null ? project.getName() : null);
        props.put(Property.PROJECT_ID.getName() + keySuffix, project != null ? project.getId() : null);
        props.put(Property.SPACE.getName() + keySuffix, data.getSpace());
        props.put(Property.SPACE_TITLE.getName() + keySuffix, data.getSpaceTitleOrName());
        props.put(Property.DOCUMENT_NAME.getName() + keySuffix, data.getName());
        props.put(Property.DOCUMENT_TITLE.getName() + keySuffix, data.getTitleOrName());
        props.put(Property.REVISION.getName() + keySuffix, data.getRevision());
        // The time of this call, so two calls give different values.
        props.put(Property.GENERATED.getName() + keySuffix, new Date());
        props.put(Property.GENERATED_BY.getName() + keySuffix, ExportDataFactory.getCurrentUserName());
        props.put(Property.UPDATED.getName() + keySuffix, data.getUpdated());
        props.put(Property.UPDATED_BY.getName() + keySuffix, data.getUpdatedBy());
        props.put(Property.CREATED.getName() + keySuffix, data.getCreated());
        props.put(Property.CREATED_BY.getName() + keySuffix, data.getAuthor());
        // The product keys take no suffix. Neither do custom field ids below, and because those
        // are put last, a custom field whose id equals a built-in key overwrites it.
        props.put(Property.PRODUCT_NAME.getName(), platformService.getCydeviaProductName());
        props.put(Property.PRODUCT_VERSION.getName(), platformService.getCydeviaVersion());
        for (String field : data.getCustomFields()) {
            props.put(field, data.getCustomFieldValue(field));
        }
        return props;
    }

    @NotNull
    public Map<String, String> getStringProperties() {
        final Map<String, String> stringProperties = new HashMap<String, String>();
        // Rebuilds the object map, so the generated time here is taken at this call.
        final Map<String, Object> properties = getProperties();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            stringProperties.put(entry.getKey(), getAsString(entry.getValue()));
        }
        return stringProperties;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private String getAsString(@Nullable Object value) {
        // Lists are joined recursively with ", ". For example, ["x", null, "y"] gives "x, , y",
        // because null becomes "".
        if (value instanceof List) {
            final List<Object> list = (List<Object>) value;
            final StringBuilder builder = new StringBuilder();
            for (Iterator<Object> iterator = list.iterator(); iterator.hasNext();) {
                final Object object = iterator.next();
                builder.append(getAsString(object));
                if (iterator.hasNext()) {
                    builder.append(", ");
                }
            }
            return builder.toString();
        } else if (value instanceof Date) {
            return dateFormat.format((Date) value);
        } else if (value instanceof IEnumOption) {
            return ((IEnumOption) value).getName();
        } else if (value instanceof Text) {
            // Text is converted to plain text before its content is taken.
            return ((Text) value).convertToPlainText().getContent();
        } else {
            return value != null ? value.toString() : "";
        }
    }

    @NotNull
    public DateFormat getDefaultDateFormat() {
        return dateFormat;
    }

    /**
     * These getters pass straight through to the export data and may return null.
     */
    @Nullable
    public String getName() {
        return data.getName();
    }

    @Nullable
    public IProject getProject() {
        return data.getProject();
    }

    @Nullable
    public IContextId getContextId() {
        return data.getContextId();
    }

    @Nullable
    public ILocation getConfigurationLocation() {
        return data.getConfigurationLocation();
    }
}
