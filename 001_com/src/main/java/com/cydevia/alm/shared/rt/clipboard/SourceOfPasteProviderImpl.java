package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.object.ObjectSelectorHelper;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extracts information about paste source only if the information was created with it's twin
 */
public class SourceOfPasteProviderImpl implements SourceOfPasteProvider {

    /**
     * The marker span's id is this prefix followed by the reference path, and the constructor
     * strips exactly this many characters to recover the path.
     */
    public static final String SOURCE_ELEMENT_PREFIX = "cydevia_source=";
    public static final String ATTR_PROTOTYPE = "data-prototype";

    /** null == source is not available */
    private ModelObjectReference reference;

    private SourceOfPasteProviderImpl() {
        // do nothing
    }

    /**
     * Any failure to parse the prototype or the path leaves the reference null. The marker span is
     * still removed, so it never stays in the pasted content.
     */
    private SourceOfPasteProviderImpl(@NotNull HtmlElement element) {
        // get prototype
        String prototypeId = element.getAttribute().byName(ATTR_PROTOTYPE);

        // parse path
        String path = element.getId().substring(SOURCE_ELEMENT_PREFIX.length());

        // extract reference
        try {
            PrototypeEnum protype = PrototypeEnum.valueOf(prototypeId);
            reference = new ObjectSelectorHelper(protype).referenceFromPath(path);
        } catch (Exception e) {
            // intentionally do nothing
        }

        // The marker is detached even when parsing failed, so the pasted HTML no longer carries
        // the source span.
        element.removeFromParent();
    }

    @Override
    public boolean isFromSameDocument(@NotNull ModelObjectReference otherReference) {
        // Returns false whenever no source was recovered, because equals on a non-null reference
        // never matches null.
        return otherReference.equals(reference);
    }

    @Override
    @Nullable
    public Scope getSourceScope() {
        return reference != null ? reference.scope() : null;
    }

    /**
     * Checks whether the the node represents source information from Cydevia
     *
     * @param node to check
     * @return true is the node represents a source information
     */
    public static boolean isSourceElement(@NotNull HtmlNode node) {
        // Only a span whose id starts with the prefix counts. Both addSourceInfo and
        // createSourceInfo produce that shape.
        if (node.is().span() && node.getId().startsWith(SOURCE_ELEMENT_PREFIX)) {
            return true;
        }

        return false;
    }

    @NotNull
    public static SourceOfPasteProvider createForClipboardContainer(@NotNull HtmlElement clipboardContainer) {
        // check five first elements
        int limit = Math.min(5, clipboardContainer.getChildCount());
        // Only the first five children are scanned, at most. addSourceInfo inserts the marker at
        // index 0, so it is normally found at once.
        for (int i = 0; i < limit; i++) {
            HtmlNode node = clipboardContainer.getChild(i);
            if (isSourceElement(node)) {
                return new SourceOfPasteProviderImpl(node.asElement());
            }
        }

        // source not found
        return new SourceOfPasteProviderImpl();
    }

    public static void addSourceInfo(@NotNull HtmlElement clipboardContainer, @Nullable ModelObjectReference reference) {
        if (reference == null) {
            return; // nothing to add
        }

        // The reference must be non-null from here on, because both toPath and prototype are
        // called on it.
        HtmlElement referenceHolder = clipboardContainer.createNewElement().span();
        referenceHolder.setId(SOURCE_ELEMENT_PREFIX + reference.toPath());
        referenceHolder.setAttribute(ATTR_PROTOTYPE, reference.prototype().name());
        // Index 0 keeps the marker within the first five children that createForClipboardContainer
        // scans.
        clipboardContainer.insertChild(0, referenceHolder); // insert at the beginning
    }

    @NotNull
    public static String createSourceInfo(@Nullable ModelObjectReference reference) {
        if (reference == null) {
            // An empty string means no marker, and the reader then finds no source element.
            return "";
        }

        // This emits the same id and data-prototype pair that addSourceInfo sets, so the
        // constructor can read either form back.
        return "<span id=\"" + SOURCE_ELEMENT_PREFIX + reference.toPath() + "\" " + ATTR_PROTOTYPE + "=\"" + reference.prototype() + "\"></span>";
    }

}
