/*
 * Option type of IFeatureSelectionItem.getSelectionType; ID is its identifier constant.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

public interface IFeatureLinkOpt extends IEnumOption {
    String ID = "feature-link-type";
}
