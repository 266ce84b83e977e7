/*
 * Maps the AudioEntry model onto a Realm table named class_AudioHideData, which has two nullable
 * string columns, mAudioFileName and mAudioFilePath. Static methods create or check that table,
 * and validateTable builds the column-index holder that the proxy constructor receives. The
 * getters and setters then read and write the bound row through those indices. Further static
 * helpers fill new managed rows from a JSONObject, a streaming JsonReader or an unmanaged
 * AudioEntry, and createDetachedCopy turns a managed row back into a plain object.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.selnetro.android.model.AudioEntry;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class AudioHideDataRealmProxy extends AudioEntry
    implements RealmObjectProxy {

    /**
     * Holds the index of each field's column, looked up once by name so that accessors index the
     * row directly instead of searching by name on every call.
     */
    static final class AudioHideDataColumnInfo extends ColumnInfo {

        public final long mAudioFileNameIndex;
        public final long mAudioFilePathIndex;

        AudioHideDataColumnInfo(String path, Table table) {
            // The capacity of 2 matches the two fields. The map pairs each field name with its
            // index and is handed to the base class through setIndicesMap.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(2);
            this.mAudioFileNameIndex = getValidColumnIndex(path, table, "AudioHideData", "mAudioFileName");
            indicesMap.put("mAudioFileName", this.mAudioFileNameIndex);
            this.mAudioFilePathIndex = getValidColumnIndex(path, table, "AudioHideData", "mAudioFilePath");
            indicesMap.put("mAudioFilePath", this.mAudioFilePathIndex);

            setIndicesMap(indicesMap);
        }
    }

    private final AudioHideDataColumnInfo columnInfo;
    /**
     * Field names in declaration order, wrapped as unmodifiable so callers of getFieldNames cannot
     * change the shared list.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("mAudioFileName");
        fieldNames.add("mAudioFilePath");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Expects the AudioHideDataColumnInfo returned by validateTable; any other ColumnInfo subtype
     * fails this cast with ClassCastException.
     */
    AudioHideDataRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (AudioHideDataColumnInfo) columnInfo;
    }

    @Override
    @SuppressWarnings("cast")
    public String getmAudioFileName() {
        // The Realm is checked before every row access, and each getter and setter keeps this
        // order.
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.mAudioFileNameIndex);
    }

    @Override
    public void setmAudioFileName(String value) {
        realm.checkIfValid();
        // A null value is stored as a column null instead of being passed to setString. The column
        // is created nullable in initTable, and validateTable rejects a table where it is not.
        if (value == null) {
            row.setNull(columnInfo.mAudioFileNameIndex);
            return;
        }
        row.setString(columnInfo.mAudioFileNameIndex, (String) value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getmAudioFilePath() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.mAudioFilePathIndex);
    }

    @Override
    public void setmAudioFilePath(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.mAudioFilePathIndex);
            return;
        }
        row.setString(columnInfo.mAudioFilePathIndex, (String) value);
    }

    public static Table initTable(ImplicitTransaction transaction) {
        // Creates the table and columns only when the table is absent. An existing table is
        // returned unchanged whatever its columns, so schema checks are left to validateTable.
        if (!transaction.hasTable("class_AudioHideData")) {
            Table table = transaction.getTable("class_AudioHideData");
            // The third argument makes the column nullable, which the null branches of the setters
            // depend on.
            table.addColumn(RealmFieldType.STRING, "mAudioFileName", true);
            table.addColumn(RealmFieldType.STRING, "mAudioFilePath", true);
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_AudioHideData");
    }

    public static AudioHideDataColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_AudioHideData")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The AudioHideData class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_AudioHideData");
        // The column count is checked first, so extra or missing columns fail here, with the count
        // in the message, before any name is checked.
        if (table.getColumnCount() != 2) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 2 but was " + table.getColumnCount());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Builds a name-to-type map of the two columns, so each expected field is found by name
        // regardless of its position in the table.
        for (long i = 0; i < 2; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Column indices are resolved before the per-field checks because isColumnNullable below
        // needs them.
        final AudioHideDataColumnInfo columnInfo = new AudioHideDataColumnInfo(transaction.getPath(), table);

        // Each field is checked in order for presence, then type STRING, then nullability. The
        // first failure throws RealmMigrationNeededException carrying the Realm path.
        if (!columnTypes.containsKey("mAudioFileName")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'mAudioFileName' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("mAudioFileName") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'mAudioFileName' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.mAudioFileNameIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'mAudioFileName' is required. Either set @Required to field 'mAudioFileName' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("mAudioFilePath")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'mAudioFilePath' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("mAudioFilePath") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'mAudioFilePath' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.mAudioFilePathIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'mAudioFilePath' is required. Either set @Required to field 'mAudioFilePath' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        return columnInfo;
    }

    public static String getTableName() {
        return "class_AudioHideData";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    @Override
    @SuppressWarnings("cast")
    public String toString() {
        // A proxy whose row is no longer valid prints fixed text instead of reading columns.
        // Otherwise, with name a.mp3 and path null, the result is AudioHideData =
        // [{mAudioFileName:a.mp3},{mAudioFilePath:null}].
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("AudioHideData = [");
        stringBuilder.append("{mAudioFileName:");
        stringBuilder.append(getmAudioFileName() != null ? getmAudioFileName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{mAudioFilePath:");
        stringBuilder.append(getmAudioFilePath() != null ? getmAudioFilePath() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash combines Realm file path, table name and row index, as equals does, so two
        // proxies of the same row hash alike whatever their field values. The row index's high and
        // low 32 bits are folded together by XOR before the int cast.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, only another AudioHideDataRealmProxy can be equal; a plain
        // AudioEntry holding the same values is not.
        if (o == null || getClass() != o.getClass()) return false;

        AudioHideDataRealmProxy aAudioHideData = (AudioHideDataRealmProxy)o;

        String realmName = realm.getPath();
        String otherRealmName = aAudioHideData.realm.getPath();
        // These comparisons handle null: two null names count as equal, while one null and one
        // non-null count as different.
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aAudioHideData.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aAudioHideData.row.getIndex()) return false;

        return true;
    }

    public static AudioEntry createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // A new row is created on every call. Keys absent from the JSON leave that field unset,
        // while an explicit JSON null stores null.
        AudioEntry obj = realm.createObject(AudioEntry.class);
        if (json.has("mAudioFileName")) {
            if (json.isNull("mAudioFileName")) {
                obj.setmAudioFileName(null);
            } else {
                obj.setmAudioFileName((String) json.getString("mAudioFileName"));
            }
        }
        if (json.has("mAudioFilePath")) {
            if (json.isNull("mAudioFilePath")) {
                obj.setmAudioFilePath(null);
            } else {
                obj.setmAudioFilePath((String) json.getString("mAudioFilePath"));
            }
        }
        return obj;
    }

    public static AudioEntry createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        AudioEntry obj = realm.createObject(AudioEntry.class);
        // Reads one JSON object. A null token is still consumed with skipValue before the next
        // name, and unknown keys are skipped, so the reader stays aligned on name/value pairs.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("mAudioFileName")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setmAudioFileName(null);
                } else {
                    obj.setmAudioFileName((String) reader.nextString());
                }
            } else if (name.equals("mAudioFilePath")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setmAudioFilePath(null);
                } else {
                    obj.setmAudioFilePath((String) reader.nextString());
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    public static AudioEntry copyOrUpdate(Realm realm, AudioEntry object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // An object already managed by a Realm with the same file path is returned as it is.
        // Anything else, including an unmanaged object whose realm is null, is copied into a new
        // row.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    public static AudioEntry copy(Realm realm, AudioEntry newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        AudioEntry realmObject = realm.createObject(AudioEntry.class);
        // The source is cached against its new managed proxy before its fields are copied. The
        // cast relies on createObject returning a proxy.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setmAudioFileName(newObject.getmAudioFileName());
        realmObject.setmAudioFilePath(newObject.getmAudioFilePath());
        return realmObject;
    }

    public static AudioEntry createDetachedCopy(AudioEntry realmObject, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        // Returns null for null input or once past the depth limit. For example, with maxDepth 0
        // only the top-level object at depth 0 is copied.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmObject> cachedObject = cache.get(realmObject);
        AudioEntry unmanagedObject;
        if (cachedObject != null) {
            // If the cached object was reached at an equal or lower depth, return the object from cache.
            if (currentDepth >= cachedObject.minDepth) {
                // A cached copy reached again at the same or greater depth is returned as the same
                // instance, without copying its fields again.
                return (AudioEntry)cachedObject.object;
            }
            unmanagedObject = (AudioEntry)cachedObject.object; // Reuse the cached object, now reached at a lower depth.
            cachedObject.minDepth = currentDepth;
        } else {
            unmanagedObject = new AudioEntry();
            // A new copy is cached with the depth at which it was first reached, which the
            // minDepth check above compares against.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(currentDepth, unmanagedObject));
        }
        // Fields are copied both into a fresh object and into a cached one that has now been
        // reached at a smaller depth.
        unmanagedObject.setmAudioFileName(realmObject.getmAudioFileName());
        unmanagedObject.setmAudioFilePath(realmObject.getmAudioFilePath());
        return unmanagedObject;
    }

}
