package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

// SKELETON h001
public interface Builder {
}
