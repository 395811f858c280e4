// Stand-in for the host synchronizer's option: a type or a value to choose, with its id and name.
package com.cydevia.synchronizer.model;

public class Option {

    private final String id;
    private final String name;

    public Option(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
