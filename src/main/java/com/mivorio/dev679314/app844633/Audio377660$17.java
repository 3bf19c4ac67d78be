package com.mivorio.dev679314.app844633;

/**
 * Fills in the track info fields once details arrive, then shows the track info dialog in place
 * of the progress dialog.
 */
final class Audio377660$17
implements InfoCallback
{
    Audio377660$17(Audio377876 mainActivity, AudioItem audioItem)
    {
        super();
        audio = mainActivity;
        item = audioItem;
    }

    final Audio377876 audio;
    final AudioItem item;

    public final void onTrackInfo(TrackDetails resolvedTrack)
    {
        audio.removeDialog(Audio377876.DIALOG_WAIT_FOR_TRACK_INFO);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (resolvedTrack != null)
        {
            audio.trackInfoArtist = resolvedTrack.artist;
            audio.trackInfoAlbum = resolvedTrack.album;
            audio.trackInfoYear = resolvedTrack.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoDialogState();
        // The flag is set only after every info field is written, so readers never see a
        // half-filled set.
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoViews();
        audio.showDialog(Audio377876.DIALOG_TRACK_INFO);
    }
}
