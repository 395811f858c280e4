/*
 * List case reporting neither the ordered nor the unordered toggle as active.
 */
package com.cydevia.alm.shared.rt.actions.list;

public abstract class MixedXlCase extends ListCase {
    @Override
    public boolean isOlToggled() {
        return false;
    }

    @Override
    public boolean isUlToggled() {
        return false;
    }
}
