// Stand-in for Material Components (com.google.android.material:material): the library's resource ids that the app's code names.
package com.google.android.material;

/**
 * Ids of the library's own views, set on them in code. They sit outside the app's package id
 * (0x7f) so that they never equal an id of the app's R.
 */
public final class R {

    private R() {
    }

    public static final class id {
        /** The TextView of a Snackbar that shows its text. */
        public static final int snackbar_text = 0x7e0b0001;

        private id() {
        }
    }
}
