/*
 * Wraps RteListAction as FormattingAction objects for the ordered-list and unordered-list buttons.
 * getDelegate caches one RteListAction and reuses it while the body and range are the same
 * objects, so both buttons built for one selection share a delegate. Executing either button
 * clears the cache, but an action already built keeps the delegate it captured.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.FormattingAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RteListActionAdapter {

    private HtmlElement body;

    private HtmlRange selectionRange;

    private RteListAction action;

    @NotNull
    private RteListAction getDelegate(@NotNull HtmlElement body, @NotNull HtmlRange selectionRange) {
        // Comparison is by reference: an equal but distinct range object still yields a new
        // delegate.
        if (this.action == null || (body != this.body) || (selectionRange != this.selectionRange)) {
            this.action = new RteListAction(body, selectionRange);
            this.body = body;
            this.selectionRange = selectionRange;
        }
        return this.action;
    }

    public FormattingAction createUlAction(@NotNull HtmlElement body, @NotNull HtmlRange selectionRange) {

        return new FormattingActionImpl(getDelegate(body, selectionRange)) {
            @Override
            public boolean isToggled() {
                return this.delegate.isUlToggled();
            }

            @Override
            public void execute(boolean toggled) {
                this.delegate.executeUl();
                RteListActionAdapter.this.action = null; // force new action object creation if the same action is
                // executed again
            }
        };
    }

    public FormattingAction createOlAction(@NotNull HtmlElement body, @NotNull HtmlRange selectionRange) {
        return new FormattingActionImpl(getDelegate(body, selectionRange)) {
            @Override
            public boolean isToggled() {
                return this.delegate.isOlToggled();
            }

            @Override
            public void execute(boolean toggled) {
                this.delegate.executeOl();
                RteListActionAdapter.this.action = null; // force new action object creation if the same action is
                // executed again
            }
        };
    }

    /**
     * Forwards enablement and the caret range to the delegate; the two anonymous subclasses supply
     * the toggled state and execution.
     */
    private static abstract class FormattingActionImpl implements FormattingAction {

        protected RteListAction delegate;

        public FormattingActionImpl(@NotNull RteListAction delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean isEnabled() {
            return this.delegate.isEnabled();
        }

        @Override
        @Nullable
        public HtmlRange getRangeForSelection() {
            return this.delegate.getRangeForSelection();
        }

        @NotNull
        @Override
        public ReadOnlyStrictList<? extends DlePart> getPartsForChange() {
            // Always an empty list: this adapter reports no parts to change.
            return new ImmutableStrictList<>(new DlePart[0]);
        }

    }
}
