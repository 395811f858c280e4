/*
 * Supplies the query preprocessor for activity searches with three visitors in a fixed order:
 * FIELDS terms are renamed to HAS_VALUE, then HAS_VALUE and NOT handling follow.
 */
package com.cydevia.alm.tracker.internal.activity;

import com.cydevia.subterra.index.impl.query.processing.AbstractPreprocessingQueryVisitor;
import com.cydevia.subterra.index.impl.query.processing.HasValueQueryVisitor;
import com.cydevia.subterra.index.impl.query.processing.NotQueryVisitor;
import com.cydevia.subterra.index.impl.query.processing.QueryPreprocessor;
import com.cydevia.subterra.index.impl.query.processing.RenameTermQueryVisitor;

import java.util.ArrayList;
import java.util.List;

public class ActivityQueryPreprocessor extends QueryPreprocessor {

    @Override
    protected List<AbstractPreprocessingQueryVisitor> createPreprocessors() {
        List<AbstractPreprocessingQueryVisitor> preprocessors = new ArrayList<>();
        // Runs first, so the HasValueQueryVisitor added next sees HAS_VALUE in place of any FIELDS
        // term.
        preprocessors.add(new RenameTermQueryVisitor("FIELDS", "HAS_VALUE"));
        preprocessors.add(new HasValueQueryVisitor());
        preprocessors.add(new NotQueryVisitor());
        return preprocessors;
    }

}
