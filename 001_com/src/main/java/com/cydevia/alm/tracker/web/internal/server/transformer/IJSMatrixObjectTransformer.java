package com.cydevia.alm.tracker.web.internal.server.transformer;

import com.cydevia.portal.server.IJSObjectTransformer;

/**
 * Marker interface for transformers used by the matrix
 */
public interface IJSMatrixObjectTransformer extends IJSObjectTransformer {

}
