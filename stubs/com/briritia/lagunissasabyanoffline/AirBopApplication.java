package com.briritia.lagunissasabyanoffline;

import android.app.Application;

/**
 * Stand-in for the Application base of a push-message service (AirBop). It registers for and
 * receives no messages: a plain Application.
 */
public class AirBopApplication extends Application {
}
