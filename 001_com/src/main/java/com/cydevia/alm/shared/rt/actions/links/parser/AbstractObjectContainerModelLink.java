/*
 * Handles links to items identified by a name and a space, as with wiki pages, and keeps them in
 * six data attributes: name, space path, option id, revision, URL parameters and hash.
 * getAttributeValue produces these values when rendering. initializeIfNeeded reads them back from
 * an element and rebuilds itemReference through the subclass's createReference. The path helpers
 * recognise two wiki URL shapes, wiki/.../page and project/<name>/wiki/.../page, and getScope
 * turns an accepted path into a global or project scope.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.ModelEntityBase;
import com.cydevia.alm.shared.api.model.ModelEntityReferenceBase;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.space.HasNameAndSpaceReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.links.HasPortalLink;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.internal.shared.navigation.URLHashParser;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractObjectContainerModelLink<T extends ModelEntityBase<T, R>, R extends ModelEntityReferenceBase<T, R> & HasPortalLink & HasNameAndSpaceReference, U extends Enum<U> & SmartHyperlinkWithOptions.Option>
                extends AbstractModelEntityLink<T, R, U> {

    protected static final String         WIKI              = "wiki";
    public static final String            ATTR_ITEM_NAME    = "data-item-name";
    public static final String            ATTR_SPACE_NAME   = "data-space-name";
    public static final String            ATTR_REVISION     = "data-revision";
    public static final String            ATTR_PARAMETERS   = "data-parameters";
    public static final String            ATTR_HASH         = "data-hash";

    /**
     * Starts empty and is replaced as a whole, never merged, when an element is read. It is
     * written to ATTR_PARAMETERS only when it is not empty.
     */
    @NotNull
    protected StrictMap<String, String>   parameters = new StrictMapImpl<String, String>();

    protected AbstractObjectContainerModelLink() {
        super();
    }

    public AbstractObjectContainerModelLink(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId, U[] options) {
        super(transaction, currentProjectId, options);
    }

    @Override
    @NotNull
    protected final String[] getAttributesKeys() {
        // A new array is returned on each call, and renderInternal and renderForSave go through
        // the keys in this order.
        return new String[] { ATTR_ITEM_NAME, ATTR_SPACE_NAME, "data-option-id", ATTR_REVISION, ATTR_PARAMETERS, ATTR_HASH };
    }

    @Override
    @Nullable
    protected final String getAttributeValue(@NotNull String key) {
        if (ATTR_ITEM_NAME.equals(key)) {
            return ((HasNameAndSpaceReference) itemReference).name();
        }

        if (ATTR_SPACE_NAME.equals(key)) {
            return ((HasNameAndSpaceReference) itemReference).spaceReference().spacePath();
        }

        if ("data-option-id".equals(key)) {
            return getIdFromOption(option);
        }

        // A revision is produced only when the reference is a ModelObjectReference; other
        // references get null, so the attribute is left out.
        if (ATTR_REVISION.equals(key)) {
            if (itemReference instanceof ModelObjectReference) {
                return ((ModelObjectReference) itemReference).requestedRevision();
            }
        } else {
            if (ATTR_PARAMETERS.equals(key) && !parameters.isEmpty()) {
                // Only the parameter part is assembled, because the first two arguments are null.
                // With an empty map this branch is skipped and the method returns null.
                return new URLHashParser().assemble(null, null, parameters.toMap());
            } else if (ATTR_HASH.equals(key)) {
                // The hash is returned as it is, so a null hash leaves the attribute off.
                return hash;
            }
        }
        return null;
    }

    @Override
    protected final void initializeIfNeeded(@Nullable HtmlElement element) {
        super.initializeIfNeeded(element);

        if (element != null) {
            String name = element.getAttribute().byName(ATTR_ITEM_NAME);
            String spaceName = element.getAttribute().byName(ATTR_SPACE_NAME);
            // Without a name, the element leaves itemReference, parameters and hash unchanged. A
            // missing space name is passed on to createReference as null.
            if (name == null) {
                return;
            }
            String revision = element.getAttribute().byName(ATTR_REVISION);

            // This local map shadows the field. A new map then replaces the field, so parameters
            // from an earlier element cannot linger.
            Map<String, String> parameters = new URLHashParser().parseParameters(element.getAttribute().byName(ATTR_PARAMETERS));
            this.parameters = new StrictMapImpl<String, String>();
            this.parameters.putAll(parameters);

            hash = element.getAttribute().byName(ATTR_HASH);
            // The reference is set last, after parameters and hash have been restored from the
            // same element.
            itemReference = createReference(name, spaceName, revision);
        }
    }

    @NotNull
    protected abstract R createReference(@NotNull String name, @Nullable String spaceName, @Nullable String revision);

    protected final boolean isGlobalPage(@NotNull StrictList<String> pathParts) {
        // required format is wiki/.../pagename
        if (pathParts.size() >= 2 && WIKI.equals(pathParts.get(0)) && pageNameIsNotEmpty(pathParts)) {
            return true;
        } else {
            return false;
        }
    }

    protected final boolean isPageInProject(@NotNull StrictList<String> pathParts) {
        // required format is project/projectname/wiki/.../pagename
        if (pathParts.size() >= 4 && "project".equals(pathParts.get(0)) && WIKI.equals(pathParts.get(2)) && !StringUtils.isEmptyTrimmed(pathParts.get(1)) && pageNameIsNotEmpty(pathParts)) {
            return true;
        } else {
            return false;
        }
    }

    protected final boolean pageNameIsNotEmpty(@NotNull StrictList<String> pathParts) {
        // Reads the last part, so callers must check that the list is not empty first, as both
        // path checks do.
        return !StringUtils.isEmptyTrimmed(pathParts.get(pathParts.size() - 1));
    }

    @Nullable
    protected final Scope getScope(@NotNull StrictList<String> pathParts) {
        // Assumes the path has passed isGlobalPage or isPageInProject. A first part of wiki gives
        // the global scope; anything else is read as a project path, using the second part as the
        // project name.
        Scope scope = WIKI.equals(pathParts.get(0)) ? new ScopeFactoryImpl().global() : new ScopeFactoryImpl().project(pathParts.get(1));
        return scope;
    }

}
