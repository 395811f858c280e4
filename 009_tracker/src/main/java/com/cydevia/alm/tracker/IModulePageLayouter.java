package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.subterra.base.data.identification.ILocalId;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * API for extension of Document render.
 */
public interface IModulePageLayouter {

    /**
     * Type names used in PropertyDescriptior.getType() to tell how a layouter property value is to
     * be read.
     */
    public static final String PROPERTY_TYPE_BOOLEAN        = "boolean";
    public static final String PROPERTY_TYPE_STRING         = "string";
    public static final String PROPERTY_TYPE_LIST_OF_FIELDS = "listOfFields";

    /**
     * property name to set on RenderingLayout to specify which fields are rendered at start of the work item
     *
     * @see IRenderingLayout#getProperty(String)
     */
    public static final String PROPERTY_FIELDS_AT_START     = "fieldsAtStart";

    /**
     * property name to set on RenderingLayout to specify which fields are rendered at end of the work item
     *
     * @see IRenderingLayout#getProperty(String)
     */
    public static final String PROPERTY_FIELDS_AT_END       = "fieldsAtEnd";

    /**
     * property name to set on RenderingLayout to specify which fields are rendered in table at end of the work item
     *
     * @see IRenderingLayout#getProperty(String)
     */
    public static final String PROPERTY_FIELDS_AT_END_AS_TABLE = "fieldsAtEndAsTable";

    /**
     * property name can be used by layouter to pass list of "side bar work item fields" from "heading" layouter to specific one
     *
     * @see IRenderingLayout#getProperty(String)
     */
    public static final String PROPERTY_SIDEBAR_WORK_ITEM_FIELDS = "sidebarWorkItemFields";

    /**
     * Input handed to renderWorkItem and renderWorkItemTemplate. The final fields are fixed at
     * construction; the public non-final fields (userAgent, content, module and the rest) are
     * filled in afterwards and may still be null when a layouter reads them.
     */
    public static class RenderParameters {
        public final String target;
        public final IRenderingLayout layout;
        public final int level;
        public final int localLevel;
        public final CharSequence idAttrib;
        public final IWorkItem workItem;
        public final ILocalId currentDocumentId;
        public String userAgent;
        public String content;
        public boolean isExternal;
        public String pinnedRevision;
        public IModule module;
        public String language;

        /**
         * Only the final fields are set here; callers must assign userAgent and the other mutable
         * fields themselves if a layouter needs them.
         */
        public RenderParameters(String target, IRenderingLayout layout, int level, int localLevel, CharSequence idAttrib, IWorkItem workItem, ILocalId currentDocumentId) {
            this.target = target;
            this.layout = layout;
            this.level = level;
            this.localLevel = localLevel;
            this.idAttrib = idAttrib;
            this.workItem = workItem;
            this.currentDocumentId = currentDocumentId;
        }

        /**
         * Checks whether the user agent is Internet Explorer 7.
         * @deprecated instead of this method you should use isIE
         */
        @Deprecated
        public boolean isIE7() {
            // A null user agent is treated as not IE rather than failing.
            if (userAgent != null && userAgent.contains("MSIE 7.0")){
                return true;
            }
            return false;
        }

        /**
         * Checks whether the user agent is Internet Explorer 6 to 9.
         */
        public boolean isIE() {
            // Matches only the "MSIE 6.0" to "MSIE 9.0" tokens, so later IE versions and other
            // browsers give false, as does a null user agent.
            if (userAgent != null && (userAgent.contains("MSIE 6.0") || userAgent.contains("MSIE 7.0") || userAgent.contains("MSIE 8.0") || userAgent.contains("MSIE 9.0"))){
                return true;
            }
            return false;
        }
    }

    /**
     * Describes one layouter-specific property: its key for IRenderingLayout.getProperty, a
     * display label and one of the PROPERTY_TYPE_* values. Instances never change after
     * construction.
     */
    public static class PropertyDescriptior {
        private String key;
        private String label;
        private String type;

        public PropertyDescriptior(String key, String label, String type) {
            this.key = key;
            this.label = label;
            this.type = type;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Rendering layout used for a specific module page
     */
    public static interface IRenderingLayout {

        /**
         * @return layout label
         */
        public String getLabel();

        /**
         * Kind of rendering layout.
         *
         * @return layout type
         */
        public String getType();

        /**
         * @return layouter name
         */
        public String getLayouter();

        /**
         * @param key
         * @return property value according to the layouter and setting in module's rendering layouts
         */
        public String getProperty(String key);
    }

    /**
     * Render work item
     *
     * @return markup for a work item
     */
    public CharSequence renderWorkItem(RenderParameters renderParams);

    /**
     * Render work item in a WorkItem-template-block
     */
    public CharSequence renderWorkItemTemplate(RenderParameters renderParams);

    /**
     * Returns the ids of the fields rendered by the given layout.
     */
    @NotNull
    public Set<String> getRenderedFieldIds(@NotNull IRenderingLayout layout);

    /**
     * Returns the ids of the content fields (i.e. html) rendered by the given layout.
     */
    @NotNull
    public Set<String> getContentRenderedFieldIds(@NotNull IRenderingLayout layout);

    /**
     * used to pick layouter specific properties
     *
     * @return list of known property descriptors or <code>null</code>
     */
    public List<PropertyDescriptior> getPropertyDescriptors();

    /**
     * select types that are suitable for the layouter (for example section layouter is suitable only for "heading" type)
     * @param project
     *
     * @return list of suitable types or <code>null</code>
     */
    public List<ITypeOpt> getSuitableForTypes(String project);
}
