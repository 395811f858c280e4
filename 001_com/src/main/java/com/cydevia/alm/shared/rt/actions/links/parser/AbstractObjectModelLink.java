/*
 * Handles links to items identified by an ID inside a project. parseUrl accepts only
 * project/<projectId>/<prototype>?id=<id>, optionally with a revision, and sets both scope and
 * itemReference. The reference is written as item id, option id and revision data attributes, and
 * initializeIfNeeded rebuilds it from an element. Subclasses supply createReference and the
 * prototype that must match the URL's third part.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.HasId;
import com.cydevia.alm.shared.api.model.ModelEntityBase;
import com.cydevia.alm.shared.api.model.ModelEntityReferenceBase;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.links.HasPortalLink;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractObjectModelLink<T extends ModelEntityBase<T, R>, R extends ModelEntityReferenceBase<T, R> & HasPortalLink & HasId, U extends Enum<U> & SmartHyperlinkWithOptions.Option>
                extends AbstractModelEntityLink<T, R, U> {

    private static final String           ID                = "id";
    public static final String            ATTR_ITEM_ID      = "data-item-id";
    public static final String            ATTR_REVISION     = "data-revision";

    protected AbstractObjectModelLink() {
        super();
    }

    public AbstractObjectModelLink(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId, U[] options) {
        super(transaction, currentProjectId, options);
    }

    @Override
    @NotNull
    protected final String[] getAttributesKeys() {
        // These three keys are written by renderInternal and copied by renderForSave, in this
        // order.
        return new String[] { ATTR_ITEM_ID, "data-option-id", ATTR_REVISION };
    }

    @Override
    @Nullable
    protected final String getAttributeValue(@NotNull String key) {
        if (ATTR_ITEM_ID.equals(key)) {
            return ((HasId) itemReference).id();
        }

        if ("data-option-id".equals(key)) {
            return getIdFromOption(option);
        }

        // Only a ModelObjectReference carries a revision; any other reference leaves the attribute
        // off.
        if (ATTR_REVISION.equals(key) && itemReference instanceof ModelObjectReference) {
            return ((ModelObjectReference) itemReference).requestedRevision();
        }

        return null;
    }

    // expected format is project/<projectId>/<prototype>?id=<itemId>[&revision=<revision>]
    @Override
    protected boolean parseUrl(@NotNull StrictList<String> pathParts, @NotNull StrictMap<String, String> parameters) {

        // Runs before the shape check, whether or not the URL is accepted.
        parseBaseline(pathParts);
        // For example, [project, P1, build] with id=42 passes when the prototype is build. A blank
        // id or a fourth path part rejects the URL.
        if (pathParts.size() == 3 && "project".equals(pathParts.get(0)) && getPrototype().equals(pathParts.get(2)) && !StringUtils.isEmptyTrimmed(parameters.get(ID))) {

            // The scope is set before the remaining parameters are checked, so it stays set even
            // when the URL is rejected below.
            scope = new ScopeFactoryImpl().project(pathParts.get(1));
            // Both keys are removed from the caller's map, and any parameter left over rejects the
            // URL. So id=42&revision=7 is accepted, while id=42&foo=1 is rejected.
            String itemId = parameters.remove(ID);
            String revision = parameters.remove("revision");

            if (parameters.isEmpty() && itemId != null) {
                itemReference = createReference(itemId, revision);
                return true;
            }
        }
        return false;
    }

    @Override
    protected final void initializeIfNeeded(@Nullable HtmlElement element) {
        super.initializeIfNeeded(element);
        if (element != null) {
            String itemId = element.getAttribute().byName(ATTR_ITEM_ID);
            // An element without an item id leaves itemReference unchanged.
            if (itemId == null) {
                return;
            }
            String revision = element.getAttribute().byName(ATTR_REVISION);
            itemReference = createReference(itemId, revision);
        }
    }

    /**
     * Called from both parseUrl and initializeIfNeeded; the revision may be null.
     */
    @NotNull
    protected abstract R createReference(@NotNull String itemId, @Nullable String revision);

}
