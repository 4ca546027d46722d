/*
 * Receives a track lookup result for one audio item and passes it with the item to the owning
 * Radio93451 screen, or keeps the failure text for some codes.
 */
package com.pridetia.britishradio;

final class Radio93451$15 implements TrackInfoLoader.ResultListener {
    Radio93451$15(Radio93451 radio93447, AudioItem audioitem) {
        radio = radio93447;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult){
    	radio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onFailure(String s,int i){
    	// only keep the page for these two error codes
    	if(i!=-3 && i!=-1) 
    	{
    		return;
    	}
    	// Any other failure code leaves lastBadHtml holding its earlier value.
    	radio.lastBadHtml = s;
    }
	
	final Radio93451 radio;
	final AudioItem item;
}
