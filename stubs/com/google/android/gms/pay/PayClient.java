/* Stand-in for Google Pay's PayClient (play-services-pay is not served): the Pay API is never available here. */
package com.google.android.gms.pay;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PayClient {
    /** What the Pay API is asked whether it can do. */
    public static final class RequestType {
        public static final int SAVE_PASSES = 1;
        private RequestType() {}
    }

    /** The Pay API's availability for a request type: unavailable, as on a device without Google Pay. */
    public Task<Integer> getPayApiAvailabilityStatus(int requestType) {
        return Tasks.forResult(PayApiAvailabilityStatus.NOT_ELIGIBLE);
    }

    /** The availability answers. */
    public static final class PayApiAvailabilityStatus {
        public static final int AVAILABLE = 0;
        public static final int NOT_ELIGIBLE = 2;
        private PayApiAvailabilityStatus() {}
    }
}
