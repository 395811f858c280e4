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
import javax.xml.rpc.ParameterMode;

import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.AttributeDesc;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Client of another server's web services (SOAP RPC/literal): the services it hands out share one call and with it
 * one HTTP session, so a log-in through the session service holds for the others.
 */
public class WebServiceFactory {

    static final String NS = "http://ws.cydevia.com/";
    static final String TYPES_NS = NS + "types";
    static final String PROJECT_TYPES_NS = NS + "ProjectWebService-types";
    static final String TRACKER_TYPES_NS = NS + "TrackerWebService-types";

    /** The element of each item of a list parameter. */
    static final QName ITEM = new QName("", "item");

    static {
        // the services send the uri of a persistent object, and whether it is unresolvable, as attributes
        for (Class<?> type : new Class<?>[] { WorkItem.class, Project.class, User.class }) {
            // Runs once when the class loads and holds for every factory: uri and unresolvable go
            // on the element as XML attributes, not as child elements.
            TypeDesc typeDesc = new TypeDesc(type);
            typeDesc.addFieldDesc(attribute("uri", Constants.XSD_STRING));
            typeDesc.addFieldDesc(attribute("unresolvable", Constants.XSD_BOOLEAN));
            TypeDesc.registerTypeDescForClass(type, typeDesc);
        }
    }

    private final String baseUrl;
    private final Service service = new Service();
    /** The call of every request, which keeps the session's cookie. */
    private final Call call;

    /**
     * @param baseUrl URL under which the services are served, e.g. "http://server/ws/services/".
     */
    public WebServiceFactory(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        // The service keeps the session cookie, so the log-in of the session client holds for the
        // tracker client.
        service.setMaintainSession(true);
        // Every invoke reconfigures this one call, so all clients of a factory share its settings
        // and session.
        call = new Call(service);
        // literal: no xsi:type, each parameter has the type the service declares
        call.setProperty(Call.SEND_TYPE_ATTR, Boolean.FALSE);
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
        // The call is reused, so the previous request's parameters must be dropped before these
        // are added.
        call.removeAllParameters();
        call.setOperationStyle(Style.RPC);
        call.setOperationUse(Use.LITERAL);
        call.setTargetEndpointAddress(endpoint);
        call.setOperationName(new QName(NS + serviceName, operation));
        call.setMaintainSession(true);
        // The mappings are registered on each invoke, since the call's type mapping resolves the
        // parameter types below.
        register(call, TYPES_NS, "Property", Property.class);
        register(call, TYPES_NS, "Text", Text.class);
        register(call, PROJECT_TYPES_NS, "Project", Project.class);
        register(call, PROJECT_TYPES_NS, "User", User.class);
        register(call, TRACKER_TYPES_NS, "EnumOption", EnumOption.class);
        register(call, TRACKER_TYPES_NS, "EnumOptionId", EnumOptionId.class);
        register(call, TRACKER_TYPES_NS, "WorkItem", WorkItem.class);
        registerArray(call, TYPES_NS, "ArrayOfProperty", Property[].class, new QName(TYPES_NS, "Property"));
        registerArray(call, PROJECT_TYPES_NS, "ArrayOfUser", User[].class, new QName(PROJECT_TYPES_NS, "User"));
        // the services take the parameters by their position
        for (int i = 0; i < args.length; i++) {
            // A null argument has no class to look up, so it is declared as Object.
            Class<?> type = args[i] == null ? Object.class : args[i].getClass();
            call.addParameter("arg" + i, call.getTypeMapping().getTypeQName(type), type, ParameterMode.IN);
            // List parameters send each entry as an unqualified "item" element.
            if (type.isArray()) {
                call.getOperation().getParameter(i).setItemQName(ITEM);
            }
        }
        // The session operations pass null, and their result is not used.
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

    private static AttributeDesc attribute(String name, QName xmlType) {
        AttributeDesc field = new AttributeDesc();
        field.setFieldName(name);
        field.setXmlName(new QName("", name));
        field.setXmlType(xmlType);
        return field;
    }

    private static void registerArray(Call call, String ns, String name, Class<?> type, QName componentType) {
        QName qName = new QName(ns, name);
        call.registerTypeMapping(type, qName, new ArraySerializerFactory(componentType),
                new ArrayDeserializerFactory(componentType));
    }
}
