package com.cydevia.alm.tracker.web.internal.server.transformer;

import com.cydevia.portal.server.IJSObjectTransformer;

/**
 * Marker interface for transformers used by the time matrix
 */
public interface IJSTimeMatrixObjectTransformer extends IJSObjectTransformer {

}
