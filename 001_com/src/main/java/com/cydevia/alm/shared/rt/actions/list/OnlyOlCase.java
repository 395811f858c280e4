/*
 * List case reporting only the ordered-list toggle as active.
 */
package com.cydevia.alm.shared.rt.actions.list;

public abstract class OnlyOlCase extends ListCase {
    @Override
    public boolean isOlToggled() {
        return true;
    }

    @Override
    public boolean isUlToggled() {
        return false;
    }
}
