package com.dallerix.zainet;

public final class constants {

    /**
     * Also used as the SharedPreferences file name for stored credentials.
     */
    public final static String TAG = "Zainet";

    /**
     * Endpoint names are appended directly, so the trailing slash is required. The system property
     * zainet.helperurl, when set, replaces the default address.
     */
    public final static String APP_HELPERURL = System.getProperty("zainet.helperurl", "https://api.publisher.example/linkeditor_app/");

    public final static String SHARE_SUBDIR = "share";

    public final static boolean DEVMODE = false;

    public final static boolean TOTEM_MODE = false;
    public final static String TOTEM_USERNAME = "Demo Totem";
    public final static String TOTEM_PASSWORD = "TOTEM_PASSWORD_PLACEHOLDER";

    public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public final static boolean USE_PDF = true;
}
