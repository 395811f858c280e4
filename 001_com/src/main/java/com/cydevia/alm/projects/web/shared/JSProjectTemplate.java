/*
 * Describes a project template sent over GWT RPC: id, name, description, named parameters, a
 * default flag, license names, availability and a custom icon value.
 */
package com.cydevia.alm.projects.web.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Set;

@SuppressWarnings("SameParameterValue")
public class JSProjectTemplate implements IsSerializable {

    public static class Parameter implements IsSerializable {
        @SuppressWarnings("JavadocVariable")
        public String id, name, value;

        public Parameter() {
        }

        /**
         * value is left null by this constructor.
         */
        public Parameter(String id, String name) {
            super();
            this.id = id;
            this.name = name;
        }
    }

    public String id, name, description;
    public Parameter[] parameters;
    public boolean defaultTemplate;
    public Set<String> licenses;
    public boolean available;
    public String customIco;

    @SuppressWarnings("RedundantNoArgConstructor")
    public JSProjectTemplate() {
    }

    /**
     * available stays false and customIco stays null with this constructor.
     */
    public JSProjectTemplate(String id, String name, String description, Parameter[] parameters, boolean defaultTemplate, Set<String> licenses) {
        super();
        this.id = id;
        this.name = name;
        this.description = description;
        this.parameters = parameters;
        this.defaultTemplate = defaultTemplate;
        this.licenses = licenses;
    }

}
