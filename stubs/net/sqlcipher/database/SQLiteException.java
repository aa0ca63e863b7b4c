/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (stubs/, see README).
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {

    public SQLiteException(String message) {
        super(message);
    }
}
