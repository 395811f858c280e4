package com.cydevia.alm.shared.api.model.wi.linked;

import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;

/**
 * Link to a work item on another server.
 */
public interface ExternallyLinkedWorkItem extends CanRender<Renderer> {
}
