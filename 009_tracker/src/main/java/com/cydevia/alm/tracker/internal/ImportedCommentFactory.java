/*
 * Structure factory whose only override builds ModuleComment.ImportedComment instances, so data
 * created through it is wrapped as an imported module comment with the given owner, type,
 * read-only flag and data map.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.ModuleComment;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class ImportedCommentFactory extends DefaultStructureFactory {
    public IStructure createStructure(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        return new ModuleComment.ImportedComment(pobject, prototype, readOnly, data);
    }
}
