package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.shared.UniversalService;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.rpe.sidebar.widgets.RpeWidgetsModel;

import org.junit.BeforeClass;
import org.junit.Test;

/** The widgets a rich page offers, as the page editor's sidebar loads them through the universal service. */
public class Part001WidgetsTest {

    private static GwtRpc rpc;

    @BeforeClass
    public static void start() throws Exception {
        rpc = GwtRpc.start("alm-001-widgets-test");
        rpc.server.createProject("pages");
        // The folder name under widgets is the key the model lists the widget by, as the last
        // assertion looks it up.
        String widget = "/pages/.cydevia/pages/widgets/com.example.greeting/";
        rpc.server.writeRepoFile(widget + "widget.properties", "label=Greeting\n");
        rpc.server.writeRepoFile(widget + "parameters.vm", "$parameters.put(\"name\", $factory.string(\"Name\").build())");
        rpc.server.writeRepoFile(widget + "render.vm", "Hello $parameters.name.value()");
    }

    /**
     * The built-in widgets, the contributed one (recently updated pages) and the project's scripted widget, each with
     * the parameters it defines (the scripted one's from its parameters.vm in the repository).
     */
    @Test
    public void widgetsOfAPage() {
        RpeWidgetsModel model = rpc.service(UniversalService.class).initialize(new RpeWidgetsModel(RichPageReference.fromPath("pages/_default/Home")));
        assertTrue(model.getParametersDefinition("com.cydevia.table").containsKey("dataSet"));
        // Sorted through a TreeSet, so the check does not depend on the order the definition map
        // returns its keys in.
        assertEquals("[advanced, scope, space]", new java.util.TreeSet<>(model.getParametersDefinition("com.cydevia.recentlyUpdatedPages").keySet()).toString());
        // One parameter, from the single put in parameters.vm; with one key, order cannot matter.
        assertEquals("[name]", model.getParametersDefinition("com.example.greeting").keySet().toString());
    }
}
