// Stand-in for Firebase Instance ID's InstanceIdResult (firebase-iid; the push service is not rebuilt).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
