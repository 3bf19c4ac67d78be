package com.mivorio.dev679314.app844633;

/**
 * Resolve listener tied to one AudioItem. A resolved stream shows that item's track info.
 */
final class Audio378043$16 implements Bad7HtmlTask.ResolveListener {
    final Audio377876 this$0;
    final AudioItem val$a;

    Audio378043$16(Audio377876 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onResolved(ResolvedStream stream) {
        this$0.showTrackInfo(val$a, stream);
    }

    @Override
    public final void onResolveError(String badhtml, int errorcode) {
        // Only error codes -3 and -1 keep the returned HTML. Other errors leave lastBadHtml
        // unchanged.
        if (errorcode == -3 || errorcode == -1) {
            this$0.lastBadHtml = badhtml;
        }
    }
}
