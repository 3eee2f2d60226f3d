/*
 * Publishes the running Application in a static field once it is created.
 */
package com.lanvalio.webviewdemo;

import android.app.Application;

public class App extends Application {

    public static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
