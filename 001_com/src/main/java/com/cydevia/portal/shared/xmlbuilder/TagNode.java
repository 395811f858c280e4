package com.cydevia.portal.shared.xmlbuilder;

// SKELETON h001
public class TagNode {
}
