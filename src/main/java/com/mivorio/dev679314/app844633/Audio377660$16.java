package com.mivorio.dev679314.app844633;

/**
 * Resolves an item's stream and hands the result to the activity.
 */
final class Audio377660$16
implements StreamResolver.ResolveListener
{
    Audio377660$16(Audio377660 mainActivity, AudioItem audioItem)
    {
        super();
        audio = mainActivity;
        item = audioItem;
    }

    final Audio377660 audio;
    final AudioItem item;

    public final void onResolved(ResolvedStream stream)
    {
        Audio377660.access$3300(audio, item, stream);
    }

    public final void onResolveError(String serviceName, int reason)
    {
        // Only error codes -3 and -1 are recorded for the user; every other code is dropped.
        if ((reason != -3) && (reason != -1))
            return;
        audio.resolveErrorMessage = serviceName;
    }
}
