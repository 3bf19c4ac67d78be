package com.mivorio.dev679314.app844633;

/**
 * Fallback that shows dialog 2 with only the item's own title and description, leaving artist,
 * album and year blank.
 */
final class Audio378043$18 implements Runnable {
    final Audio377876 this$0;
    final AudioItem val$a;

    Audio378043$18(Audio377876 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed, fields reset and the views refreshed before rebinding, so no earlier
        // track's data remains.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.refreshTrackInfoViews();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.setTrackInfoDialogState();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
