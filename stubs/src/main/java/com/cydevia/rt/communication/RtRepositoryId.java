// Stand-in for the real-time communication client's repository id: a repository category and its id.
package com.cydevia.rt.communication;

public class RtRepositoryId {

    public final String categoryId;
    public final String id;

    public RtRepositoryId(String categoryId, String id) {
        this.categoryId = categoryId;
        this.id = id;
    }
}
