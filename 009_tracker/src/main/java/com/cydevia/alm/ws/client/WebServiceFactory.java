package com.cydevia.alm.ws.client;

import com.cydevia.alm.ws.client.session.SessionWebService;
import com.cydevia.alm.ws.client.tracker.TrackerWebService;
import com.cydevia.alm.ws.client.types.Property;
import com.cydevia.alm.ws.client.types.Text;
import com.cydevia.alm.ws.client.types.projects.Project;
import com.cydevia.alm.ws.client.types.projects.User;
import com.cydevia.alm.ws.client.types.tracker.EnumOption;
import com.cydevia.alm.ws.client.types.tracker.EnumOptionId;
import com.cydevia.alm.ws.client.types.tracker.WorkItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Client of another server's web services: the services it hands out share one HTTP session, so
 * a log-in through the session service holds for the others.
 */
public class WebServiceFactory {

    static final String NS = "http://ws.cydevia.com/";
    static final String TYPES_NS = NS + "types";
    static final String PROJECT_TYPES_NS = NS + "ProjectWebService-types";
    static final String TRACKER_TYPES_NS = NS + "TrackerWebService-types";

    private final String baseUrl;
    private final Service service = new Service();

    /**
     * @param baseUrl URL under which the services are served, e.g. "http://server/ws/services/".
     */
    public WebServiceFactory(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        service.setMaintainSession(true);
    }

    public SessionWebService getSessionService() throws MalformedURLException {
        return new SessionWebService(this, new URL(baseUrl + "SessionWebService"));
    }

    public TrackerWebService getTrackerService() throws MalformedURLException {
        return new TrackerWebService(this, new URL(baseUrl + "TrackerWebService"));
    }

    /**
     * Calls one operation of a service with the types of these clients mapped.
     */
    public Object invoke(URL endpoint, String serviceName, String operation, Class<?> returnType, Object... args)
            throws RemoteException {
        Call call;
        try {
            call = (Call) service.createCall();
        } catch (ServiceException e) {
            throw new RemoteException("Cannot create call of " + serviceName + "." + operation, e);
        }
        call.setTargetEndpointAddress(endpoint);
        call.setOperationName(new QName(NS + serviceName, operation));
        call.setMaintainSession(true);
        register(call, TYPES_NS, "Property", Property.class);
        register(call, TYPES_NS, "Text", Text.class);
        register(call, PROJECT_TYPES_NS, "Project", Project.class);
        register(call, PROJECT_TYPES_NS, "User", User.class);
        register(call, TRACKER_TYPES_NS, "EnumOption", EnumOption.class);
        register(call, TRACKER_TYPES_NS, "EnumOptionId", EnumOptionId.class);
        register(call, TRACKER_TYPES_NS, "WorkItem", WorkItem.class);
        registerArray(call, TYPES_NS, "ArrayOfProperty", Property[].class, new QName(TYPES_NS, "Property"));
        registerArray(call, PROJECT_TYPES_NS, "ArrayOfUser", User[].class, new QName(PROJECT_TYPES_NS, "User"));
        if (returnType != null) {
            call.setReturnClass(returnType);
        }
        return call.invoke(args);
    }

    private static void register(Call call, String ns, String name, Class<?> type) {
        QName qName = new QName(ns, name);
        call.registerTypeMapping(type, qName, new BeanSerializerFactory(type, qName),
                new BeanDeserializerFactory(type, qName));
    }

    private static void registerArray(Call call, String ns, String name, Class<?> type, QName componentType) {
        QName qName = new QName(ns, name);
        call.registerTypeMapping(type, qName, new ArraySerializerFactory(componentType),
                new ArrayDeserializerFactory(componentType));
    }
}
