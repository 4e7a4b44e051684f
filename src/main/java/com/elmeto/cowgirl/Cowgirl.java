package com.elmeto.cowgirl;

import android.app.Application;

import e.a.a_2;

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
            a_2.a(new a_2.a_3());
        }
    }

}
