package com.torberex.gma.client.ur;

/**
 * Actions the client asks the UR application to perform. The names are the program action names
 * that the native rendering triggers for the same events.
 */
public enum URNativeAction {
    BACK("back"),
    ENTER_BACKGROUND("enterbackground"),
    ENTER_FOREGROUND("enterforeground"),
    CORDOVA_CALLBACK("cordovacallback"),
    NOTIFICATION_PUSHED("notificationpushed");

    private final String mName;

    URNativeAction(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
