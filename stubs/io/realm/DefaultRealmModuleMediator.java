// Stand-in for Realm (io.realm): Realm's native core does not load on the JVM, so this is a small
// store kept in a file under the app's files folder, with only what the app and its generated
// AudioHideDataRealmProxy call.
// This class stands in for the one Realm's annotation processor generates from the model classes.
package io.realm;

import com.selnetro.android.model.AudioEntry;

import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.util.Collections;
import java.util.List;

final class DefaultRealmModuleMediator {
    static final List<Class<? extends RealmObject>> MODEL_CLASSES =
            Collections.<Class<? extends RealmObject>>singletonList(AudioEntry.class);

    static Table createTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        checkClass(clazz);
        return AudioHideDataRealmProxy.initTable(transaction);
    }

    static ColumnInfo validateTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        checkClass(clazz);
        return AudioHideDataRealmProxy.validateTable(transaction);
    }

    static String getTableName(Class<? extends RealmObject> clazz) {
        checkClass(clazz);
        return AudioHideDataRealmProxy.getTableName();
    }

    static <E extends RealmObject> E newInstance(Class<E> clazz, ColumnInfo columnInfo) {
        checkClass(clazz);
        return clazz.cast(new AudioHideDataRealmProxy(columnInfo));
    }

    private static void checkClass(Class<? extends RealmObject> clazz) {
        if (!MODEL_CLASSES.contains(clazz)) {
            throw new IllegalArgumentException(clazz + " is not part of the schema for this Realm");
        }
    }
}
