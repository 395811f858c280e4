package com.cydevia.alm.shared.api.utils.collections;

// SKELETON h001
public class ReadOnlyIteratorWrapper {
}
