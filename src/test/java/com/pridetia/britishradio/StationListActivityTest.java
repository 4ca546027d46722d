package com.pridetia.britishradio;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {
    @Test
    public void listsTheStations() {
        StationListActivity activity = Robolectric.setupActivity(StationListActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.station_list);
        assertEquals(0, list.getAdapter().getCount());
    }
}
