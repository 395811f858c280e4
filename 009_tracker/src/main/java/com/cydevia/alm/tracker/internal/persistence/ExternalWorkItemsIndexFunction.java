/*
 * Collects the URIs of external work items from a tree of nested maps stored under "rootNode", for
 * indexing. getIndexingData hands an empty list to searchForExternalWIs, which walks the
 * "children" collections depth-first and appends one string per child flagged "external". The
 * array therefore comes out in pre-order, parents before their descendants.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.core.util.StringUtils;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ExternalWorkItemsIndexFunction implements IIndexingFunction {
    @Override
    @NotNull
    public String[] getIndexingData(@NotNull final IDataObject object, @NotNull final String fieldName,
            @NotNull final IFieldAttributes attribs) {
        // Without a root node there is no tree to walk, so the shared empty array is returned.
        final Map root = (Map) object.getValue("rootNode");
        if (root == null) {
            return StringUtils.EMPTY_STRING_ARRAY;
        }

      	final List<String> result = new ArrayList<String>();
      	searchForExternalWIs(root, result);
      	return result.toArray(new String[result.size()]);
    }

    private void searchForExternalWIs(final Map node, final List<String> externalWIs) {
        final Collection children = (Collection) node.get("children");
        if (children != null) {
            for (Iterator i = children.iterator(); i.hasNext();) {
                final Map child = (Map) i.next();
                // Only a true "external" entry counts; children without the key are still walked
                // but not collected.
                if (child.containsKey("external") && (Boolean) child.get("external")) {
                    final SubterraURI childUri = (SubterraURI) child.get("workItem");
                    String stringUri = childUri.toString();
                    // Everything from the last '%' on is dropped, so "a%b%c" becomes "a%b"; a URI
                    // without '%' is kept whole.
                    if (stringUri.contains("%")) {
                        stringUri = stringUri.substring(0, stringUri.lastIndexOf("%"));        
                    }
                    externalWIs.add(stringUri);
                }                
                // Recursion runs for every child, not just external ones, so external items nested
                // under internal nodes are still found.
                searchForExternalWIs(child, externalWIs);
            }            
        }      
    }
}
