/*
 * Converts a build artifact into a JSBuildArtifact for the web client. Status values that fail
 * normal primitive conversion become bold, coloured HTML text through
 * BuildTransformer.getBuildStatus. Build descriptors are reduced to their names.
 */
package com.cydevia.alm.builder.web.server.transformer;

import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.alm.builder.model.IBuildStatus;
import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class BuildArtifactTransformer extends AbstractTransformer {

    public BuildArtifactTransformer(IBuildArtifact build) {
        super(build);
    }

    @Override
    protected IJSUIObject createJSInstance() {
        return new JSBuildArtifact();
    }

    @Override
    protected Object transformInvalidPrimitiveValue(IPrimitiveType type, Object value, String fieldId) {
        if (value instanceof IBuildStatus) {
            return new JSText(BuildTransformer.getBuildStatus((IBuildStatus) value), true, false);
        } else {
            // Any other value becomes its string form, so null becomes "null".
            return "" + value;
        }
    }

    @Override
    protected void transformListToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo,
            boolean addAllowedValues, IListType type, Collection collection) {
        // Each element must be an IBuildDescriptor, and a different element type fails at the
        // cast. The names go straight into the buildDescriptors field, and the default list
        // handling below still runs for this field.
        if (fieldId.equals("buildDescriptors")) {
            ArrayList<String> transformed = new ArrayList<String>();
            for (Iterator iter = collection.iterator(); iter.hasNext();) {
                IBuildDescriptor buildDescriptor = (IBuildDescriptor)iter.next();
                transformed.add(buildDescriptor.getName());
            }
            final JSBuildArtifact artifact = (JSBuildArtifact) jsObject;
            
            artifact.buildDescriptors = transformed;
        }
        if (fieldId.equals("calculationDescriptors")) {
            Collection transformed = new LinkedHashSet();
            jsObject.setValue(fieldId, new ArrayList(transformed));
        }
        super.transformListToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, type, collection);
    }
    
    @Override
    public List getAvailableTableColumns() {
        return null;
    }
}
