// Stand-in for the host index's sorting: by the first term of fields, each ascending or reversed; a document without the field comes first.
package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.index.IIndexSort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class IndexSort implements IIndexSort {

    private final List<String> fields = new ArrayList<>();
    private final List<Boolean> reversed = new ArrayList<>();

    @Override
    public void addStringField(String field, boolean reverse) {
        fields.add(field);
        reversed.add(reverse);
    }

    /** Orders documents by their terms (field -> terms). */
    Comparator<Map<String, List<String>>> comparator() {
        Comparator<Map<String, List<String>>> result = (a, b) -> 0;
        for (int i = 0; i < fields.size(); i++) {
            final String field = fields.get(i);
            Comparator<Map<String, List<String>>> c = Comparator.comparing((Map<String, List<String>> terms) -> {
                List<String> t = terms.get(field);
                return t == null || t.isEmpty() ? null : t.get(0);
            }, Comparator.nullsFirst(Comparator.<String>naturalOrder()));
            result = result.thenComparing(reversed.get(i) ? c.reversed() : c);
        }
        return result;
    }
}
