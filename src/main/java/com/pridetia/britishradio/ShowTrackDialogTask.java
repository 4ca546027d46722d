/*
 * Runnable that shows the track dialog for one item using only the item's own title and
 * description, with artist, album, year and Shoutcast text set blank. It removes the other dialog
 * and stops the spinner first, and fills the owner's fields before refreshTrackInfoView so the
 * view shows the new values.
 */
package com.pridetia.britishradio;

    final class ShowTrackDialogTask implements Runnable
    {
        final AudioItem item;
        final Radio93473 owner;

        ShowTrackDialogTask(Radio93473 radio93473, AudioItem audioitem)
            {
                owner = radio93473;
                item = audioitem;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.stopRefreshSpinner();
            owner.dismissTrackDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoView();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
