/*
 * Stand-in for SQLCipher's cursor type (net.sqlcipher.Cursor). SQLCipher's native libraries are
 * Android builds that can't load on this JVM, so its database stand-in hands everything on to
 * android.database.sqlite, and its cursors are Android's own, seen through this type.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
