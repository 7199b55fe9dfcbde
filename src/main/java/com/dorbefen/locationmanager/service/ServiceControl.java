/*
 * Starts the service with an Intent naming this class and tracks whether it runs through one
 * static flag, which the service's onCreate sets and onDestroy clears.
 */
package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The library's location service, and the calls that start it and tell whether it runs.
 */
public class ServiceControl extends Service {

    /**
     * Shared across the process. It stays false until the first onCreate, and the context argument
     * of isRunning plays no part in it.
     */
    private static boolean running;

    public static void start(Context context) {
        context.startService(new Intent(context, ServiceControl.class));
    }

    public static boolean isRunning(Context context) {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
