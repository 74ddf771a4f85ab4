/*
 * Starts the app as a launcher would and prints what each step shows, with no assertions. It
 * reports the application class and whether its managers and fonts are set, then waits for the
 * first OTHER event. Next it resolves the launcher activity from the manifest's launch intent,
 * builds it and advances the main looper by one second. Finally it builds whatever screen the
 * splash started and prints every list row once the list's adapter is set.
 */
package com.ua.landador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvodor.sdk.tracking.Event;
import com.ua.landador.activities.ModelListActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host, Robolectric, against the catalogue and tracker stand-ins: the
 * launcher activity named by the manifest, as a launcher would, then the screen the splash hands
 * over to, and prints what each shows. Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestCase {

    /**
     * Finds the view with this id inside the given view and returns its text. The cast fails if
     * that view is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        System.out.println("Catalogue stand-in: " + catalogue.getBase());
        System.out.println("Application: " + context().getClass().getName()
                + ", network " + (ComponentManager.networkManager != null)
                + ", resources " + (ComponentManager.resourceManager != null)
                + ", fonts " + (Utils.typeface != null && Utils.boldTypeface != null));
        // Waits up to 15 seconds for the tracking thread to store an OTHER event, then prints that
        // event.
        System.out.println("Tracked: " + awaitEvent(Event.Type.OTHER));

        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // The launch intent names the launcher activity's class. asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launched " + launcher.getSimpleName());
        // One second of simulated time lets the splash's delayed hand-over run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // next is null if the splash started nothing, and reading its component below would then
        // throw.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println(launcher.getSimpleName() + (splash.isFinishing() ? " finished, " : " stays, ")
                + "opened " + next.getComponent().getShortClassName());
        // The intent the splash started is passed on, so the list screen sees the same action and
        // extras.
        ModelListActivity home = Robolectric.buildActivity(ModelListActivity.class, next).setup().get();
        ListView list = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.modelListFragment)
                .getView().findViewById(android.R.id.list);
        // The adapter is set only after the models arrive from the network through the main
        // looper, so the code polls until it is set.
        waitUntil(() -> list.getAdapter() != null);
        System.out.println("Header: [" + home.getActivityHeader().searchEditText.getHint() + "] ["
                + home.getActivityHeader().categoriesButton.getText() + "]");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convertView makes the adapter build a new row for each position,
            // so every printed row reflects its own model.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(String.format("  %-20s %-16s %-8s %-12s %s", text(row, R.id.model_item_name_text),
                    text(row, R.id.model_item_cost_text), text(row, R.id.model_item_producer_text),
                    text(row, R.id.model_item_offer_count_text), text(row, R.id.model_item_comment_count_text)));
        }
    }
}
