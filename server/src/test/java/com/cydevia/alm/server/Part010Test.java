package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.testing.TestManagementPolicy;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ws.client.types.tracker.WorkItem;
import com.cydevia.platform.internal.SubjectStorage;
import com.cydevia.platform.internal.security.UserCredentials;
import com.cydevia.platform.persistence.spi.CustomFieldsService;
import com.cydevia.platform.security.internal.SecurityService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Part 010 at the start: its web services, served under /cydevia/ws/services/, called over HTTP through SOAP as a
 * client calls them (Axis 1.4). Every log-in is refused at the licence; the other jobs begin behind it, in a session
 * logged in with a subject that the test stores itself, as the server stores one for a process it starts.
 */
public class Part010Test {

    private static Tomcat tomcat;
    private static TrackerServerFixture server;
    private static String base;
    private static IProject project;

    @BeforeClass
    public static void start() throws Exception {
        tomcat = TrackerServerFixture.boot("alm-ws-test");
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/";
        server = TrackerServerFixture.started();
        Files.write(new File(System.getProperty("alm.data"), "users.properties").toPath(), "admin=secret\n".getBytes(StandardCharsets.ISO_8859_1));
        project = server.createProject("p");
        server.writeEnumeration("p", "type", "<option id=\"task\" name=\"Task\" default=\"true\"/>");
        server.writeEnumeration("p", "status", "<option id=\"open\" name=\"Open\" default=\"true\"/><option id=\"done\" name=\"Done\"/>");
        server.writeEnumeration("p", "workitem-link-role", "<option id=\"relates_to\" name=\"relates to\"/>");
        server.asAdmin(() -> {
            server.inTx(() -> {
                server.saveWorkItem(project, "WI-1", "First", "task");
                server.saveWorkItem(project, "WI-2", "Second", "task");
            });
            return null;
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    public void servesAServicesWsdl() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "cydevia/ws/services/TrackerWebService?wsdl").openConnection();
        assertEquals(200, connection.getResponseCode());
        String wsdl;
        try (InputStream in = connection.getInputStream()) {
            wsdl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(wsdl, wsdl.contains("targetNamespace=\"http://ws.cydevia.com/TrackerWebService\""));
        assertTrue(wsdl, wsdl.contains("<wsdl:operation name=\"getWorkItemById\">"));
    }

    /** The web services' licence check comes first: a wrong password is refused by it as a right one is. */
    @Test
    public void logInIsRefusedAtTheLicence() throws Exception {
        for (String password : new String[] { "wrong", "secret" }) {
            try {
                new Client().invoke("SessionWebService", "logIn", arg("admin"), arg(password));
                fail("logged in with " + password);
            } catch (AxisFault e) {
                assertEquals("User 'admin' must have another license.", e.getFaultString());
            }
        }
    }

    @Test
    public void trackerWorkItemsCommentsLinksAndEnumerations() throws Exception {
        Client client = Client.loggedIn();
        String wi1 = uri("WI-1");
        assertEquals(Arrays.asList("First"), texts(client.invoke("TrackerWebService", "getWorkItemById", arg("p"), arg("WI-1")), "title"));
        Element found = client.invoke("TrackerWebService", "queryWorkItems", arg("type:task"), arg("id"), arg("<item>id</item>"));
        assertEquals(Arrays.asList("WI-1", "WI-2"), texts(found, "id"));

        String created = client.invoke("TrackerWebService", "createWorkItem",
                "<content><project uri=\"" + project.getUri() + "\"/><title>Third</title><type><id>task</id></type></content>").getTextContent();
        client.invoke("TrackerWebService", "updateWorkItem", "<content uri=\"" + created + "\"><title>Third, renamed</title></content>");
        assertEquals("Third, renamed", server.trackerService.getWorkItem(SubterraURI.getSubterraURI(created)).getTitle());

        client.invoke("TrackerWebService", "addComment", arg(wi1), arg("Note"), arg("<type>text/plain</type><content>Looks fine</content>"));
        assertEquals("true", client.invoke("TrackerWebService", "addLinkedItem", arg(wi1), arg(created), arg("<id>relates_to</id>")).getTextContent());
        IWorkItem stored = server.trackerService.getWorkItem(SubterraURI.getSubterraURI(wi1));
        assertEquals("Looks fine", ((IComment) stored.getComments().get(0)).getText().getContent());
        assertEquals(created, stored.getLinkedWorkItemsStructsDirect().iterator().next().getLinkedItem().getUri().toString());

        assertEquals(Collections.emptyList(), items(client.invoke("TrackerWebService", "getLinkedResources", arg(wi1))));
        assertEquals(Arrays.asList("open", "done"), texts(client.invoke("TrackerWebService", "getEnumOptionsForKey", arg(wi1), arg("status")), "id"));
    }

    /** A comment added to a document, and a reply to it added to the comment: the reply is the comment's. */
    @Test
    public void documentCommentReplied() throws Exception {
        String document = server.asAdmin(() -> {
            IModule[] created = new IModule[1];
            server.inTx(() -> {
                created[0] = server.trackerService.getModuleManager().createModule(project, Location.getLocation("Specs"), "Notes", "Notes",
                        new ArrayList<>(), server.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("relates_to"), false);
                created[0].save();
            });
            return created[0].getUri().toString();
        });
        Client client = Client.loggedIn();
        String text = "<type>text/plain</type><content>%s</content>";
        String comment = client.invoke("TrackerWebService", "addComment", arg(document), nil(), arg(String.format(text, "Why?"))).getTextContent();
        String reply = client.invoke("TrackerWebService", "addComment", arg(comment), nil(), arg(String.format(text, "Because"))).getTextContent();
        IModuleComment stored = (IModuleComment) server.trackerService.getDataService().getInstance(SubterraURI.getSubterraURI(comment));
        assertEquals(reply, stored.getChildComments().get(0).getUri().toString());
    }

    @Test
    public void planningPlansOfAProject() throws Exception {
        server.asAdmin(() -> {
            server.inTx(() -> {
                IPlan plan = server.trackerService.getPlanningManager().createPlan("p", "PLAN-1");
                plan.setName("Iteration 1");
                plan.save();
            });
            return null;
        });
        Element plans = Client.loggedIn().invoke("PlanningWebService", "searchPlans", arg("project.id:p"), arg("id"), arg("-1"));
        assertEquals(Arrays.asList("subterra:data-service:objects:/default/p${Plan}PLAN-1"), uris(plans));
    }

    @Test
    public void testManagementTestRunsAndTheirRecords() throws Exception {
        // the licence of test execution, which the test begins behind (the stand-in licence manager grants none)
        TestManagementPolicy previous = server.setTestManagementPolicy(new TestManagementPolicy(server.trackerService) {
            @Override
            public boolean canExecuteTestRuns() {
                return true;
            }
        });
        try {
            Client client = Client.loggedIn();
            String run = client.invoke("TestManagementWebService", "createTestRun", arg("p"), arg("RUN-1"), nil()).getTextContent();
            client.invoke("TestManagementWebService", "addTestRecord", arg(run), arg(uri("WI-1")), arg("passed"),
                    arg("<type>text/plain</type><content>ok</content>"), nil(), nil(), nil(), nil());
            assertEquals(Arrays.asList(run), uris(client.invoke("TestManagementWebService", "searchTestRuns", arg("id:RUN-1"), arg("id"))));
            Element records = client.invoke("TestManagementWebService", "getTestCaseRecords", arg(run), arg(uri("WI-1")));
            assertEquals(Arrays.asList("passed"), items(records));
        } finally {
            server.setTestManagementPolicy(previous);
        }
    }

    @Test
    public void projectsAndTheirUsers() throws Exception {
        Client client = Client.loggedIn();
        assertEquals(Arrays.asList("dev"), texts(client.invoke("ProjectWebService", "createUser", arg("dev")), "id"));
        addRoles("dev@" + project.getContextId().toNormalizedString() + "=project_user");
        assertEquals(Arrays.asList("p"), texts(client.invoke("ProjectWebService", "getProject", arg("p")), "name"));
        assertEquals(Arrays.asList("dev"), texts(client.invoke("ProjectWebService", "getProjectUsers", arg("p")), "id"));
    }

    @Test
    public void securityRolesAndPermissionsOfAUser() throws Exception {
        addRoles("dev@" + project.getContextId().toNormalizedString() + "=project_user");
        Client client = Client.loggedIn();
        String location = client.invoke("SecurityWebService", "getLocationForURI", arg(project.getUri().toString())).getTextContent();
        assertEquals(Arrays.asList("project_user"), items(client.invoke("SecurityWebService", "getRolesForUser", arg("dev"), arg(location))));
        assertEquals("true", client.invoke("SecurityWebService", "hasPermission", arg("admin"), arg("com.cydevia.persistence.object.WorkItem.create"), arg("p")).getTextContent());
    }

    @Test
    public void builderBuildsOfAProject() throws Exception {
        // a project whose template gives it a Maven build (goal validate, run by the embedded Maven), built once
        IBuild build = server.builtProject();
        Element builds = Client.loggedIn().invoke("BuilderWebService", "getBuilds",
                "<project uri=\"" + server.trackerService.getProjectsService().getProject("built").getUri() + "\"/>");
        assertEquals(Arrays.asList(build.getUri().toString()), uris(builds));
    }

    /** A custom field of a work item comes back in the order its schema gives: key, parentItemURI, value. */
    @Test
    public void customFieldInTheOrderOfItsSchema() throws Exception {
        IType stringType = TypeFactory.getInstance().getPrimitiveType(String.class);
        ((CustomFieldsService) server.trackerService.getDataService().getCustomFieldsService()).defineCustomField("WorkItem",
                project.getContextId(), null, new ICustomField() {
                    @Override
                    public String getId() {
                        return "supplier";
                    }

                    @Override
                    public String getName() {
                        return "Supplier";
                    }

                    @Override
                    public IType getType() {
                        return stringType;
                    }

                    @Override
                    public boolean isRequired() {
                        return false;
                    }
                });
        server.asAdmin(() -> {
            server.inTx(() -> {
                IWorkItem wi = server.trackerService.getWorkItem("p", "WI-1");
                wi.setCustomField("supplier", "Acme");
                wi.save();
            });
            return null;
        });
        Element field = (Element) Client.loggedIn().invoke("TrackerWebService", "getCustomField", arg(uri("WI-1")), arg("supplier")).getFirstChild();
        List<String> children = new ArrayList<>();
        for (Node child = field.getFirstChild(); child != null; child = child.getNextSibling()) {
            children.add(child.getLocalName() + "=" + child.getTextContent());
        }
        assertEquals(Arrays.asList("key=supplier", "parentItemURI=" + uri("WI-1"), "value=Acme"), children);
    }

    /**
     * 009's client of another server's tracker, addressed at this one: refused at the licence like any log-in; behind it
     * (a session of a stored subject), the fields of the work item that another one links externally come back.
     */
    @Test
    public void externallyLinkedWorkItemsAreRefusedAtTheLicenceAndLoadedBehindIt() throws Exception {
        URI link = new URI(base + "cydevia/#/project/p/workitem?id=WI-1");
        ITrackerService tracker = server.trackerService;
        List<ITrackerService.IExternallyLinkedWorkItem> loaded = tracker.loadExternallyLinkedWorkItems(
                Collections.singletonList(tracker.getExternalWorkItemURI(link)), new String[] { "id", "title" }, false,
                Collections.singletonMap(link.getHost() + ":" + link.getPort(), new UserCredentials(null, "admin", "secret")));
        assertNull(loaded.get(0).getWorkItem());
        assertEquals("User 'admin' must have another license.", ((AxisFault) loaded.get(0).getError()).getFaultString());

        IWorkItem linking = tracker.getWorkItem("p", "WI-2");
        server.asAdmin(() -> {
            server.inTx(() -> {
                linking.addExternallyLinkedItem(link, tracker.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption("relates_to"));
                linking.save();
            });
            return null;
        });
        String[] login = storedAdmin();
        ITrackerService.IExternallyLinkedWorkItem linked = tracker.loadExternallyLinkedWorkItems(
                Collections.singletonList(linking.getExternallyLinkedWorkItemsStructs().get(0).getLinkedWorkItemURI()),
                new String[] { "id", "title", "type", "status", "project" }, true,
                Collections.singletonMap(link.getHost() + ":" + link.getPort(), new UserCredentials(null, login[0], login[1]))).get(0);
        assertNull(linked.getError());
        WorkItem fields = linked.getWorkItem();
        assertEquals(Arrays.asList(uri("WI-1"), "WI-1", "First", "p"), Arrays.asList(fields.getUri(), fields.getId(), fields.getTitle(),
                fields.getProject().getId()));
        assertEquals(Arrays.asList("Task", "Open"), Arrays.asList(linked.getType().getName(), linked.getStatus().getName()));
    }

    /** The log-in of a subject of admin that the test stores itself, as the server stores one for a process it starts. */
    private static String[] storedAdmin() {
        return SubjectStorage.getInstance().storeSubject(((SecurityService) server.securityService).createSubject("admin"));
    }

    private static void addRoles(String line) throws Exception {
        Files.write(new File(System.getProperty("alm.data"), "roles.properties").toPath(), (line + "\n").getBytes(StandardCharsets.ISO_8859_1),
                StandardOpenOption.APPEND);
    }

    private static String uri(String workItemId) {
        return "subterra:data-service:objects:/default/p${WorkItem}" + workItemId;
    }

    private static String arg(String content) {
        return "<arg>" + content + "</arg>";
    }

    private static String nil() {
        return "<arg xsi:nil=\"true\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>";
    }

    /** The texts of the elements of the local name below the element. */
    private static List<String> texts(Element element, String localName) {
        List<String> result = new ArrayList<>();
        NodeList nodes = element.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i).getTextContent());
        }
        return result;
    }

    /** The texts of the items of the array that the response returns. */
    private static List<String> items(Element response) {
        List<String> result = new ArrayList<>();
        for (Node item = response.getFirstChild().getFirstChild(); item != null; item = item.getNextSibling()) {
            result.add(item.getTextContent());
        }
        return result;
    }

    /** The uri attributes of the objects the element lists. */
    private static List<String> uris(Element element) {
        List<String> result = new ArrayList<>();
        NodeList nodes = element.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < nodes.getLength(); i++) {
            String uri = ((Element) nodes.item(i)).getAttribute("uri");
            if (!uri.isEmpty()) {
                result.add(uri);
            }
        }
        return result;
    }

    /** A SOAP client of one session: its calls go through one Axis call, which keeps the session's cookie. */
    private static final class Client {

        private final Call call;

        Client() throws Exception {
            Service service = new Service();
            service.setMaintainSession(true);
            call = (Call) service.createCall();
        }

        /** A session logged in with a subject of admin that the test stores itself. */
        static Client loggedIn() throws Exception {
            String[] login = storedAdmin();
            Client client = new Client();
            client.invoke("SessionWebService", "logIn", arg(login[0]), arg(login[1]));
            return client;
        }

        /** Calls the operation with the parameter elements (each "arg" named by its position); returns the operation's response element. */
        Element invoke(String service, String operation, String... parameters) throws Exception {
            StringBuilder body = new StringBuilder("<ns:" + operation + " xmlns:ns=\"http://ws.cydevia.com/" + service + "\">");
            for (int i = 0; i < parameters.length; i++) {
                body.append(parameters[i].replaceFirst("^<arg", "<arg" + i).replaceFirst("</arg>$", "</arg" + i + ">"));
            }
            body.append("</ns:" + operation + ">");
            Element request = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            call.setTargetEndpointAddress(base + "cydevia/ws/services/" + service);
            SOAPEnvelope envelope = new SOAPEnvelope();
            envelope.addBodyElement(new SOAPBodyElement(request));
            return call.invoke(envelope).getFirstBody().getAsDOM();
        }
    }
}
