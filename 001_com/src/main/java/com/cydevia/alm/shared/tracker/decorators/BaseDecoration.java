/*
 * Decoration holding an optional color and an ordered list of actions. The add methods create each
 * BaseAction, insert it and return it so the caller configures it in place.
 */
package com.cydevia.alm.shared.tracker.decorators;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseDecoration implements Decoration {

    @Nullable
    private String color;
    
    @NotNull
    private final List<Action> actions = new ArrayList<Action>();

    public void setColor(@Nullable String color) {
        this.color = color; 
    }
    
    @Override
    public String getColor() {
        return color;
    }

    @Override
    @NotNull
    public java.util.List<Action> getActions() {
        // Returns the live list, so changes made through it are seen by later callers.
        return actions;
    }
    
    @NotNull
    public BaseAction addAction() {
        BaseAction res = new BaseAction();
        actions.add(res);
        return res;
    }

    @NotNull
    public BaseAction addFirstAction() {
        BaseAction res = new BaseAction();
        // Inserting at index 0 shifts every existing action one place down, so the newest call to
        // addFirstAction ends up first.
        actions.add(0, res);
        return res;
    }
    
}
