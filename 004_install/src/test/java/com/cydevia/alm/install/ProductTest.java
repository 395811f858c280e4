package com.cydevia.alm.install;

import static com.cydevia.alm.install.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installed product is read from cydevia/.eclipseproduct, or from .bnum for old installs.
 */
public class ProductTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void productIsReadFromInstallFolder() throws Exception {
        File install = tmp.newFolder("install");
        File home = new File(install, "cydevia");
        home.mkdir();
        // A .bnum file alone is read as an ALM install; the test expects version "3.1.1" from
        // these fields.
        write(home, ".bnum", "3,1,20080523-0111");
        Product old = Product.fromInstallDir(install);
        assertTrue(old.isALM());
        assertEquals("3.1.1", old.getVersion());

        // Written beside .bnum, and the file then wins. The product read earlier is still compared
        // as an older build than this one.
        write(home, ".eclipseproduct", "id=com.cydevia.qa", "name=Cydevia QA", "version=3.2.0", "build=20090101-0000");
        Product qa = Product.fromInstallDir(install);
        assertTrue(qa.isQA());
        assertEquals("3.2.0", qa.getVersionName());
        assertTrue(old.isOlderBuildThan(qa.getBuild()));

        // Rewriting the file replaces the earlier content. An id outside the known products must
        // be refused.
        write(home, ".eclipseproduct", "id=org.example.other", "build=1");
        // Reaching the empty catch block is the expected outcome.
        try {
            Product.fromInstallDir(install);
            fail("an unknown product id must be refused");
        } catch (IllegalProductException expected) {
        }
    }
}
