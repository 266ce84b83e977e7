// Stand-in for Realm (io.realm): Realm's native core does not load on the JVM, so this is a small
// store kept in a file under the app's files folder, with only what the app and its generated
// AudioHideDataRealmProxy call.
package io.realm.internal;

import io.realm.RealmFieldType;

import java.util.ArrayList;
import java.util.List;

/** A named table of string columns and its rows, in the order they were added. */
public class Table {
    private final String name;
    final List<String> columnNames = new ArrayList<>();
    final List<RealmFieldType> columnTypes = new ArrayList<>();
    final List<Boolean> columnNullable = new ArrayList<>();
    final List<Row> rows = new ArrayList<>();

    Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long addColumn(RealmFieldType type, String name, boolean isNullable) {
        columnNames.add(name);
        columnTypes.add(type);
        columnNullable.add(isNullable);
        for (Row row : rows) {
            row.addColumn();
        }
        return columnNames.size() - 1;
    }

    public void setPrimaryKey(String columnName) {
        // The proxy passes "" (no primary key); this store keeps none.
    }

    public long getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(long columnIndex) {
        return columnNames.get((int) columnIndex);
    }

    public RealmFieldType getColumnType(long columnIndex) {
        return columnTypes.get((int) columnIndex);
    }

    public boolean isColumnNullable(long columnIndex) {
        return columnNullable.get((int) columnIndex);
    }

    public long getColumnIndex(String columnName) {
        return columnNames.indexOf(columnName);
    }

    public long size() {
        return rows.size();
    }

    public Row getRow(long rowIndex) {
        return rows.get((int) rowIndex);
    }

    public long addEmptyRow() {
        rows.add(new Row(this, columnNames.size()));
        return rows.size() - 1;
    }

    public void remove(long rowIndex) {
        rows.remove((int) rowIndex).attached = false;
    }
}
