/*
 * Turns post-commit actions into XML and back with XStream. Each action class supplied at
 * construction has its XStream annotations applied and is registered under its fully qualified
 * name. A custom mapper resolves element names through that registry before falling back to
 * XStream's own lookup.
 */
package com.cydevia.alm.tracker.internal.postcommit;

import com.google.inject.Inject;
import com.cydevia.platform.postcommit.IPostCommitAction;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SerializationService implements ISerializationService {

    @NotNull
    private XStream xstream;

    /**
     * Filled after the XStream instance exists; the mapper holds this same map, so classes
     * registered in the constructor loop are still seen.
     */
    @NotNull
    private Map<String, Class<? extends IPostCommitAction>> classMap = new HashMap<String, Class<? extends IPostCommitAction>>();

    @Inject
    public SerializationService(@NotNull Set<Class<? extends IPostCommitAction>> list) {
        xstream = new XStream(new DomDriver()) {

            @Override
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                // Called while XStream builds itself; classMap is already set by its field
                // initializer at that point, so the mapper receives a real map.
                return new SerializationMapper(classMap, next);
            }

        };
        // References are not tracked, so an object reached twice is written out twice.
        xstream.setMode(XStream.NO_REFERENCES);
        for (Class<? extends IPostCommitAction> clazz : list) {
            xstream.processAnnotations(clazz);
            classMap.put(clazz.getName(), clazz);
        }
    }

    @NotNull
    public String serialize(@NotNull IPostCommitAction postCommitAction) {
        return xstream.toXML(postCommitAction);
    }

    @NotNull
    public IPostCommitAction deserialize(@NotNull String actionString) {
        // Throws ClassCastException if the XML root does not map to a post-commit action.
        return (IPostCommitAction) xstream.fromXML(actionString);
    }

    private static class SerializationMapper extends MapperWrapper {

        @NotNull
        private Map<String, Class<? extends IPostCommitAction>> classMap;

        public SerializationMapper(@NotNull Map<String, Class<? extends IPostCommitAction>> classMap, Mapper wrapped) {
            super(wrapped);
            this.classMap = classMap;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Class realClass(String elementName) {
            if (classMap.containsKey(elementName)) {
                return classMap.get(elementName);
            } else {
                return super.realClass(elementName);
            }
        }
    }

}
