/*
 * Tests what the app does as it starts under Robolectric, on top of AppTestCase, whose per-test
 * reset gives each test a fresh application. One test checks the static managers, the fonts and
 * the tracked load event. Another installs a second package that shares the app's signature, then
 * drives the splash screen and checks that it hands over to the model list and stores a single
 * install event across two launches. The last checks that the debug log file gets each written
 * line. Stored events are read back through awaitEvent and waitUntil, which idle the main looper
 * until the tracking thread has written them.
 */
package com.ua.landador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvodor.sdk.db.DatabaseManager;
import com.talvodor.sdk.tracking.Event;
import com.talvodor.sdk.tracking.Session;
import com.ua.landador.activities.ModelListActivity;
import com.ua.landador.activities.SplashActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

public class AppStartTest extends AppTestCase {

    @Test
    public void applicationStartsComponentsFontsAndTracking() {
        assertNotNull(ComponentManager.networkManager);
        assertNotNull(ComponentManager.resourceManager);
        assertNotNull(Utils.typeface);
        assertNotNull(Utils.boldTypeface);

        // awaitEvent returns the first stored OTHER event, so this relies on the load event being
        // the first of its type after the application starts.
        Event loaded = awaitEvent(Event.Type.OTHER);
        assertEquals("Application loaded", loaded.getTitle());
        // The session is looked up through the event's session ID. The wait below then polls the
        // stored session instead of checking it once, until its extra data list is non-empty or
        // the 15-second deadline fails the test.
        Session session = DatabaseManager.getInstance(context()).getSessionDAO().readItem(loaded.getSessionID());
        waitUntil(() -> !DatabaseManager.getInstance(context()).getSessionDAO()
                .readItem(session.getId()).getExtraDataList().isEmpty());
    }

    @Test
    public void splashTracksAComfyInstallOnceAndOpensTheModelList() {
        // The app's own package and a second installed package get the same signature. The install
        // event asserted below is expected to carry the place "comfy", which matches this package.
        ShadowPackageManager packages = shadowOf(context().getPackageManager());
        Signature signature = new Signature("0102");
        packages.getInternalMutablePackageInfo(context().getPackageName()).signatures = new Signature[] {signature};
        PackageInfo comfy = new PackageInfo();
        comfy.packageName = "com.price.comfy";
        comfy.signatures = new Signature[] {signature};
        packages.installPackage(comfy);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The content frame's first child is the splash layout, and that layout's first child is
        // expected to be the TextView that shows the app name.
        ViewGroup splashView = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(splash.getString(R.string.app_name), ((TextView) splashView.getChildAt(0)).getText().toString());
        // Advances the main looper's clock by 1000 ms so the splash's delayed hand-over runs
        // before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ModelListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals("comfy", awaitEvent(Event.Type.INSTALL).getPlace());

        // A second launch of the splash. The code waits for at least two stored events and then
        // counts INSTALL events. Expecting exactly 1 means a repeat launch must not record another
        // install.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil(() -> storedEvents().size() >= 2);
        long installs = storedEvents().stream().filter(e -> e.getType() == Event.Type.INSTALL).count();
        assertEquals(1, installs);
    }

    @Test
    public void debugLogFileTakesEachLine() throws Exception {
        Debug.initialize(context());
        Debug.writeToLogFlie("Tag", "first");
        Debug.writeToLogFlie("Tag", "second");
        // Each call appends the tag, "> ", the message and a newline, so the file holds both lines
        // in the order they were written.
        assertEquals("Tag> first\nTag> second\n", new String(Files.readAllBytes(Debug.logFile.toPath())));
    }
}
