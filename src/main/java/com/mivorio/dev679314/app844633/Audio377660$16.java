package com.mivorio.dev679314.app844633;

/**
 * Resolves an item's stream and hands the result to the activity.
 */
final class Audio377660$16
implements Bad7HtmlTask.ResolveListener
{
    Audio377660$16(Audio377876 mainActivity, AudioItem audioItem)
    {
        super();
        audio = mainActivity;
        item = audioItem;
    }

    final Audio377876 audio;
    final AudioItem item;

    public final void onResolved(ResolvedStream stream)
    {
        audio.showTrackInfo(item, stream);
    }

    public final void onResolveError(String serviceName, int reason)
    {
        // Only error codes -3 and -1 are recorded for the user; every other code is dropped.
        if ((reason != -3) && (reason != -1))
            return;
        audio.lastBadHtml = serviceName;
    }
}
