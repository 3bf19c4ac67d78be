package com.mivorio.dev679314.app844633;

final class Audio377876$18
implements Runnable {
    final Audio377876 outer;
    final AudioItem item;

    /**
     * Shows the track info dialog with only title and description; the other fields are cleared.
     */
    Audio377876$18(Audio377876 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio377876.DIALOG_WAIT_FOR_TRACK_INFO);
        this.outer.resetTrackInfo();
        // The views are refreshed before the fields are set here, while the dialog is shown
        // afterwards with the new state.
        this.outer.refreshTrackInfoViews();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.setTrackInfoDialogState();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio377876.DIALOG_TRACK_INFO);
    }
}
