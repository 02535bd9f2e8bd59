/*
 * Stand-in for the ActiveAndroid library, written for this project: the application class named
 * by the manifest, so the database is ready when the app starts.
 */
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
