/*
 * Opens each station listed by the launcher in turn and walks its screen through play, pause, row
 * taps, context-menu actions, repeat and shuffle, then reopens and stops it. One Host keeps the
 * audio and cache services bound for the whole run. Each check goes through step, which records a
 * failure instead of throwing, so one broken station does not hide the others, and the single
 * assertion at the end compares the collected failures with an empty list. The screen and recycler
 * fields are reset for each station and read by the helpers.
 */
package com.pridetia.britishradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every station that the build holds opens from the launcher with its title and its entries listed, and
 * its screen's own handlers drive the services: each station is its own copy of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {
    private Host host;
    private AppCompatActivity screen;
    private RecyclerView recycler;
    /**
     * Failure messages, each prefixed with the station title, gathered over all stations so the
     * final assertion lists every one at once.
     */
    private final List<String> failures = new ArrayList<>();

    /**
     * Like a boolean supplier but allowed to throw checked exceptions, so checks can call await
     * and the services directly.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    @After
    public void stopHost() {
        // Null when the test failed before creating the host.
        if (host != null) {
            host.stop();
        }
    }

    /** Lets the app run until the condition holds, for at most five seconds. */
    static boolean await(Host host, Check condition) throws Exception {
        // The condition is tested before each wait, so one already true returns at once without
        // running the host; otherwise the host runs in slices of 20 and the wall-clock deadline is
        // checked only after a failed test.
        for (long end = System.currentTimeMillis() + 5000; !condition.holds(); host.run(20)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    private boolean await(Check condition) throws Exception {
        return await(host, condition);
    }

    /**
     * A false result, an exception or an AssertionError, which choose throws, becomes a "station:
     * step" entry, so the test goes on to the next step and station.
     */
    private void step(String station, String step, Check check) {
        try {
            if (!check.holds()) {
                failures.add(station + ": " + step);
            }
        } catch (Exception | AssertionError e) {
            failures.add(station + ": " + step + ": " + e);
        }
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenuBuilder rowMenu(int row) {
        // getChildAt counts laid-out child views, not adapter positions, so this needs the layout
        // done in the test and a row that is on screen.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private boolean choose(ContextMenuBuilder menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            // Items are found by their displayed title, not their id; the first match is selected
            // and the handler's return value becomes the result.
            if (screen.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        // An AssertionError, so step records it together with the missing title.
        throw new AssertionError("no " + screen.getString(title) + " in the row's menu");
    }

    /** Closes the screen's last dialog for good: Robolectric prepares a managed dialog only when it creates it. */
    private void closeDialog() {
        // Null when no managed dialog was shown, for example after a failed track info step.
        Integer id = shadowOf(screen).getLastShownDialogId();
        if (id != null) {
            screen.removeDialog(id);
        }
    }

    /**
     * Stands for a context-menu choice without a long press: the item id carries the entry index
     * and the group id is passed as given.
     */
    private static MenuItem rowAction(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private boolean trackInfoShowsTheServersStatus() throws Exception {
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A ProgressDialog can show first while the fetch runs, so only a shown, non-progress
            // dialog counts, and its status text must begin with the app's online status string.
            return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                    && ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
                            .startsWith(screen.getString(R.string.metadata_status_online));
        });
    }

    @Test
    public void everyStationOpensFromTheLauncherAndItsHandlersDriveTheServices() throws Exception {
        // One host for all stations, so the services obtained here serve every screen; stopHost
        // stops it after the test.
        host = new Host();
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        StationListActivity launcher = Robolectric.setupActivity(StationListActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.station_list);
        // performItemClick with a null view still runs the list's click listener for position i,
        // whose started intent is then taken from the launcher's shadow.
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            String title = list.getItemAtPosition(i).toString();
            ActivityController<? extends Activity> controller;
            Class<? extends Activity> type;
            try {
                // A missing intent or component, or a class that is not an Activity, throws a
                // RuntimeException that skips only this station.
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                controller = Robolectric.buildActivity(type, intent).setup();
            } catch (RuntimeException e) {
                failures.add(title + ": " + e);
                continue;
            }
            screen = (AppCompatActivity) controller.get();
            recycler = (RecyclerView) screen.findViewById(R.id.recycler);
            // An entry naming a remote playlist is listed once the playlist service has expanded it;
            // a plain launch plays the first entry.
            step(title, "opens with its title and entries, playing", () -> await(() -> recycler.getAdapter() != null
                    && recycler.getAdapter().getItemCount() >= 2 && player.isPlaying())
                    && title.equals(String.valueOf(screen.getSupportActionBar().getTitle())));
            // The window is measured and laid out at 480 by 800 so the recycler has child views
            // for getChildAt in the row taps and menus.
            View root = screen.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);

            // performClick returns false when the button has no click listener, so an unwired
            // button fails the step before any wait.
            step(title, "pause", () -> screen.findViewById(R.id.pause).performClick() && await(player::isPaused));
            step(title, "play", () -> screen.findViewById(R.id.play).performClick() && await(player::isPlaying));
            // Child 1 is the second row on screen; the player must move its playlist to index 1.
            step(title, "tap on the second row", () -> recycler.getChildAt(1).performClick()
                    && await(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 1));
            step(title, "track info on the live entry", () -> choose(rowMenu(0), R.string.audio_context_menu_track_info)
                    && trackInfoShowsTheServersStatus());
            closeDialog();
            // The share text must contain the header title of the menu the long press builds for
            // that row.
            step(title, "share of a row", () -> {
                ContextMenuBuilder menu = rowMenu(1);
                choose(menu, R.string.audio_context_menu_share);
                Intent share = shadowOf(screen).getNextStartedActivity();
                return share != null && Intent.ACTION_SEND.equals(share.getAction())
                        && share.getStringExtra(Intent.EXTRA_TEXT).contains(menu.getHeaderTitle());
            });
            // Starting from repeat off and sequential order, three repeat taps must cycle back to
            // OFF and two shuffle taps back to SEQUENTIAL, which leaves both modes as they were
            // for the steps that follow.
            step(title, "repeat cycles through its modes, shuffle turns off again", () -> {
                List<Object> modes = new ArrayList<>();
                for (int tap = 0; tap < 3; tap++) {
                    screen.findViewById(R.id.indicator_repeat).performClick();
                    modes.add(player.getPlaylist().repeatMode);
                }
                for (int tap = 0; tap < 2; tap++) {
                    screen.findViewById(R.id.indicator_shuffle).performClick();
                    modes.add(player.getShuffleMode());
                }
                return modes.equals(List.of(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                        Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL));
            });
            Playlist playlist = player.getPlaylist();
            for (int entry = 0; entry < playlist.size(); entry++) {
                String uri = playlist.getItem(entry).uri;
                if (playlist.getItem(entry).isDownloadable()) {
                    // entry changes on each pass, so its value is copied into an effectively final
                    // local for the lambdas.
                    int index = entry;
                    step(title, "track info on the file entry shows its tags", () -> screen.onContextItemSelected(rowAction(6, index))
                            && await(() -> {
                                Dialog dialog = ShadowDialog.getLatestDialog();
                                return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                                        && "Stand-in Artist".equals(((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
                            }));
                    closeDialog();
                    step(title, "download of the file entry", () -> screen.onContextItemSelected(rowAction(12, index))
                            && await(() -> cache.isCached(uri) && new File(cache.getFilePath(uri)).exists()));
                    // The path is taken once, before the delete, so the check below watches this
                    // same file even after the cache no longer reports the uri.
                    File file = new File(cache.getFilePath(uri));
                    step(title, "delete of the downloaded file", () -> screen.onContextItemSelected(rowAction(19, index))
                            && await(() -> !file.exists() && !cache.isCached(uri)));
                }
            }
            // Left and opened again from the launcher while its second entry plays, it plays on.
            try {
                // A new screen built from the same intent replaces the destroyed one;
                // host.run(300) gives any launch-time playback time to act before the check.
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(type, intent).setup();
                screen = (AppCompatActivity) controller.get();
                host.run(300);
            } catch (RuntimeException e) {
                failures.add(title + ": open again: " + e);
                continue;
            }
            step(title, "opened again while it plays, it plays on", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 1);
            // Stop is pressed on the reopened screen, so its buttons must be wired too, and the
            // player is left stopped for the next station.
            step(title, "stop", () -> screen.findViewById(R.id.stop).performClick() && await(player::isStopped));
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                failures.add(title + ": close: " + e);
            }
        }
        // With fewer than two stations, few or no steps would run and an empty failure list would
        // prove little.
        assertTrue(list.getCount() >= 2);
        // Comparing with an empty list, rather than asserting emptiness, makes a failing run print
        // every recorded message.
        assertEquals(new ArrayList<String>(), failures);
    }
}
