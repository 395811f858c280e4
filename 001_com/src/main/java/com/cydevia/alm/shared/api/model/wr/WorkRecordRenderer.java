/*
 * Work record renderer that passes its own type to Renderer.
 */
package com.cydevia.alm.shared.api.model.wr;

import com.cydevia.alm.shared.api.model.Renderer;

public interface WorkRecordRenderer extends
        Renderer<WorkRecordRenderer> {

}
