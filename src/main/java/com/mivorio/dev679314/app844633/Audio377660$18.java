/*
 * Closes the wait-for-track-info dialog and opens the track info dialog showing only the item's
 * title and description, with artist, album, year and the shoutcast field blanked.
 */
package com.mivorio.dev679314.app844633;

final class Audio377660$18
implements Runnable
{
    Audio377660$18(Audio377876 mainActivity, AudioItem audioItem)
    {
        super();
        audio = mainActivity;
        item = audioItem;
    }

    final Audio377876 audio;
    final AudioItem item;

    public final void run()
    {
        audio.removeDialog(Audio377876.DIALOG_WAIT_FOR_TRACK_INFO);
        audio.resetTrackInfo();
        audio.refreshTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoDialogState();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio377876.DIALOG_TRACK_INFO);
    }
}
