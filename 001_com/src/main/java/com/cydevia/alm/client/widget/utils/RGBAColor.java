package com.cydevia.alm.client.widget.utils;

// SKELETON h001
public class RGBAColor {
}
