package com.cydevia.alm.tracker.internal.model;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.IEnumList;
import com.cydevia.platform.persistence.spi.IEnumSet;

import java.util.AbstractSet;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * A set view of an enumeration list field: changes go to the list, which is what the object stores;
 * an option already in the list is not added again.
 */
public class DelegatingEnumSet<T extends IEnumOption> extends AbstractSet<T> implements IEnumSet<T> {

    @NotNull
    private final IEnumList<T> list;

    public DelegatingEnumSet(@NotNull IEnumList<T> list) {
        this.list = list;
    }

    @Override
    public boolean containsOption(String optionId) {
        return list.containsOption(optionId);
    }

    @Override
    public boolean addOption(String optionId) {
        // Checked first so the set never gets an option twice; false then, as Set.add returns.
        if (list.containsOption(optionId)) {
            return false;
        }
        return list.addOption(optionId);
    }

    @Override
    public boolean add(T option) {
        // Same check as addOption, by option equality.
        if (list.contains(option)) {
            return false;
        }
        return list.add(option);
    }

    @Override
    @NotNull
    public Iterator<T> iterator() {
        return list.iterator();
    }

    @Override
    public int size() {
        // Entries put into the list other than through this view are counted as the list holds
        // them.
        return list.size();
    }

    @Override
    public void clear() {
        list.clear();
    }
}
