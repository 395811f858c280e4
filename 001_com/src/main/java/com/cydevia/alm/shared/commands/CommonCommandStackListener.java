/*
 * Receives a stack event after each executed, undone or redone command; undo notifications carry
 * the opposite event, with added and removed swapped.
 */
package com.cydevia.alm.shared.commands;

import org.jetbrains.annotations.NotNull;

public interface CommonCommandStackListener {

    void executed(@NotNull final CommonCommandStackEvent notification);

    void undone(@NotNull final CommonCommandStackEvent notification);

    void redone(@NotNull final CommonCommandStackEvent notification);

    /**
     * Routes all three callbacks to handled, for listeners that react the same way to any history
     * change and need not know which kind it was.
     */
    public abstract class Adapter implements CommonCommandStackListener {

        public abstract void handled(@NotNull final CommonCommandStackEvent notification);

        @Override
        public void executed(@NotNull final CommonCommandStackEvent notification) {
            handled(notification);
        }

        @Override
        public void undone(@NotNull final CommonCommandStackEvent notification) {
            handled(notification);
        }

        @Override
        public void redone(@NotNull final CommonCommandStackEvent notification) {
            handled(notification);
        }

    }

}
