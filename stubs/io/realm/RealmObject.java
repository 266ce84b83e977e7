// Stand-in for Realm (io.realm): Realm's native core does not load on the JVM, so this is a small
// store kept in a file under the app's files folder, with only what the app and its generated
// AudioHideDataRealmProxy call.
package io.realm;

import io.realm.internal.Row;

public abstract class RealmObject {
    // Set by Realm on managed objects (the proxies); null on an object made with new.
    protected Row row;
    protected Realm realm;

    public final boolean isValid() {
        return row != null && row.isAttached();
    }
}
