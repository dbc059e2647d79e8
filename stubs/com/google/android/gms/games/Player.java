// Stand-in for Play Games' Player (play-services-games v1; the games service is not rebuilt).
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {
    String getPlayerId();

    String getDisplayName();

    Uri getIconImageUri();
}
