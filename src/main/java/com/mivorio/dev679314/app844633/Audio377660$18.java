package com.mivorio.dev679314.app844633;

/**
 * Fallback that shows the track info dialog with only the item's own title and description.
 */
final class Audio377660$18
implements Runnable
{
    Audio377660$18(Audio377660 mainActivity, AudioItem audioItem)
    {
        super();
        audio = mainActivity;
        item = audioItem;
    }

    final Audio377660 audio;
    final AudioItem item;

    public final void run()
    {
        audio.removeDialog(3);
        Audio377660.access$5300(audio);
        Audio377660.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio377660.access$5100(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
