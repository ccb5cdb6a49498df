/*
 * Logs the Firebase instance-id token each time Firebase reports that it has changed.
 */
package net.lanretra.animemaker.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class AnimeMakerInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "AnimeMakerInstanceIdS_";

    public AnimeMakerInstanceIdService() {
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token is only logged; this method neither stores nor sends it.
        Log.d(TAG, "refresh token:" + refreshedToken);
    }

}
