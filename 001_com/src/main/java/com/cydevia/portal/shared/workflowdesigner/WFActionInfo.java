/*
 * Data for one workflow action in the workflow designer, filled either through the public fields
 * or through the nested WFActionInfoBuilder. buildXML writes an action element with id and name
 * attributes. Inside it goes the WFActionSignatures output, then the roles, required and cleared
 * field names as simple lists, then conditions and functions, each delegated to WFOperationInfo.
 * equals and hashCode rest on id alone. The JSUIListObject rendering and cloning hooks return null
 * or false, or do nothing.
 */
package com.cydevia.portal.shared.workflowdesigner;

import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.xmlbuilder.CollectionElementBuilder;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WFActionInfo extends JSUIListObject {

    /**
     * Fluent builder: each setter stores its argument and returns this, so calls chain in any
     * order before build(). The private constructor passes id, label and signatures through
     * ObjectUtils.notNull, while the four lists may be left unset.
     */
    public static class WFActionInfoBuilder {
        private @Nullable String id;
        private @Nullable String label;
        private @Nullable WFActionSignatures signatures;
        private @Nullable ArrayList<String> roles;
        private @Nullable ArrayList<String> requiredFields;
        private @Nullable ArrayList<String> clearedFields;
        private @Nullable ArrayList<WFOperationInfo> conditions;
        private @Nullable ArrayList<WFOperationInfo> functions;

        public WFActionInfoBuilder() {
            // void
        }

        public WFActionInfoBuilder id(final @NotNull String id) {
            this.id = id;
            return this;
        }

        public WFActionInfoBuilder label(final @NotNull String label) {
            this.label = label;
            return this;
        }

        public WFActionInfoBuilder signatures(final @NotNull WFActionSignatures signatures) {
            this.signatures = signatures;
            return this;
        }

        public WFActionInfoBuilder roles(final @NotNull ArrayList<String> roles) {
            this.roles = roles;
            return this;
        }

        public WFActionInfoBuilder requiredFields(
                final @NotNull ArrayList<String> requiredFields) {
            this.requiredFields = requiredFields;
            return this;
        }

        public WFActionInfoBuilder clearedFields(
                final @NotNull ArrayList<String> clearedFields) {
            this.clearedFields = clearedFields;
            return this;
        }

        public WFActionInfoBuilder conditions(
                final @NotNull ArrayList<WFOperationInfo> conditions) {
            this.conditions = conditions;
            return this;
        }

        public WFActionInfoBuilder functions(
                final @NotNull ArrayList<WFOperationInfo> functions) {
            this.functions = functions;
            return this;
        }

        /**
         * Each call creates a new WFActionInfo from the current builder values. The lists are
         * passed by reference, so a later change to a list given here also shows in every action
         * built from it.
         */
        public WFActionInfo build() {
            return new WFActionInfo(this);
        }
    }

    public String id;

    public String label;

    /**
     * Starts as an empty WFActionSignatures so that buildXML can call signatures.buildXML when the
     * no-argument constructor was used. The builder path replaces it with the builder's value.
     */
    @NotNull
    public WFActionSignatures signatures = new WFActionSignatures();

    public ArrayList<String> roles;

    public ArrayList<String> requiredFields;

    public ArrayList<String> clearedFields;

    public ArrayList<WFOperationInfo> conditions;

    public ArrayList<WFOperationInfo> functions;

    public boolean isInitial;

    public WFActionInfo() {
        // void
    }

    /**
     * The four lists are assigned as given and may be null; buildXML treats a null list the same
     * as an empty one.
     */
    private WFActionInfo(final WFActionInfoBuilder builder) {
        this.id = ObjectUtils.notNull(builder.id);
        this.label = ObjectUtils.notNull(builder.label);
        this.signatures = ObjectUtils.notNull(builder.signatures);
        this.roles = builder.roles;
        this.requiredFields = builder.requiredFields;
        this.clearedFields = builder.clearedFields;
        this.conditions = builder.conditions;
        this.functions = builder.functions;
    }

    public void buildXML(final XMLBuilder builder) {
        // A removed action, or one with a null id or label, writes nothing and raises no error, so
        // it just drops out of the output.
        if (removed) {
            return;
        }

        if (!isValid()) {
            return;
        }

        // The action element opened here is closed by the upOneLevel at the end. Its children
        // follow in a fixed order: signatures, roles, required, cleared, conditions, functions.
        builder.addBelow("action");
        builder.addAttribute("id", id);
        builder.addAttribute("name", label);
        signatures.buildXML(builder);
        // Example: roles [" dev ", "", null] give a roles element with a single role named dev,
        // because blank and null entries are skipped and names are trimmed.
        buildSimpleList(builder, roles, "roles", "role");
        buildSimpleList(builder, requiredFields, "required", "field");
        buildSimpleList(builder, clearedFields, "cleared", "field");
        buildOperationList(builder, conditions, "conditions", "condition");
        buildOperationList(builder, functions, "functions", "function");
        builder.upOneLevel();
    }

    private boolean isValid() {
        if (id == null || label == null) {
            return false;
        }
        return true;
    }

    /**
     * A null or empty list writes nothing, so no empty wrapper appears. Otherwise the method opens
     * listTagName, adds one child per usable entry and closes the wrapper. A list holding only
     * blank strings still gets an empty wrapper, because the size check runs before the filtering.
     */
    private void buildSimpleList(final XMLBuilder builder, final List list,
            final String listTagName, final String elementTagaName) {
        if (list != null && list.size() > 0) {
            builder.addBelow(listTagName);
            builder.addCollection(list, new CollectionElementBuilder() {

                @Override
                public void buildElement(final Object element) {
                    // The blank check uses toString(), but the name attribute casts to String, so
                    // entries are expected to be Strings.
                    if (element != null && element.toString().trim().length() > 0) {
                        builder.addBelow(elementTagaName);
                        builder.addAttribute("name", ((String) element).trim());
                        builder.upOneLevel();
                    }
                }
            });
            builder.upOneLevel();
        }
    }

    /**
     * Follows the same wrapper rule as buildSimpleList. Each operation writes itself under
     * elementTagName, and WFOperationInfo.buildXML skips entries that are removed or have a null
     * name or params.
     */
    private void buildOperationList(final XMLBuilder builder,
            final List<WFOperationInfo> list, final String listTagName,
            final String elementTagName) {
        if (list != null && list.size() > 0) {
            builder.addBelow(listTagName);
            builder.addCollection(list, new CollectionElementBuilder<WFOperationInfo>() {

                @Override
                public void buildElement(final WFOperationInfo operation) {
                    operation.buildXML(builder, elementTagName);
                }
            });
            builder.upOneLevel();
        }
    }

    @Override
    public Object myClone() {
        // not supported
        return null;
    }

    @Override
    public String getLabel() {
        // not needed for this class
        return null;
    }

    @Override
    public boolean isModified() {
        // not needed for this class
        return false;
    }

    @Override
    public String getPrototypeName() {
        // not needed for this class
        return null;
    }

    @Override
    public Object cloneForRendering() {
        // not needed for this class
        return null;
    }

    @Override
    public String getIconUrl() {
        // not needed for this class
        return null;
    }

    @Override
    public String getTooltip() {
        // not supported
        return null;
    }

    @Override
    public List getFieldIdsForRendering() {
        // not supported
        return null;
    }

    @Override
    public void render(final IHTMLBuilder builder, final boolean withLink,
            final boolean withTooltip) {
        // not supported
    }

    @Override
    public void renderTableEnd(final IHTMLBuilder builder) {
        // not supported
    }

    @Override
    public void renderTableStart(final IHTMLBuilder builder) {
        // not supported
    }

    @Override
    public int hashCode() {
        // Uses only id, which keeps it consistent with equals; a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof WFActionInfo)) {
            return false;
        }
        WFActionInfo other = (WFActionInfo) obj;
        // Equal only when this id is non-null and equals the other action's id. Labels, lists and
        // signatures are not compared.
        if (id != null && id.equals(other.id)) {
            return true;
        }
        return false;
    }
}
