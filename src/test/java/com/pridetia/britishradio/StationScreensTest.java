package com.pridetia.britishradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Every station that the build holds opens from the launcher with its title and its entries listed. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {
    private Host host;

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void everyStationOpensFromTheLauncherWithItsEntries() throws Exception {
        host = new Host();
        StationListActivity launcher = Robolectric.setupActivity(StationListActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.station_list);
        List<String> failures = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            String title = list.getItemAtPosition(i).toString();
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                AppCompatActivity screen = (AppCompatActivity) controller.get();
                RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
                // An entry naming a remote playlist is listed once the playlist service has expanded it.
                for (int t = 0; t < 50 && (recycler.getAdapter() == null || recycler.getAdapter().getItemCount() < 2); t++) {
                    host.run(100);
                }
                if (!title.equals(String.valueOf(screen.getSupportActionBar().getTitle()))
                        || recycler.getAdapter() == null || recycler.getAdapter().getItemCount() < 2) {
                    failures.add(title + ": title or entries missing");
                }
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                failures.add(title + ": " + e);
            }
        }
        assertTrue(list.getCount() >= 2);
        assertEquals(new ArrayList<String>(), failures);
    }
}
