// Stand-in for Realm (io.realm): Realm's native core does not load on the JVM, so this is a small
// store kept in a file under the app's files folder, with only what the app and its generated
// AudioHideDataRealmProxy call.
package io.realm.internal;

import java.util.Arrays;

/** One row of a Table: a string (or null) per column. Detached once it is removed. */
public class Row {
    private final Table table;
    String[] cells;
    boolean attached = true;

    Row(Table table, int columnCount) {
        this.table = table;
        this.cells = new String[columnCount];
    }

    void addColumn() {
        cells = Arrays.copyOf(cells, cells.length + 1);
    }

    public Table getTable() {
        return table;
    }

    public long getIndex() {
        return table.rows.indexOf(this);
    }

    public boolean isAttached() {
        return attached;
    }

    public String getString(long columnIndex) {
        checkAttached();
        return cells[(int) columnIndex];
    }

    public void setString(long columnIndex, String value) {
        checkAttached();
        cells[(int) columnIndex] = value;
    }

    public void setNull(long columnIndex) {
        checkAttached();
        cells[(int) columnIndex] = null;
    }

    private void checkAttached() {
        if (!attached) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted?");
        }
    }
}
