/*
 * Sets up the launcher, collects each row's text, checks that both station titles are listed, then
 * clicks the Radio93431 row and checks that the intent it starts targets Radio93431.
 */
package com.pridetia.britishradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {
    @Test
    public void listsTheStationsByTitleAndOpensTheChosenOne() {
        StationListActivity activity = Robolectric.setupActivity(StationListActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.station_list);
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(list.getItemAtPosition(i).toString());
        }
        assertTrue(titles.contains(activity.getString(R.string.Radio93253_activity_title)));
        assertTrue(titles.contains(activity.getString(R.string.Radio93431_activity_title)));

        // The titles were collected in row order, so their index is also the row's list position,
        // which is passed as both position and id.
        int position = titles.indexOf(activity.getString(R.string.Radio93431_activity_title));
        list.performItemClick(null, position, position);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Radio93431.class.getName(), started.getComponent().getClassName());
    }
}
