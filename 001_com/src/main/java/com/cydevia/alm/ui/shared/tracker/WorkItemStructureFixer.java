package com.cydevia.alm.ui.shared.tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible to compute the proper structure level for workitems in the document,
 * compensating for skipped levels.
 */
public class WorkItemStructureFixer {
    
    private int lastLevel = -1;
    private List<Integer> missingLevels = new ArrayList<>();
    
    /**
     * Fixes the provided level.
     * @param level the raw level to be fixed
     * @return the fixed level
     */
    public int next(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > lastLevel) {
            for (int i = lastLevel+1; i < level; i++) { 
                // Gaps are added at the front, so the list stays in descending order and the loop
                // below can remove from the front only.
                missingLevels.add(0, i);
            }
        } else if (level < lastLevel) {
            while (missingLevels.size() > 0 && missingLevels.get(0) >= level) {
                missingLevels.remove(0);
            }
        }
        lastLevel = level;
        return level - missingLevels.size();
    }
    
    /**
     * Reset the level to the top (initial) structure level.
     */
    public void resetLevel() {
        lastLevel = -1;
        missingLevels.clear();
    }
}
