package com.cydevia.alm.shared.util;

// SKELETON h001
public class CydeviaLock {
}
