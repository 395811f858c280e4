package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

// SKELETON h001
public class SimpleEnumItem {
}
