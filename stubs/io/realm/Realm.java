// Stand-in for Realm (io.realm): Realm's native core does not load on the JVM, so this is a small
// store kept in a file under the app's files folder, with only what the app and its generated
// AudioHideDataRealmProxy call.
package io.realm;

import android.content.Context;

import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The Realm file "default.realm" in the app's files folder. Every instance of one file shares its
 * tables in memory; each getInstance reads the file again (so rows committed by an earlier run of
 * the app are there), and each commit writes it.
 */
public final class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<String, ImplicitTransaction> OPEN_FILES = new HashMap<>();

    private final ImplicitTransaction transaction;
    private final Map<Class<? extends RealmObject>, ColumnInfo> columnIndices = new HashMap<>();
    private final Thread thread = Thread.currentThread();
    private boolean closed;

    private Realm(ImplicitTransaction transaction) {
        this.transaction = transaction;
    }

    public static synchronized Realm getInstance(Context context) {
        String path = new File(context.getFilesDir(), "default.realm").getAbsolutePath();
        ImplicitTransaction transaction = OPEN_FILES.get(path);
        if (transaction == null) {
            transaction = new ImplicitTransaction(path);
            OPEN_FILES.put(path, transaction);
        }
        transaction.advanceRead();
        Realm realm = new Realm(transaction);
        for (Class<? extends RealmObject> clazz : DefaultRealmModuleMediator.MODEL_CLASSES) {
            DefaultRealmModuleMediator.createTable(clazz, transaction);
            realm.columnIndices.put(clazz, DefaultRealmModuleMediator.validateTable(clazz, transaction));
        }
        transaction.commitAndContinueAsRead();
        return realm;
    }

    public String getPath() {
        return transaction.getPath();
    }

    public void checkIfValid() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.");
        }
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    /** Closes this instance: it can't be used afterwards. Other instances of the file stay open. */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public void beginTransaction() {
        checkIfValid();
    }

    public void commitTransaction() {
        checkIfValid();
        transaction.commitAndContinueAsRead();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        Table table = getTable(clazz);
        return get(clazz, table.getRow(table.addEmptyRow()));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    Table getTable(Class<? extends RealmObject> clazz) {
        return transaction.getTable(DefaultRealmModuleMediator.getTableName(clazz));
    }

    ColumnInfo getColumnInfo(Class<? extends RealmObject> clazz) {
        return columnIndices.get(clazz);
    }

    /** The proxy of that class on the row. */
    <E extends RealmObject> E get(Class<E> clazz, Row row) {
        E object = DefaultRealmModuleMediator.newInstance(clazz, columnIndices.get(clazz));
        object.row = row;
        object.realm = this;
        return object;
    }
}
