package com.cydevia.alm.shared.dle.document;

// SKELETON h001
public class DocumentRenderer {
}
