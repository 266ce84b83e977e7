// Stand-in for Realm (io.realm): Realm's native core does not load on the JVM, so this is a small
// store kept in a file under the app's files folder, with only what the app and its generated
// AudioHideDataRealmProxy call.
package io.realm;

import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows that a query matches, kept live: size and get look at the table as it is now, so rows
 * added or removed since findAll are counted.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Object[]> conditions;

    RealmResults(Realm realm, Class<E> clazz, List<Object[]> conditions) {
        this.realm = realm;
        this.clazz = clazz;
        this.conditions = conditions;
    }

    private List<Row> rows() {
        Table table = realm.getTable(clazz);
        List<Row> rows = new ArrayList<>();
        for (long r = 0; r < table.size(); r++) {
            Row row = table.getRow(r);
            boolean matches = true;
            for (Object[] condition : conditions) {
                String cell = row.getString((Long) condition[0]);
                if (cell == null || !cell.contains((String) condition[1])) {
                    matches = false;
                }
            }
            if (matches) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public E get(int location) {
        return realm.get(clazz, rows().get(location));
    }

    /** Deletes these rows from the Realm. */
    @Override
    public void clear() {
        Table table = realm.getTable(clazz);
        for (Row row : rows()) {
            table.remove(row.getIndex());
        }
    }
}
