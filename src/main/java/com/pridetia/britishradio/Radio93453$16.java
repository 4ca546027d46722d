/*
 * Callback that removes dialog 3 on the owning Radio93453, fills the owner's trackInfo fields from
 * the AudioItem and the received TrackInfo, calls access$5000 and access$5400, and then shows
 * dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93453$16 implements TrackInfoCallback {

        final Radio93453 owner;
        private final AudioItem item;

        Radio93453$16(
                Radio93453 owner,
                AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /*
         * Fills in the track info fields and shows the track info
         * dialog. trackInfo may be null.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);

            Radio93453.access$5200(owner);

            owner.trackInfoTitle = item.title;

            // A null result blanks artist, album and year, so values from an earlier track are not
            // shown.
            if ((null != trackInfo)) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            Radio93453.access$5000(owner);

            // The flag is set before access$5400 and showDialog(2) run.
            owner.showingTrackInfo = true;

            Radio93453.access$5400(owner);

            owner.showDialog(2);
        }

    }
