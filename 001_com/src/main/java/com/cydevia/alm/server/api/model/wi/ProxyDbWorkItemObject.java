/*
 * Builds a dynamic IWorkItem proxy that answers identity, type, permission and resolvability calls
 * from a DbWorkItemObject, and everything else from a real IWorkItem. getValue is split per field:
 * ids the DbWorkItemObject holds come from it, and the rest come from the IWorkItem.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.tracker.model.IWorkItem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.jetbrains.annotations.NotNull;

public class ProxyDbWorkItemObject implements InvocationHandler {
    private final DbWorkItemObject dbWorkItem;
    private final IWorkItem        workItem;

    public static IWorkItem createFrom(@NotNull DbWorkItemObject dbWorkItem, @NotNull IWorkItem workItem) {
        return (IWorkItem) Proxy.newProxyInstance(DbWorkItemObject.class.getClassLoader(),
                                                  new Class[]{IWorkItem.class},
                                                  new ProxyDbWorkItemObject(dbWorkItem, workItem));
    }

    private ProxyDbWorkItemObject(@NotNull DbWorkItemObject dbWorkItem, @NotNull IWorkItem workItem) {
        this.dbWorkItem = dbWorkItem;
        this.workItem = workItem;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Dispatch is by method name alone, so every overload with one of these names takes the
        // same branch regardless of its parameters.
        switch (method.getName()) {
            case "can":
                return dbWorkItem.can();
            case "getProjectId":
                return dbWorkItem.getProjectId();
            case "getId":
                return dbWorkItem.getId();
            case "isUnresolvable":
                return dbWorkItem.isUnresolvable();
            case "getType":
                return dbWorkItem.getType();
            case "getValue":
                return dbWorkItem.hasValue((String) args[0])
                       ? dbWorkItem.getValue((String) args[0])
                       : delegate(method, args);
            default:
                // Reflective call; a failing delegate method surfaces with its original exception.
                return delegate(method, args);
        }
    }

    private Object delegate(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(workItem, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
