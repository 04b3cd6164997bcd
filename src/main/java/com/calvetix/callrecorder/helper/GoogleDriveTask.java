/*
 * Base AsyncTask that connects a Drive GoogleApiClient with file and app-folder scopes on the
 * background thread, then runs the subclass's doWork. doInBackground blocks on a one-count latch
 * that is released by either the connected or the connection-failed callback. It returns null if
 * the wait is interrupted or the client did not connect, and it disconnects after doWork even when
 * doWork throws.
 */
package com.calvetix.callrecorder.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.concurrent.CountDownLatch;

public abstract class GoogleDriveTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {
    private GoogleApiClient client;

    public GoogleDriveTask(Context context) {
        client = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER).build();
    }

    protected GoogleApiClient getClient() {
        return client;
    }

    @Override
    protected final Result doInBackground(Params... params) {
        Logger.log("TAG", "in background");
        // A suspended connection does not count down, so only a connect or a failure ends the
        // wait.
        final CountDownLatch latch = new CountDownLatch(1);

        client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                latch.countDown();
            }

            @Override
            public void onConnectionSuspended(int i) {
            }
        });

        client.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                latch.countDown();
            }
        });

        client.connect();
        try {
            latch.await();
        } catch (InterruptedException e) {
            return null;
        }
        // Both callbacks release the latch, so this check tells success from failure.
        if (!client.isConnected()) {
            return null;
        }

        try {
            return doWork(params);
        } finally {
            client.disconnect();
        }
    }

    protected abstract Result doWork(Params... params);
}
