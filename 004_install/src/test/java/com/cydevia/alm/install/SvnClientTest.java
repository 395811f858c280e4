package com.cydevia.alm.install;

import static com.cydevia.alm.install.TestFiles.lines;
import static com.cydevia.alm.install.TestFiles.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNURL;

/**
 * SvnClient against file:// repositories that SVNKit creates in a temp folder.
 */
public class SvnClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The folder is named "repo", so this may run only once per test. The URL ends in "/", and
     * paths are given relative to it, with or without a leading slash.
     */
    private SvnClient newRepository(SvnClient.Format format) throws Exception {
        File repoDir = tmp.newFolder("repo");
        SvnClient.createRepository(repoDir, format);
        return new SvnClient(SVNURL.fromFile(repoDir).toString() + "/", "admin", "secret");
    }

    @Test
    public void loadCommitsFoldersOverwritesAndDeletes() throws Exception {
        SvnClient client = newRepository(null);
        File demo = tmp.newFolder("demo");
        write(demo, "a.txt", "A1");
        new File(demo, "sub").mkdir();
        write(new File(demo, "sub"), "b.txt", "B1");

        // A load is one commit, so the first load of an empty repository gives revision 1.
        assertEquals(1, client.load("projects/demo", demo, false, "load demo"));
        assertTrue(client.exists("/projects/demo/sub/b.txt"));
        // A missing path gives false and null from exists and getInfo, not an exception.
        assertFalse(client.exists("projects/other"));
        assertEquals(1, client.getInfo("projects/demo/a.txt").getRevision());
        assertNull(client.getInfo("projects/other"));
        assertArrayEquals(new String[] { "demo" }, client.listSubfolders("projects"));
        // Without overwrite, loading onto files already in the repository fails, and the message
        // names the path.
        try {
            client.load("projects/demo", demo, false, null);
            fail("an existing file must not be overwritten");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().startsWith("File already exists in the repository: /projects/demo/"));
        }

        write(demo, "a.txt", "A2");
        // The marked subfolder is removed from the repository by the next overwriting load.
        SvnClient.markForDelete(new File(demo, "sub"));
        // With overwrite, the changed a.txt and the deleted subfolder go into revision 2.
        assertEquals(2, client.load("projects/demo", demo, true, null));
        assertFalse(client.exists("projects/demo/sub"));
        // The export folder does not exist beforehand.
        File export = new File(tmp.getRoot(), "export");
        client.export("projects/demo", export);
        assertEquals(Collections.singletonList("A2"), lines(new File(export, "a.txt")));
    }

    @Test
    public void importedFolderIsCheckedOutChangedAndCommitted() throws Exception {
        SvnClient client = newRepository(SvnClient.Format.Compatible_1_5);
        File initial = tmp.newFolder("initial");
        write(initial, "readme.txt", "hello");
        client.doImport("trunk", initial, "import");

        File wc = new File(tmp.getRoot(), "wc");
        client.checkout("trunk", wc);
        assertEquals(Collections.singletonList("hello"), lines(new File(wc, "readme.txt")));
        write(wc, "added.txt", "new");
        // The new file must be added before the commit, which then makes revision 2 after the
        // import's revision 1.
        client.add(wc);
        client.commit(wc, "add a file");
        assertTrue(client.exists("trunk/added.txt"));
        assertEquals(2, client.getInfo("trunk/added.txt").getRevision());
    }
}
