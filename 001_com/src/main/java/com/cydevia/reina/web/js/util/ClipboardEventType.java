package com.cydevia.reina.web.js.util;

import com.cydevia.alm.shared.UiContextFactory;

/**
 * Clipboard events.
 * <p>
 * This class provides clipboard events names, as well as clipboard operations
 * programmatic names. Furthermore, operation keyboard shortcuts are provided for
 * them.
 */
public enum ClipboardEventType {
    /**
     * Copy event.
     */
    COPY("copy", "copy", "C"),

    /**
     * Cut event.
     */
    CUT("cut", "cut", "X"),

    /**
     * Paste event.
     */
    PASTE("paste", "paste", "V");

    /**
     * Used as the DOM event name and as the suffix of the dialog title localization key.
     */
    private final String typeName;

    private final String command;

    private final String shortcutLetter;

    ClipboardEventType(String name, String cmd, String shortcutLetter) {
        this.typeName = name;
        this.command = cmd;
        this.shortcutLetter = shortcutLetter;
    }

    /**
     * Gets the event name.
     * 
     * @return the event name
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Gets the command name.
     * 
     * @return the command name
     */
    public String getCommand() {
        return command;
    }

    /**
     * Gets the keyboard shortcut corresponding to this operation.
     * 
     * @return the keyboard shortcut corresponding to this operation
     */
    public String getKeyboardShortcut() {
        // Built on every call from the localized platform control label, for example that label
        // plus "+C" for COPY.
        return UiContextFactory.getInstance().localization().getPlatformCtrlLabel() + "+" + shortcutLetter;
    }

    /**
     * Provides an event by its type name.
     * 
     * @param typeName
     *            the type name
     * @return the event type corresponding to the type name, {@code null} if
     *         none events correspond to this name
     */
    public static ClipboardEventType fromTypeName(String typeName) {
        // Matching is case sensitive; a null or unknown name yields null.
        for (ClipboardEventType type : values()) {
            if (type.getTypeName().equals(typeName)) {
                return type;
            }
        }
        return null;
    }
}
