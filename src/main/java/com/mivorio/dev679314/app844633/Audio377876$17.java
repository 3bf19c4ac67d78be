/*
 * Callback that, once track details arrive, fills the outer activity's track-info fields from the
 * item and details and shows the track-info dialog; null details leave artist, album and year
 * blank.
 */
package com.mivorio.dev679314.app844633;

final class Audio377876$17
implements InfoCallback {
    final Audio377876 outer;
    final AudioItem item;

    Audio377876$17(Audio377876 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        // The wait dialog is dismissed before the track info dialog is shown with the loaded
        // details.
        this.outer.removeDialog(Audio377876.DIALOG_WAIT_FOR_TRACK_INFO);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (trackDetails != null) {
            this.outer.trackInfoArtist = trackDetails.artist;
            this.outer.trackInfoAlbum = trackDetails.album;
            this.outer.trackInfoYear = trackDetails.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.setTrackInfoDialogState();
        // The flag is set and views refreshed after every field is assigned, so the dialog opens
        // showing the new values.
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoViews();
        this.outer.showDialog(Audio377876.DIALOG_TRACK_INFO);
    }
}
