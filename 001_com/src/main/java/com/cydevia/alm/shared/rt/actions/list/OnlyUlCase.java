/*
 * List case reporting only the unordered-list toggle as active.
 */
package com.cydevia.alm.shared.rt.actions.list;

public abstract class OnlyUlCase extends ListCase {
    @Override
    public boolean isOlToggled() {
        return false;
    }

    @Override
    public boolean isUlToggled() {
        return true;
    }
}
