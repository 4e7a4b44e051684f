package com.elmeto.cowgirl;

import android.app.Application;

import timber.log.Timber;

/**
 * Application entry point; it only decides whether the debug logging tree is installed at startup.
 */
public class Cowgirl extends Application {

    @Override
    public void onCreate() {
        // execute super
        super.onCreate();

        // check if the version name marks a developer or beta build
        if("1.0".endsWith("-DEV") || "1.0".endsWith("-BETA"))
        {
            // install the debug logging tree
            Timber.plant(new Timber.DebugTree());
        }
    }

}
