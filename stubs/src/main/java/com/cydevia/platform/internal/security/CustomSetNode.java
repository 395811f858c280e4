// Stand-in for the host's node of a custom set in the permission tree: it holds the permissions of its group for the objects of the set.
package com.cydevia.platform.internal.security;

public class CustomSetNode extends PermsNode {

    private final String query;

    public CustomSetNode(PermsNode parent, CustomSet set) {
        super(parent, set.getId(), set.getTitle(), false);
        this.query = set.getUnwrappedQuery();
        // the editor shows the definition of the set as its description
        setDescription(set.getValue());
        setPrototype(set.getPrototype());
    }

    @Override
    public boolean isStaticNode() {
        return false;
    }

    @Override
    public String getQuery() {
        return query;
    }
}
