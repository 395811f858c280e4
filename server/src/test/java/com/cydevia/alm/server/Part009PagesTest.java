package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cydevia.alm.tracker.IRichPageManager;
import com.cydevia.alm.tracker.internal.url.RichPageUrlResolver;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.core.util.types.Text;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rich pages of a project's spaces, as the start sets the rich page manager on the tracker service. */
public class Part009PagesTest {

    private static TrackerServerFixture server;
    private static IRichPageManager pages;

    @BeforeClass
    public static void start() throws Exception {
        server = TrackerServerFixture.start("alm-009-pages-test");
        server.createProject("wiki");
        pages = server.trackerService.getRichPageManager();
    }

    /** A page created in a space is read back by its space and name, with its title and content. */
    @Test
    public void richPageIsReadBackBySpaceAndName() {
        server.asAdmin(() -> {
            server.inTx(() -> {
                IRichPage page = pages.createRichPage().project("wiki").spaceAndName("Guides", "Setup");
                page.setTitle("Setting up");
                page.setHomepageContent(Text.html("<p>Unpack and run.</p>"));
                page.save();
            });
            return null;
        });

        IRichPage read = server.asAdmin(() -> pages.getRichPage().project("wiki").spaceAndName("Guides", "Setup"));
        assertEquals("Guides/Setup: Setting up", read.getSpaceId() + "/" + read.getPageName() + ": " + read.getTitle());
        assertEquals("<p>Unpack and run.</p>", read.getHomepageContent().getContent());
        assertEquals(Boolean.TRUE, server.asAdmin(() -> pages.exists().project("wiki").path("Guides/Setup")));
    }

    /** An image of another page in a page's saved rich text keeps pointing to that page. */
    @Test
    public void otherPagesImageSaved() {
        IRichPage page = server.asAdmin(() -> pages.getRichPage().project("wiki").spaceAndName("Guides", "Setup"));
        assertEquals("/cydevia/page-attachment/wiki/Guides/Other/plan.png",
                new RichPageUrlResolver(page).getAttachmentURLForSave("/cydevia/page-attachment/wiki/Guides/Other/plan.png"));
    }

    /** A page path is a space path and a name, with no '/' at either end. */
    @Test
    public void pagePathMustNotStartWithASlash() {
        try {
            pages.getRichPage().project("wiki").path("/Guides/Setup");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("pagePath must not start or end with '/', value: /Guides/Setup", e.getMessage());
        }
    }
}
