/*
 * Answers questions about which key one SharedEvent carries. Each method compares the event's key
 * code with a GWT KeyCodes constant or a digit range, and it reads the code again on every call.
 * SharedEvent.isKey() is declared to return this type, so callers usually write
 * event.isKey().enter() and the like. The predicates look only at the key code, so they cannot
 * tell key-down from key-up events. A caller that needs that distinction pairs them with
 * isKeyDownEvent() or isKeyUpEvent().
 */
package com.cydevia.alm.shared.widget;

import com.google.gwt.event.dom.client.KeyCodes;

import javax.validation.constraints.NotNull;

public final class KeyEventAnalyzer {

    @NotNull
    private final SharedEvent event;
    
    public KeyEventAnalyzer(@NotNull SharedEvent event) {
        this.event = event;
    }

    public boolean enter() {
        if (event.getKeyCode() == KeyCodes.KEY_ENTER) {
            return true;
        }
        return false;
    }
    
    /**
     * True only when the key is Enter and metaKeys() reports no modifier. A modified Enter makes
     * enter() return true but this method return false.
     */
    public boolean enterOnly() {
        if (enter() && event.metaKeys().isNone()) {
            return true;
        }
        return false;
    }

    public boolean backspace() {
        if (event.getKeyCode() == KeyCodes.KEY_BACKSPACE) {
            return true;
        }
        return false;
    }
    
    public boolean tab() {
        if (event.getKeyCode() == KeyCodes.KEY_TAB) {
            return true;
        }
        return false;
    }

    public boolean delete() {
        if (event.getKeyCode() == KeyCodes.KEY_DELETE) {
            return true;
        }
        return false;
    }

    public boolean left() {
        if (event.getKeyCode() == KeyCodes.KEY_LEFT) {
            return true;
        }
        return false;
    }

    public boolean right() {
        if (event.getKeyCode() == KeyCodes.KEY_RIGHT) {
            return true;
        }
        return false;
    }
    
    public boolean up() {
        if (event.getKeyCode() == KeyCodes.KEY_UP) {
            return true;
        }
        return false;
    }

    public boolean down() {
        if (event.getKeyCode() == KeyCodes.KEY_DOWN) {
            return true;
        }
        return false;
    }

    public boolean escape() {
        if (event.getKeyCode() == KeyCodes.KEY_ESCAPE) {
            return true;
        }
        return false;
    }

    // digit key codes of the main keyboard (48-57) and of the numeric keypad (96-105)
    public boolean number() {
        final int keyCode = event.getKeyCode();
        // For example, key code 100 falls in the keypad range and yields true. Key code 58 is just
        // past the main-row range and yields false.
        if ( (keyCode >= 48 && keyCode <= 57) || (keyCode >= 96 && keyCode <= 105)) {
            return true;
        }
        return false;
    }
}
