package com.mivorio.dev679314.app844633;

/**
 * Callback that fills in and shows the track info for one AudioItem once its details arrive.
 */
final class Audio378043$17 implements InfoCallback {
    final Audio377876 this$0;
    final AudioItem val$a;

    Audio378043$17(Audio377876 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackdetails) {
        // Dialog 3 is removed and earlier values are reset before the new fields are bound.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$a.title;
        if (trackdetails != null) {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.setTrackInfoDialogState();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoViews();
        // The info views are refreshed before dialog 2 is shown.
        this$0.showDialog(2);
    }
}
