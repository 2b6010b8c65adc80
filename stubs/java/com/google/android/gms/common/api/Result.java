package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' call result, which is not served here.
 */
public interface Result
{
    Status getStatus();
}
