// Stand-in for Firebase instance id, which can't be had here. This install's id and push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
