// Stand-in for a sign-in service's API client: only the connection callbacks its clients take.
package api;

import android.os.Bundle;

public interface ApiClient {

    interface ConnectionCallback {
        void onConnected(Bundle connectionHint);
    }

    interface FailureListener {
        void onConnectionFailed(String reason);
    }
}
