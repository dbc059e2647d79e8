// Stand-in for Play Games' PlayersClient (play-services-games v1; the games service is not rebuilt): the
// current player is the signed-in Google account's.
package com.google.android.gms.games;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        final String id = account.getId();
        final String name = account.getDisplayName();
        return Tasks.forResult(new Player() {
            @Override
            public String getPlayerId() {
                return id;
            }

            @Override
            public String getDisplayName() {
                return name;
            }

            @Override
            public Uri getIconImageUri() {
                return Uri.parse("content://com.google.android.gms.games.background/images/" + id + "/hires");
            }
        });
    }
}
