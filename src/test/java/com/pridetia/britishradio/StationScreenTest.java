/*
 * Checks a station screen in two ways. One test opens Radio93253 through the launcher with a live
 * Host and inspects its action bar, rows, controls and menus. The other drives AudioListAdapter
 * alone against a Playlist built from Radio93431's arrays. launchFromList is shared with
 * StationControlsTest. layOut gives a fixed 480x800 pass, so RecyclerView creates its row views
 * before they are read.
 */
package com.pridetia.britishradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationScreenTest {

    /** Clicks the launcher's row titled with the station's name and returns the intent it starts. */
    static Intent launchFromList(String title) {
        // Compares the title with String.valueOf of each row's item, clicks the first match and
        // returns the intent it starts. It throws AssertionError when no row matches.
        StationListActivity launcher = Robolectric.setupActivity(StationListActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.station_list);

        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                return shadowOf(launcher).getNextStartedActivity();
            }
        }

        throw new AssertionError("the launcher does not list " + title);
    }

    /**
     * RecyclerView creates row children only during layout, so without this pass getChildAt has
     * nothing to return.
     */
    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    @Test
    public void stationOpensFromTheLauncherWithItsEntriesAndUpReturns() throws Exception {
        Host host = new Host();
        Radio93253 screen;
        RecyclerView recycler;
        // The finally block stops the host even if the wait fails. The checks after it then read
        // the screen's views as they were left.
        try {
            Intent intent = launchFromList(host.app.getString(R.string.Radio93253_activity_title));
            assertEquals(Radio93253.class.getName(), intent.getComponent().getClassName());

            screen = Robolectric.buildActivity(Radio93253.class, intent).setup().get();
            recycler = (RecyclerView) screen.findViewById(R.id.recycler);
            // its playlist service expands the station's remote playlists from the stand-in server (two
            // streams each), and the first entry plays
            AudioService player = host.service(AudioService.class);
            // Polls until the adapter is set, holds 4 entries and the player is playing.
            assertTrue(StationScreensTest.await(host, () -> recycler.getAdapter() != null
                    && recycler.getAdapter().getItemCount() == 4 && player.isPlaying()));
        } finally {
            host.stop();
        }
        // Laid out again so the recycler's rows exist for getChildAt.
        layOut(screen.getWindow().getDecorView());

        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals("Radio 93253", String.valueOf(actionBar.getTitle()));
        // The up arrow shows when the DISPLAY_HOME_AS_UP bit is set in the display options mask.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertEquals("News and talk", ((TextView) recycler.getChildAt(0).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Music all day", ((TextView) recycler.getChildAt(3).findViewById(R.id.row_description)).getText().toString());

        LinearLayout controls = (LinearLayout) screen.findViewById(R.id.music_controls);
        assertNotNull(controls);
        // a plain launch plays the first entry: it is marked, and pause shows instead of play
        assertTrue(recycler.getChildAt(0).isActivated());
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertFalse(screen.findViewById(R.id.play).isShown());
        assertTrue(screen.findViewById(R.id.stop).isShown());

        // the options menu, and a row's context menu with track info and share
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.goto_current_track));
        // A real ContextMenuBuilder lets the row fill in its context menu, whose first item must
        // be Track info and last Share.
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
        recycler.getChildAt(2).createContextMenu(rowMenu);
        assertEquals("Track info", rowMenu.getItem(0).getTitle().toString());
        assertEquals("Share", rowMenu.getItem(rowMenu.size() - 1).getTitle().toString());

        // Selecting home must be reported handled, start the launcher and finish the screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(StationListActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adapterMarksTheCurrentEntryAndPassesTapsAndContextMenus() {
        Application app = RuntimeEnvironment.getApplication();
        // Built without a path and given entry 1 as current, so the adapter's marking can be
        // checked.
        Playlist playlist = new Playlist.PlaylistExpander(app).withResources(app, R.array.Radio93431_track_files,
                R.array.Radio93431_track_titles, R.array.Radio93431_track_descriptions, R.array.Radio93431_track_types).build();
        playlist.setCurrentIndex(1);

        // The listeners record the positions they receive, to check that the adapter passes each
        // row's own position.
        final List<Integer> taps = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        AudioListAdapter adapter = new AudioListAdapter(app, new AudioListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                taps.add(position);
            }
        }, new AudioListAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                menus.add(position);
            }
        }, playlist, R.layout.audio_list_row_radio93431);

        RecyclerView recycler = new RecyclerView(app);
        recycler.setLayoutManager(new LinearLayoutManager(app));
        recycler.setAdapter(adapter);
        layOut(recycler);

        // All 3 rows fit within 800 px. Only row 1 is activated with row_current visible; the
        // other marks are INVISIBLE rather than GONE, so they keep their space.
        assertEquals(3, recycler.getChildCount());
        assertFalse(recycler.getChildAt(0).isActivated());
        assertTrue(recycler.getChildAt(1).isActivated());
        assertEquals(View.VISIBLE, recycler.getChildAt(1).findViewById(R.id.row_current).getVisibility());
        assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.row_current).getVisibility());

        // the mark follows the playlist's current entry
        playlist.setCurrentIndex(2);
        // notifyDataSetChanged followed by a fresh layout rebinds the rows before the mark is
        // checked again.
        adapter.notifyDataSetChanged();
        layOut(recycler);
        assertFalse(recycler.getChildAt(1).isActivated());
        assertTrue(recycler.getChildAt(2).isActivated());

        // A click on row 2 and a context menu on row 0 must each reach their listener exactly
        // once, with those positions.
        recycler.getChildAt(2).performClick();
        recycler.getChildAt(0).createContextMenu(new ContextMenuBuilder(app));
        assertEquals(List.of(2), taps);
        assertEquals(List.of(0), menus);
    }
}
