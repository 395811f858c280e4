package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

// SKELETON h001
public class DayOfWeek {
}
