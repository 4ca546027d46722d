/*
 * Runs the app under Robolectric as a manual launch rather than as a check. It opens
 * StationListActivity and, if the station property is set, clicks through the list until that
 * station's screen starts. It then lets Host run for the millis property (3000 by default), lays
 * the window out at 480x800, prints the visible non-empty texts, and draws the view into
 * target/start.png. NATIVE graphics mode makes the draw produce real pixels for the PNG.
 */
package com.pridetia.britishradio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric (see README): the launcher, and with -Dstation=RadioNNNNN that
 * station opened from the launcher's list. Prints the texts on screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity screen = Robolectric.setupActivity(StationListActivity.class);
        String station = System.getProperty("station", "");
        if (!station.isEmpty()) {
            ListView list = (ListView) screen.findViewById(R.id.station_list);
            // Clicks each row in turn and reads the intent it starts, stopping at the first class
            // name ending in "." plus the property, e.g. station=Radio93431 matches
            // com.pridetia.britishradio.Radio93431. If no row matches, the launcher stays the
            // screen.
            for (int i = 0; i < list.getCount(); i++) {
                list.performItemClick(null, i, i);
                Intent intent = shadowOf(screen).getNextStartedActivity();
                if (intent.getComponent().getClassName().endsWith("." + station)) {
                    // The class named in the intent is loaded and checked to be an Activity before
                    // it is built and set up with that same intent.
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    screen = Robolectric.buildActivity(type, intent).setup().get();
                    break;
                }
            }
        }
        // Long.getLong falls back to 3000 when the property is missing or not a number.
        host.run(Long.getLong("millis", 3000));
        View root = screen.getWindow().getDecorView();
        // Measured and laid out exactly at 480x800, the same size as the bitmap it is drawn into
        // below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/start.png");
        host.stop();
    }

    /**
     * Walks the tree depth first, in child order. A TextView is printed only when it is shown and
     * its text is not empty; groups are descended into and any other view is skipped.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
