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
        // Only a bad page or no answer is recorded for the user; every other code is dropped.
        if ((reason != Bad7HtmlTask.ERROR_BAD_PAGE) && (reason != Bad7HtmlTask.ERROR_NO_ANSWER))
            return;
        audio.lastBadHtml = serviceName;
    }
}
