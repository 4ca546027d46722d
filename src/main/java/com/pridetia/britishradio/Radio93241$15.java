/*
 * Listener for a stream metadata lookup on one AudioItem: a result is passed on to Radio93241
 * together with that item.
 */
package com.pridetia.britishradio;

final class Radio93241$15 implements StreamMetadataTask.ResultListener
{
    final Radio93241 radio;
    final AudioItem item;

    Radio93241$15(Radio93241 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onItemResult(ShoutcastInfo result)
    {
        Radio93241.access$3100(radio, item, result);
    }

    @Override
    public final void onItemError(String contentUrl, int errorCode)
    {
            // Only codes -3 and -1 record the URL in lastBadHtml; any other code, such as -2,
            // changes nothing.
            if((errorCode != -3) && (errorCode != -1))
                return;
            radio.lastBadHtml = contentUrl;
    }
}
