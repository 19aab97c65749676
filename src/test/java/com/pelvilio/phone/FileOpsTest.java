/*
 * Runs FileOps against a temporary folder that Robolectric treats as external storage, and checks
 * listing, reading, searching and each refusal. setUp builds the tree: Documents with a text file
 * and four JPEG-headed bytes, a top-level markdown file, a file one byte over MAX_READ, and a file
 * beside the shared folder rather than in it. call gives every operation a deadline 30 seconds
 * ahead; refused turns the thrown OpError into "error: message".
 */
package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.OpError;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** files_list, file_read and files_search over a shared-storage folder. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context c = RuntimeEnvironment.getApplication();
    private File root;

    @Before public void setUp() throws Exception {
        root = tmp.newFolder("shared");
        // Shared-storage paths from here on resolve under root, so "Documents/notes.txt" means
        // root/Documents/notes.txt.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        File docs = new File(root, "Documents");
        docs.mkdirs();
        Files.write(new File(docs, "notes.txt").toPath(), "milk, eggs".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(docs, "photo.jpg").toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 0, 1 });
        Files.write(new File(root, "Notes about.md").toPath(), "# hi".getBytes(StandardCharsets.UTF_8));
        // setLength sizes the file without writing its bytes; MAX_READ + 1 is the smallest size
        // that must be refused as too_big.
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "big.bin"), "rw")) {
            big.setLength(FileOps.MAX_READ + 1);
        }
        // The file sits in the temporary root, a sibling of shared, so reaching it means leaving
        // shared storage.
        Files.write(tmp.newFile("outside.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> call(String tool, Object... kv) throws Exception {
        return FileOps.run(c, tool, Json.map(kv), System.currentTimeMillis() + 30_000);
    }

    private String refused(String tool, Object... kv) throws Exception {
        try {
            call(tool, kv);
        } catch (OpError e) {
            return e.error + ": " + e.getMessage();
        }
        // fail throws, so the return below only satisfies the compiler.
        fail(tool + " was not refused");
        return null;
    }

    @Test public void listsReadsAndSearchesSharedStorage() throws Exception {
        List<?> top = (List<?>) call("files_list").get("entries");
        // The top level holds Documents, "Notes about.md" and big.bin; the folder is expected
        // first.
        assertEquals(Json.map("name", "Documents", "path", "Documents", "dir", true,
                "modified", new File(root, "Documents").lastModified()), top.get(0));
        assertEquals(3, top.size());

        Map<String, Object> text = call("file_read", "path", "Documents/notes.txt");
        assertEquals("milk, eggs", text.get("text"));
        assertEquals("text/plain", text.get("mime"));
        // An absolute canonical path under root is accepted like a relative one; the four bytes
        // come back as eight base64 characters, two of them padding.
        Map<String, Object> bin = call("file_read", "path", root.getCanonicalPath() + "/Documents/photo.jpg");
        assertEquals("base64", bin.get("encoding"));
        assertEquals("/9gAAQ==", bin.get("base64"));

        // A clip made by the record tool is read from the app's own storage under its shared name.
        File clip = new File(c.getFilesDir(), "recordings/rec-20250101-120000.mp4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24 });
        // The shared name Download/PelviLio/… is served from filesDir/recordings, and size 4
        // matches the four bytes written above.
        assertEquals(4L, call("file_read", "path", "Download/PelviLio/rec-20250101-120000.mp4").get("size"));

        // "NOTES" matches both names regardless of case, and the top-level hit comes before the
        // one inside Documents.
        List<?> hits = (List<?>) call("files_search", "query", "NOTES").get("results");
        assertEquals(2, hits.size());
        assertEquals("Notes about.md", ((Map<?, ?>) hits.get(0)).get("path"));
        assertEquals("Documents/notes.txt", ((Map<?, ?>) hits.get(1)).get("path"));
    }

    @Test public void refusesWhatPathGuardAndTheSizesForbid() throws Exception {
        // The path is refused for its "..", even though it would also leave shared storage.
        assertEquals("denied: Paths cannot go up a folder with \"..\".", refused("file_read", "path", "Documents/../../outside.txt"));
        assertEquals("denied: Only shared storage can be read.", refused("file_read", "path", tmp.getRoot() + "/outside.txt"));
        assertEquals("denied: That shared item id is not valid.", refused("file_read", "path", "shared:no/such"));
        assertTrue(refused("file_read", "path", "big.bin").startsWith("too_big: big.bin is 16.0 MB"));
        assertEquals("not_found: There is no Documents/gone.txt.", refused("file_read", "path", "Documents/gone.txt"));
        assertEquals("bad_args: Documents is a folder; use files_list.", refused("file_read", "path", "Documents"));
        assertEquals("bad_args: Documents/notes.txt is a file, not a folder.", refused("files_list", "path", "Documents/notes.txt"));
        // A query of only a space counts as no query.
        assertEquals("bad_args: files_search needs a query.", refused("files_search", "query", " "));
    }
}
