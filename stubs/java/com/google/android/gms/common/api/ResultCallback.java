package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' result callback, which is not served here.
 */
public interface ResultCallback<R extends Result>
{
    void onResult(R result);
}
