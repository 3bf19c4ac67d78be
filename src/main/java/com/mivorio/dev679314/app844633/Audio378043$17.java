package com.mivorio.dev679314.app844633;

/**
 * Callback that fills in and shows the track info for one AudioItem once its details arrive.
 */
final class Audio378043$17 implements InfoCallback {
    final Audio377876 audio;
    final AudioItem item;

    Audio378043$17(Audio377876 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackdetails) {
        // The wait dialog is removed and earlier values are reset before the new fields are bound.
        audio.removeDialog(Audio377876.DIALOG_WAIT_FOR_TRACK_INFO);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackdetails != null) {
            audio.trackInfoArtist = trackdetails.artist;
            audio.trackInfoAlbum = trackdetails.album;
            audio.trackInfoYear = trackdetails.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoDialogState();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoViews();
        // The info views are refreshed before the track info dialog is shown.
        audio.showDialog(Audio377876.DIALOG_TRACK_INFO);
    }
}
