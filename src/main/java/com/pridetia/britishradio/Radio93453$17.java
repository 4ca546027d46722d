/*
 * Runnable that shows dialog 2 for an AudioItem with no looked-up details: it removes dialog 3,
 * calls access$5200 and access$5400, sets the title and description from the item and blanks the
 * other four fields.
 */
package com.pridetia.britishradio;

final class Radio93453$17 implements Runnable {

        final Radio93453 owner;

        private final AudioItem item;

        Radio93453$17(
                Radio93453 owner,
                AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);

            Radio93453.access$5200(owner);
            Radio93453.access$5400(owner);

            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            // Called only after every trackInfo field has been assigned.
            Radio93453.access$5000(owner);

            owner.showingTrackInfo = true;

            owner.showDialog(2);
        }

    }
