/*
 * Checks that createDirectoryPath, given an absolute path under a temporary folder while storage
 * reads as mounted, returns that path unchanged and leaves a .nomedia file in the new directory.
 */
package jp.co.fenrovex.bsd.ad.sdk.extension.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void absolutePathIsCreatedWhereItSays() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two levels that don't exist yet, so both have to be created.
        String path = tmp.getRoot().getAbsolutePath() + "/ij/thumb";

        assertEquals(path, FileUtils.createDirectoryPath(path, true));
        assertTrue(new File(path, ".nomedia").isFile());
    }
}
