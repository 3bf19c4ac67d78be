package com.mivorio.dev679314.app844633;

/**
 * Fills in the track info fields once details arrive, then shows dialog 2 in place of progress
 * dialog 3.
 */
final class Audio377660$17
implements InfoCallback
{
    Audio377660$17(Audio377660 mainActivity, AudioItem audioItem)
    {
        super();
        audio = mainActivity;
        item = audioItem;
    }

    final Audio377660 audio;
    final AudioItem item;

    public final void onTrackInfo(TrackDetails resolvedTrack)
    {
        audio.removeDialog(3);
        Audio377660.access$5300(audio);
        audio.infoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and genre.
        if (resolvedTrack != null)
        {
            audio.infoArtist = resolvedTrack.artist;
            audio.infoAlbum = resolvedTrack.album;
            audio.infoGenre = resolvedTrack.genre;
        }
        else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio377660.access$5100(audio);
        // The flag is set only after every info field is written, so readers never see a
        // half-filled set.
        audio.trackInfoReady = true;
        Audio377660.access$5500(audio);
        audio.showDialog(2);
    }
}
