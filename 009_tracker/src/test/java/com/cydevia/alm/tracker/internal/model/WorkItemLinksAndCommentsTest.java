package com.cydevia.alm.tracker.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Links between work items, their comments and attachments, through the tracker service. */
public class WorkItemLinksAndCommentsTest {

    private static TrackerTestPlatform platform;
    private static IProject project;

    /**
     * The id "links" must differ from other classes' projects, since all share one platform.
     */
    @BeforeClass
    public static void createProject() throws Exception {
        platform = TrackerTestPlatform.get();
        project = platform.createProject("links");
        String fields = "/links/.cydevia/" + TrackerTestPlatform.FIELDS_CONFIG_PATH + "/";
        // The enumeration files are written after the project is created and are read when an
        // enumeration is looked up.
        platform.writeRepoFile(fields + "type-enum.xml", "<enumeration><option id=\"task\" name=\"Task\" default=\"true\"/>"
                + "<option id=\"defect\" name=\"Defect\"/></enumeration>");
        platform.writeRepoFile(fields + "workitem-link-role-enum.xml", "<enumeration>"
                + "<option id=\"relates_to\" name=\"relates to\"/>"
                + "<option id=\"parent\" name=\"has parent\" oppositeName=\"is parent of\"/></enumeration>");
    }

    /**
     * Saves the item in its own admin transaction, then reads it back after the commit. Tests
     * share the project and their order is not fixed, so each test uses its own LN ids.
     */
    private static IWorkItem create(String id, String title) {
        platform.as("admin", () -> {
            platform.inTx(() -> {
                IWorkItem wi = platform.trackerService.createWorkItem(project);
                wi.setValue("id", id);
                wi.setTitle(title);
                wi.save();
            });
            return null;
        });
        return platform.trackerService.getWorkItem("links", id);
    }

    private static ILinkRoleOpt role(String id) {
        // Resolves the role through the tracker project's link-role enumeration, which comes from
        // the file written in createProject.
        return platform.trackerService.getTrackerProject(project).getWorkItemLinkRoleEnum().wrapOption(id);
    }

    @Test
    public void linkIsReadFromBothEnds() {
        create("LN-1", "Child");
        create("LN-2", "Parent");
        platform.as("admin", () -> {
            platform.inTx(() -> {
                IWorkItem child = platform.trackerService.getWorkItem("links", "LN-1");
                assertTrue(child.addLinkedItem(platform.trackerService.getWorkItem("links", "LN-2"), role("parent"), null, false));
                child.save();
            });
            return null;
        });

        // Direct links are read back here outside any user's subject.
        IWorkItem child = platform.trackerService.getWorkItem("links", "LN-1");
        Collection<ILinkedWorkItemStruct> direct = child.getLinkedWorkItemsStructsDirect();
        assertEquals(1, direct.size());
        ILinkedWorkItemStruct link = direct.iterator().next();
        assertEquals("LN-2", link.getLinkedItem().getId());
        assertEquals("parent", link.getLinkRole().getId());
        assertEquals("is parent of", link.getLinkRole().getOppositeName());

        // the role of a back link is read from the linking item, which only a user may read
        List<?> back = platform.as("admin", () -> new ArrayList<>(platform.trackerService.getWorkItem("links", "LN-2").getLinkedWorkItemsStructsBack()));
        assertEquals(1, back.size());
        ILinkedWorkItemStruct backLink = (ILinkedWorkItemStruct) back.get(0);
        assertEquals("LN-1", backLink.getLinkedItem().getId());
        assertEquals("parent", backLink.getLinkRole().getId());
    }

    @Test
    public void commentIsAddedAndReadBack() {
        create("LN-5", "Commented");
        platform.as("admin", () -> {
            platform.inTx(() -> {
                IWorkItem wi = platform.trackerService.getWorkItem("links", "LN-5");
                IComment comment = wi.createComment(Text.plain("Seen it fail twice"));
                // Ids are set explicitly before saving; the attachment below is given A-1 the same
                // way.
                comment.setValue("id", "C-1");
                comment.save();
            });
            return null;
        });

        // The comments are found through the WorkItem.comments back reference the platform
        // registers.
        List<?> comments = new ArrayList<>(platform.trackerService.getWorkItem("links", "LN-5").getComments());
        assertEquals(1, comments.size());
        assertEquals("Seen it fail twice", ((IComment) comments.get(0)).getText().getContent());
    }

    @Test
    public void attachmentIsAddedAndReadBack() throws Exception {
        create("LN-6", "With a log");
        platform.as("admin", () -> {
            platform.inTx(() -> {
                IWorkItem wi = platform.trackerService.getWorkItem("links", "LN-6");
                IAttachment attachment = wi.createAttachment("pump.log", "Pump log",
                        new ByteArrayInputStream("pressure low".getBytes(StandardCharsets.UTF_8)));
                attachment.setValue("id", "A-1");
                attachment.save();
            });
            return null;
        });

        IWorkItem wi = platform.trackerService.getWorkItem("links", "LN-6");
        List<?> attachments = new ArrayList<>(wi.getAttachments());
        assertEquals(1, attachments.size());
        IAttachment attachment = (IAttachment) attachments.get(0);
        assertEquals("pump.log", attachment.getFileName());
        assertEquals("Pump log", attachment.getTitle());
        // try-with-resources closes the stream; the bytes are compared as UTF-8, the encoding they
        // were written in.
        try (InputStream in = attachment.getDataStream()) {
            assertEquals("pressure low", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
