// Stand-in for the host synchronizer's specification of a ReqIF document, with the counts of its items.
package com.cydevia.synchronizer.proxy.reqif.model;

public class ReqIfSpecification {

    private final String id;
    private final String name;
    private final int itemsCount;
    private final int itemsToCreateCount;
    private final int itemsToUpdateCount;

    public ReqIfSpecification(String id, String name, int itemsCount, int itemsToCreateCount, int itemsToUpdateCount) {
        this.id = id;
        this.name = name;
        this.itemsCount = itemsCount;
        this.itemsToCreateCount = itemsToCreateCount;
        this.itemsToUpdateCount = itemsToUpdateCount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    /** The items an import would create. */
    public int getItemsToCreateCount() {
        return itemsToCreateCount;
    }

    /** The items an import would change. */
    public int getItemsToUpdateCount() {
        return itemsToUpdateCount;
    }
}
