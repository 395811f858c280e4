// Stand-in for the host's page of search results.
package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.index.ISparseList;

import java.util.AbstractList;
import java.util.List;

public class SparseList<T> extends AbstractList<T> implements ISparseList<T> {

    private final List<T> data;

    public SparseList(List<T> data) {
        this.data = data;
    }

    @Override
    public List<T> getDataList() {
        return data;
    }

    @Override
    public T get(int index) {
        return data.get(index);
    }

    @Override
    public int size() {
        return data.size();
    }
}
