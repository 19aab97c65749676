package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.standin.PhoneServiceStandIn;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The app's start under Robolectric, as Android starts it: the launcher activity found through
 * the manifest, MainActivity launched with the real classes, the page's load finished so that the
 * bridge is offered, and what the screen shows printed. With Store's base pointed at a phone
 * service (-Dphone.base=http://127.0.0.1:PORT and -Dphone.code=CODE for a running stand-in; else
 * one is started here with a code of its own) the start pairs and reaches the link.
 *
 * Run: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsolePage.Page.class)
public class AppStart {

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String base = System.getProperty("phone.base"), code = System.getProperty("phone.code");
        PhoneServiceStandIn own = null;
        if (base == null) {
            own = new PhoneServiceStandIn(0);
            base = own.base();
            code = "K7QM2XRD";
            own.addCode(code, "owner@example.org");
        }
        Store.setBase(app, base);
        try {
            // The launcher entry is found through the manifest rather than by class name, so a
            // manifest without a launcher activity fails at the assert below.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo ri = app.getPackageManager().resolveActivity(launch, 0);
            assertNotNull("no launcher activity in the manifest", ri);
            // Opened in a new task, as a launch from outside any activity needs.
            launch.setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            System.out.println("== Launcher activity: " + ri.activityInfo.name);

            ConsolePage page = new ConsolePage(launch);
            // One second of main-looper time lets the page finish loading; after that, the
            // bridge's nonce must be set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("== Page: " + page.web.getUrl());
            assertNotNull("the bridge was not offered", page.nonce);
            Map<String, Object> hello = page.call("hello");
            System.out.println("== Bridge: version " + ConsolePage.result(hello, "app") + ", "
                    + ((java.util.List<?>) ConsolePage.result(hello, "methods")).size() + " methods");
            System.out.println("== Screen:");
            print(page.shell.get().getWindow().getDecorView(), "  ");

            // code is null only when a base was given without a code; the run then ends at the
            // screen.
            if (code != null) {
                Map<String, Object> paired = page.call("link.pair", "code", code);
                System.out.println("== Pair with " + code + ": " + ConsolePage.result(paired, "message"));
                // Pairing must have started LinkService. Robolectric records the intent without
                // running it, so the service is built and started by hand from that same intent.
                Intent started = shadowOf(app).getNextStartedService();
                assertEquals(LinkService.class.getName(), started.getComponent().getClassName());
                ServiceController<LinkService> link = Robolectric.buildService(LinkService.class, started)
                        .create().startCommand(0, 1);
                // Waits until Store records a first contact time from the link.
                ConsolePage.await(() -> Store.lastContactMs > 0);
                System.out.println("== Phone link: " + (LinkService.isOn() ? "on" : "off")
                        + ", status \"" + Store.status + "\", device " + Store.deviceId(app));
                // The account comes from the pair call's result at result.state.link.account,
                // printed as ? when absent.
                Map<String, Object> state = Json.obj(Json.obj(paired, "result"), "state");
                System.out.println("== Linked account: " + Json.str(Json.obj(state, "link"), "account", "?"));
                link.destroy();
            }
            page.close();
        } finally {
            if (own != null) own.stop();
        }
    }

    /** Prints the visible views that show something, indented by depth. */
    private static void print(View v, String indent) {
        // An invisible view hides its whole subtree, because the return comes before its children
        // are visited.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) System.out.println(indent + "[page " + ((WebView) v).getUrl() + "]");
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        // Children of a WebView keep its indent; every other group's children go two spaces
        // deeper.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), v instanceof WebView ? indent : indent + "  ");
    }
}
