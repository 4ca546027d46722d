/*
 * Result listener for one AudioItem: a resolved track result is passed with that item to the
 * owner's showTrackInfo. An error with code -3 or -1 stores the message string in the owner's
 * lastBadHtml, and any other code is ignored.
 */
package com.pridetia.britishradio;

final class Radio93290$15 implements TrackInfoLoader.ResultListener {
    final Radio93290 owner;
    final AudioItem item;

    Radio93290$15(Radio93290 socialVineAudioEncoder, AudioItem paramAudioItem) {
        this.owner = socialVineAudioEncoder;
        this.item = paramAudioItem;
    }

    @Override
    public final void onItemResolved(TrackResult trackResult) {
        this.owner.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onItemError(String paramString, int paramInt) {
        switch (paramInt) {
            case -3:
            case -1:
                this.owner.lastBadHtml = paramString;
                return;

        }
    }
}
