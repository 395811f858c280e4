/*
 * Describes a named mapping of values from one type to another within a scope, as a list of value
 * pairs that callers fill with addItem. It implements GWT's IsSerializable and has a no-argument
 * constructor, which GWT RPC needs to rebuild it.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 
 * Mapping of values from a source type to a target type, valid in a scope.
 * 
 * @eclipseNotAccessibleDefault
 * @eclipseNotAccessibleThis
 */
public class JSFieldMapping implements IsSerializable {

    private String id;
    @Nullable
    private String name;
    private String from;
    private String to;
    /**
     * Starts empty and is never reassigned; items keep the order in which they were added, and
     * duplicates are kept.
     */
    @NotNull private ArrayList<JSFieldMappingItem> items = new ArrayList<JSFieldMappingItem>();
    private IScope scope;

    public JSFieldMapping() {}
    
    public JSFieldMapping(@NotNull final String id, @Nullable final String name, @NotNull final String from, @NotNull final String to, @NotNull final IScope scope) {
        super();
        this.id = id;
        this.name = name;
        this.from = from;
        this.to = to;
        this.scope = scope;
    }

    public void addItem(@NotNull final JSFieldMappingItem item) {
        items.add(item);
    }

    @NotNull
    public IScope getScope() {
        return scope;
    }

    @NotNull
    public String getFromType() {
        return from;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setFromType(@NotNull String from) {
        this.from = from;
    }

    @NotNull
    public String getToType() {
        return to;
    }

    public void setToType(@NotNull String to) {
        this.to = to;
    }

    @NotNull
    public ArrayList<JSFieldMappingItem> getItems() {
        // Returns the live list, so changes made through it alter this mapping.
        return items;
    }
}
