// Stand-in for App Indexing's Action (not served here): the description of a viewed page, passed to
// AppIndex.AppIndexApi, which reports nothing, so nothing of it is kept.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private Action() {
    }

    public static Action newAction(String type, String title, Uri url, Uri appUri) {
        return new Action();
    }
}
