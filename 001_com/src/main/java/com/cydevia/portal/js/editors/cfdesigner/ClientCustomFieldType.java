package com.cydevia.portal.js.editors.cfdesigner;

// SKELETON h001
public class ClientCustomFieldType {
}
