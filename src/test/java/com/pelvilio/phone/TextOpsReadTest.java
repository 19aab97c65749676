package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.OpError;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The messages and apps tools, over an SMS inbox provider and the package manager. */
@RunWith(RobolectricTestRunner.class)
public class TextOpsReadTest {
    private final Application c = RuntimeEnvironment.getApplication();

    /** The phone's inbox: three texts, newest first. */
    public static final class Inbox extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor m = new MatrixCursor(cols);
            Object[][] rows = {
                { "+15550001", "Your code is 123456", 3000L, 0 },
                { "+15550002", "Lunch at noon?", 2000L, 1 },
                { "+15550001", "Parcel delivered", 1000L, 1 },
            };
            for (Object[] r : rows) {
                Object[] out = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    out[i] = r[java.util.Arrays.asList("address", "body", "date", "read").indexOf(cols[i])];
                }
                m.addRow(out);
            }
            return m;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> rows(String tool, String key, Object... kv) throws Exception {
        return (List<Map<String, Object>>) TextOps.run(c, tool, Json.map(kv), System.currentTimeMillis() + 30_000).get(key);
    }

    @Test public void readsTheInboxWithCodesHidden() throws Exception {
        try {
            rows("messages", "messages");
            fail("read without READ_SMS");
        } catch (OpError e) {
            assertEquals("denied", e.error);
        }
        shadowOf(c).grantPermissions(Manifest.permission.READ_SMS);
        Robolectric.setupContentProvider(Inbox.class, "sms");

        List<Map<String, Object>> all = rows("messages", "messages");
        assertEquals(3, all.size());
        assertEquals(Json.map("from", "+15550001", "text", "[hidden: looks like a security code]",
                "time", 3000L, "read", false), all.get(0));
        assertEquals("Parcel delivered", rows("messages", "messages", "from", "0001").get(1).get("text"));
        assertEquals(1, rows("messages", "messages", "search", "LUNCH").size());
        // The search sees only what is shown, so a hidden code cannot be found by its digits.
        assertEquals(0, rows("messages", "messages", "search", "123456").size());
    }

    @Test public void listsLauncherAppsBySearch() throws Exception {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.maps";
        ri.activityInfo.name = "com.example.maps.Main";
        ri.nonLocalizedLabel = "Maps";
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);

        assertEquals(List.of(Json.map("name", "Maps", "package", "com.example.maps")), rows("apps", "apps", "search", "map"));
        assertEquals(1, rows("apps", "apps", "search", "example.maps").size());
        assertEquals(0, rows("apps", "apps", "search", "camera").size());
    }
}
