package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' API token, which is not served here: a client is built with it.
 */
public final class Api
{
}
