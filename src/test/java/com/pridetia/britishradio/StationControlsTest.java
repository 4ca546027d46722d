/*
 * Opens Radio93431 the way the launcher does, through StationScreenTest.launchFromList, and drives
 * AudioService through the screen's control buttons and toolbar menu. openStation runs before each
 * test and waits until entry 0 plays; stopHost ends the Host afterwards. The checks read the
 * player's playlist, its shuffle and repeat modes, the latest toast, and the text of the share
 * intent.
 */
package com.pridetia.britishradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A station opened from the launcher, driven through its control buttons and its options menu. */
@RunWith(RobolectricTestRunner.class)
public class StationControlsTest {
    private Host host;
    private AudioService player;
    private ActivityController<Radio93431> controller;
    private Radio93431 screen;

    @Before
    public void openStation() throws Exception {
        host = new Host();
        // The player is taken from the host before the screen is set up, so the waits below can
        // poll it.
        player = host.service(AudioService.class);
        Intent intent = StationScreenTest.launchFromList(host.app.getString(R.string.Radio93431_activity_title));
        controller = Robolectric.buildActivity(Radio93431.class, intent).setup();
        screen = controller.get();
        assertTrue(plays(0));
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * Passes the condition to StationScreensTest.await and returns its answer: true once the
     * player plays with the given entry current.
     */
    private boolean plays(int entry) throws Exception {
        return StationScreensTest.await(host, () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == entry);
    }

    private void click(int id) {
        // performClick returns true only when the view has a click listener, so a button without a
        // handler fails here.
        assertTrue(screen.findViewById(id).performClick());
    }

    @Test
    public void nextAndPreviousMoveThePlayerAndTheIndicatorsSetItsModes() throws Exception {
        click(R.id.next);
        assertTrue(plays(1));
        click(R.id.prev);
        assertTrue(plays(0));

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShuffleChoiceIsTheModeOfTheNextStart() throws Exception {
        // After shuffle is chosen, the screen is destroyed and the host stopped. openStation then
        // builds a new host, player and screen, and the new player must start in SHUFFLE. The
        // @After method stops this second host.
        click(R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        host.stop();
        openStation();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void optionsMenuSetsTheModesAndSharesWhatIsPlaying() {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // the screen leaves its shuffle choices to the base class as well, which reports them unhandled
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        // Unlike the shuffle items, the repeat items must report themselves handled.
        assertTrue(menu.performIdentifierAction(R.id.repeat_mode_single, 0));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        assertTrue(menu.performIdentifierAction(R.id.repeat_mode_all, 0));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        assertTrue(menu.performIdentifierAction(R.id.repeat_mode_off, 0));
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);

        // Entry 0 is current, so the shared text joins "Listening to", that entry's title "Live"
        // and its stream address.
        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live http://localhost:8765/live/radio93431", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
