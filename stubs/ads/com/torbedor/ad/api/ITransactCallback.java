// Stand-in for the ad plugin's transact callback (com.torbedor.ad.api.ITransactCallback): a Java
// SAM interface, so `AdProxy.transact(bundle) { }` takes a lambda.
package com.torbedor.ad.api;

import android.os.Bundle;

public interface ITransactCallback {
    void callback(Bundle bundle);
}
