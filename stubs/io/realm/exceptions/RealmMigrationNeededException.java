// Stand-in for Realm (io.realm): Realm's native core does not load on the JVM, so this is a small
// store kept in a file under the app's files folder, with only what the app and its generated
// AudioHideDataRealmProxy call.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage);
    }
}
