/*
 * Declares a document attachment that links back to its owning module.
 */
package com.cydevia.alm.tracker.model;

public interface IModuleAttachment extends IAttachmentBase {

    String PROTO = "ModuleAttachment";
    String KEY_MODULE = "module";

    IModule getModule();
}
