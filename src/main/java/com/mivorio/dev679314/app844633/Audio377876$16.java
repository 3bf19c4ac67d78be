package com.mivorio.dev679314.app844633;

final class Audio377876$16
implements Bad7HtmlTask.ResolveListener {
    final Audio377876 outer;
    final AudioItem item;

    Audio377876$16(Audio377876 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    /**
     * Only a bad page or no answer keeps the returned text; other errors do nothing here.
     */
    @Override
    public final void onResolveError(String text, int errorCode) {
        if (errorCode == Bad7HtmlTask.ERROR_BAD_PAGE || errorCode == Bad7HtmlTask.ERROR_NO_ANSWER) {
            this.outer.lastBadHtml = text;
        }
    }

    @Override
    public final void onResolved(ResolvedStream resolvedStream) {
        this.outer.showTrackInfo(this.item, resolvedStream);
    }
}
