package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play services' API client, a sign-in service that is not rebuilt here. connect()
 * succeeds at once unless a test or example has set a failure for the next connect.
 */
public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder
    {
        private ConnectionCallbacks mCallbacks = null;
        private OnConnectionFailedListener mFailedListener = null;

        public Builder(Context context)
        {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            mFailedListener = listener;
            return this;
        }

        /**
         * addApi and addScope ignore their arguments, and build() never checks for an API, whereas
         * Play services' build() throws when no API was added.
         */
        public Builder addApi(Api api)
        {
            return this;
        }

        public Builder addScope(Scope scope)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(mCallbacks, mFailedListener);
        }
    }

    private static ConnectionResult sNextFailure = null;

    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private boolean mConnected = false;

    private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
    {
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    /**
     * The next connect() of any client fails with this result; later ones succeed again.
     */
    public static void failNextConnect(ConnectionResult result)
    {
        sNextFailure = result;
    }

    /**
     * Reports success or failure inside this call, on the calling thread, whereas Play services
     * connects asynchronously and calls back later.
     */
    public void connect()
    {
        ConnectionResult failure = sNextFailure;
        sNextFailure = null;

        if (failure != null)
        {
            mConnected = false;
            if (mFailedListener != null) mFailedListener.onConnectionFailed(failure);
        }
        else
        {
            mConnected = true;
            if (mCallbacks != null) mCallbacks.onConnected(null);
        }
    }

    public void disconnect()
    {
        mConnected = false;
    }

    public boolean isConnected()
    {
        return mConnected;
    }
}
