package com.mivorio.dev679314.app844633;

/**
 * Fallback that shows the track info dialog with only the item's own title and description,
 * leaving artist, album and year blank.
 */
final class Audio378043$18 implements Runnable {
    final Audio377876 audio;
    final AudioItem item;

    Audio378043$18(Audio377876 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The wait dialog is removed, fields reset and the views refreshed before rebinding, so no
        // earlier track's data remains.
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
