// Stand-in for Realm (io.realm): Realm's native core does not load on the JVM, so this is a small
// store kept in a file under the app's files folder, with only what the app and its generated
// AudioHideDataRealmProxy call.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    // Each condition: the column index and the text that the column must contain.
    private final List<Object[]> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** Rows whose field contains value (case-sensitive, anywhere in the text). */
    public RealmQuery<E> contains(String fieldName, String value) {
        long columnIndex = realm.getColumnInfo(clazz).getIndicesMap().get(fieldName);
        conditions.add(new Object[]{columnIndex, value});
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, new ArrayList<>(conditions));
    }
}
