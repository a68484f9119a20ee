/*
 * Stand-in for the Facebook Android SDK's Session: sign-in is a service that is not rebuilt here.
 * Opening signs in the account named by the system properties facebook.stub.name and
 * facebook.stub.id; without them the login fails. Callbacks are reported on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;
    private final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private GraphObject user;

    public static Session getActiveSession() {
        return activeSession;
    }

    static Session activeOrNew() {
        if (activeSession == null) {
            activeSession = new Session();
        }
        return activeSession;
    }

    // Without a login screen the activity is not paused and resumed around the login, so the
    // active session is opened again in place and stays the one its callers hold.
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = activeOrNew();
        session.open(callback);
        return session;
    }

    public void openForRead(OpenRequest request) {
        open(request.callback);
    }

    private void open(StatusCallback callback) {
        addCallback(callback);
        String name = System.getProperty("facebook.stub.name"), id = System.getProperty("facebook.stub.id");
        if (name != null && id != null) {
            user = new GraphObject();
            user.setProperty("name", name);
            user.setProperty("id", id);
            report(SessionState.OPENED, null);
        } else {
            report(SessionState.CLOSED_LOGIN_FAILED, new Exception("No account is set for the Facebook stand-in"));
        }
    }

    public void closeAndClearTokenInformation() {
        user = null;
        report(SessionState.CLOSED, null);
    }

    GraphObject getUser() {
        return user;
    }

    void addCallback(StatusCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void report(final SessionState newState, final Exception exception) {
        state = newState;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : new LinkedHashSet<StatusCallback>(callbacks)) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }
}
