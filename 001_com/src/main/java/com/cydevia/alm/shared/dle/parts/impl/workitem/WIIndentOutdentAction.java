/*
 * Indents or outdents one work item part by a single level, as a rich-text formatting action.
 * isEnabled bounds the new level using the nearest preceding work item, found by getPreviousWi.
 * execute checks isEnabled again before it changes the level and refreshes the part's decoration.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class WIIndentOutdentAction implements FormattingAction {

    @NotNull
    private final DleModel model;
    @NotNull
    private final WorkItemPart part;
    private final boolean indent;

    WIIndentOutdentAction(@NotNull DleModel model, @NotNull WorkItemPart part, boolean indent) {
        this.model = model;
        this.part = part;
        this.indent = indent;

    }

    /**
     * Walks backward through the previous parts, skipping the starting part and any part that is
     * not a work item. Returns the first WorkItemPart it meets, or null when the chain ends or a
     * HeadingPart comes first.
     */
    @Nullable
    private WorkItemPart getPreviousWi() {
        CommonRichTextPart potentialWi = part;
        do {
            if ((potentialWi != part) && (potentialWi == null || potentialWi instanceof WorkItemPart)) {
                return (WorkItemPart) potentialWi;
            }
            if (potentialWi == null) {
                return null;
            }
            potentialWi = potentialWi.getPreviousPart();
            // A heading ends the search, so an item placed directly under a heading has no
            // previous work item and cannot be indented.
            if (potentialWi instanceof HeadingPart) {
                return null;
            }
        } while (true);
    }

    @Override
    public boolean isEnabled() {
        // Indent allows levels from 0 up to the previous item's level, capped at 29. With no
        // previous item the cap becomes -1, so indent is disabled. Example: previous item at 2 and
        // this one at 2 is allowed and becomes 3; this one at 3 is disabled. Outdent needs a level
        // from 1 to 29.
        int minLevel = indent ? 0 : 1;
        int maxLevel;
        if (indent) {
            WorkItemPart previous = getPreviousWi();
            int previousLevel = -1;
            if (previous != null) {
                previousLevel = previous.getLevel();
            }
            //max level of work item is H30 by DLE constraints
            maxLevel = Math.min(previousLevel, 29);
        } else {
            maxLevel = 29;
        }
        int level = part.getLevel();

        return level >= minLevel && level <= maxLevel;
    }

    @Override
    public void execute(boolean toggled) {
        if (!isEnabled()) {
            return;
        }
        int levelDiff = indent ? +1 : -1;
        part.setLevel(part.getLevel() + levelDiff);
        // The decoration is refreshed only after the level has changed, so it is built from the
        // new level.
        model.getDecorationModel().updateDecoration(part);
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    @Nullable
    @Override
    public HtmlRange getRangeForSelection() {
        return null;
    }

    @NotNull
    @Override
    public ReadOnlyStrictList<DlePart> getPartsForChange() {
        return new ImmutableStrictList<DlePart>(part);
    }
}
