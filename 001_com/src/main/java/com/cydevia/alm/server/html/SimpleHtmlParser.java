package com.cydevia.alm.server.html;

// SKELETON h001
public class SimpleHtmlParser {
}
