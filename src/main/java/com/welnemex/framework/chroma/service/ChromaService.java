/*
 * Starts a bound service whose clients send it Messenger messages, all handled by one
 * ChromaServiceHandler created with the service.
 */
package com.welnemex.framework.chroma.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The bound service that does the chroma work off the app's hands: apps talk to it through a
 * Messenger, handled by ChromaServiceHandler on the main thread.
 */
public class ChromaService extends Service {

    private Messenger mMessenger;

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is built once per service instance and lives as long as the service does.
        mMessenger = new Messenger(new ChromaServiceHandler(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder, so all clients share the one handler.
        return mMessenger.getBinder();
    }
}
