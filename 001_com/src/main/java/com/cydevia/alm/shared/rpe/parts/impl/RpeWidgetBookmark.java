package com.cydevia.alm.shared.rpe.parts.impl;

// SKELETON h001
public class RpeWidgetBookmark {
}
