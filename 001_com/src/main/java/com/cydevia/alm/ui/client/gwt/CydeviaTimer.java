package com.cydevia.alm.ui.client.gwt;

import com.google.gwt.user.client.Timer;

/**
 * Timer that carries a name telling what it runs, for logs and debugging. Subclasses implement
 * {@link #run()}.
 */
public abstract class CydeviaTimer extends Timer {

    private final String name;

    public CydeviaTimer() {
        this(null);
    }

    public CydeviaTimer(String name) {
        // A null name falls back to the class name; for an anonymous subclass that is the
        // generated name, e.g. Outer$1.
        this.name = name != null ? name : getClass().getName();
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "CydeviaTimer " + name;
    }
}
