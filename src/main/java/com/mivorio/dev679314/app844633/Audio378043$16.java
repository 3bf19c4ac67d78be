package com.mivorio.dev679314.app844633;

/**
 * Resolve listener tied to one AudioItem. A resolved stream shows that item's track info.
 */
final class Audio378043$16 implements Bad7HtmlTask.ResolveListener {
    final Audio377876 audio;
    final AudioItem item;

    Audio378043$16(Audio377876 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedStream stream) {
        audio.showTrackInfo(item, stream);
    }

    @Override
    public final void onResolveError(String badhtml, int errorcode) {
        // Only a bad page or no answer keeps the returned HTML. Other errors leave lastBadHtml
        // unchanged.
        if (errorcode == Bad7HtmlTask.ERROR_BAD_PAGE || errorcode == Bad7HtmlTask.ERROR_NO_ANSWER) {
            audio.lastBadHtml = badhtml;
        }
    }
}
