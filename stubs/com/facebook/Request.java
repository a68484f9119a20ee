/*
 * Stand-in for the Facebook Android SDK's Request: answers "/me" with the signed-in account of
 * the stand-in Session, on the main thread; nothing is sent anywhere. With the system property
 * facebook.stub.offline set, every answer comes without a graph object, as on a device offline.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean me = session.isOpened() && "/me".equals(graphPath) && System.getProperty("facebook.stub.offline") == null;
                callback.onCompleted(new Response(me ? session.getUser() : null));
            }
        });
    }
}
