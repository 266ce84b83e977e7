// Stand-in for Realm (io.realm): Realm's native core does not load on the JVM, so this is a small
// store kept in a file under the app's files folder, with only what the app and its generated
// AudioHideDataRealmProxy call.
package io.realm.internal;

import io.realm.RealmFieldType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tables of one Realm file. The file holds, written with DataOutputStream: the table count,
 * then per table its name, its column count, per column name, type and nullable flag, its row
 * count, and per row and column a "present" flag followed by the string when present.
 */
public class ImplicitTransaction {
    private final String path;
    private final Map<String, Table> tables = new LinkedHashMap<>();

    public ImplicitTransaction(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    /** The table of that name, added empty if there is none. */
    public Table getTable(String name) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table(name);
            tables.put(name, table);
        }
        return table;
    }

    /** Reads the file again: the tables as last committed (none when there is no file yet). */
    public void advanceRead() {
        for (Table table : tables.values()) {
            for (Row row : table.rows) {
                row.attached = false;
            }
        }
        tables.clear();
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            int tableCount = in.readInt();
            for (int t = 0; t < tableCount; t++) {
                Table table = getTable(in.readUTF());
                int columnCount = in.readInt();
                for (int c = 0; c < columnCount; c++) {
                    String name = in.readUTF();
                    RealmFieldType type = RealmFieldType.valueOf(in.readUTF());
                    table.addColumn(type, name, in.readBoolean());
                }
                int rowCount = in.readInt();
                for (int r = 0; r < rowCount; r++) {
                    Row row = table.getRow(table.addEmptyRow());
                    for (int c = 0; c < columnCount; c++) {
                        row.cells[c] = in.readBoolean() ? in.readUTF() : null;
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read " + path, e);
        }
    }

    /** Writes the tables to the file (through a temporary file, renamed over it). */
    public void commitAndContinueAsRead() {
        File file = new File(path);
        File temp = new File(path + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(tables.size());
            for (Table table : tables.values()) {
                out.writeUTF(table.getName());
                out.writeInt(table.columnNames.size());
                for (int c = 0; c < table.columnNames.size(); c++) {
                    out.writeUTF(table.columnNames.get(c));
                    out.writeUTF(table.columnTypes.get(c).name());
                    out.writeBoolean(table.columnNullable.get(c));
                }
                out.writeInt(table.rows.size());
                for (Row row : table.rows) {
                    for (String cell : row.cells) {
                        out.writeBoolean(cell != null);
                        if (cell != null) {
                            out.writeUTF(cell);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not write " + path, e);
        }
        if (!temp.renameTo(file)) {
            throw new RuntimeException("Could not write " + path);
        }
    }
}
