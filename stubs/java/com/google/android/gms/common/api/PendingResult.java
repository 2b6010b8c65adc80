package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Play services' pending call, which is not served here. The stand-in's calls
 * complete at once, so the callback gets the result as soon as it is set.
 */
public final class PendingResult<R extends Result>
{
    private final R mResult;

    public PendingResult(R result)
    {
        mResult = result;
    }

    /**
     * Calls back at once and ignores maxTime and unit, whereas Play services delivers later and
     * can time out.
     */
    public void setResultCallback(ResultCallback<? super R> callback, long maxTime, TimeUnit unit)
    {
        callback.onResult(mResult);
    }
}
