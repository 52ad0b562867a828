/*
 * Pairs an SQL string with its positional arguments and binds them onto an SQLiteProgram, turning
 * integer lists into byte arrays along the way. bindTo walks the list in order, maps element i to
 * placeholder i+1 and picks the bind call from the runtime type. getBindArray applies the same
 * conversion to produce a plain array. Equality compares the SQL text and each argument, with byte
 * arrays compared by content, while the hash uses only the SQL.
 */
package db.bind;

import android.database.sqlite.SQLiteProgram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Holds an SQL statement in String form with bind arguments.
 */
public class SqlStatement {

    public final String sql;

    public final List<Object> bindArgs;

    public SqlStatement(String sql, List<Object> bindArgs) {
        this.sql = sql;
        // A null list becomes an empty mutable list, so bindArgs is never null after construction
        // and equals can read its size without a guard.
        this.bindArgs = bindArgs != null ? bindArgs : new ArrayList<>();
    }

    /** Converts a {@code List<Integer>} into a byte[] blob; other values pass through unchanged. */
    public static Object toBindable(Object object) {
        if (object == null) {
            return null;
        } else if (object instanceof List) {
            @SuppressWarnings("unchecked")
            List<Integer> list = (List<Integer>) object;
            byte[] blobData = new byte[list.size()];
            for (int i = 0; i < list.size(); i++) {
                blobData[i] = (byte) list.get(i).intValue();
            }
            return blobData;
        } else {
            return object;
        }
    }

    public void bindTo(SQLiteProgram program) {
        if (bindArgs != null) {
            for (int i = 0, limit = bindArgs.size(); i < limit; i++) {
                Object arg = toBindable(bindArgs.get(i));
                // SQLite placeholders count from 1, so the argument at list index 0 binds to ?1.
                int bindIndex = i + 1;
                if (arg == null) {
                    program.bindNull(bindIndex);
                } else if (arg instanceof byte[]) {
                    program.bindBlob(bindIndex, (byte[]) arg);
                } else if (arg instanceof Double) {
                    program.bindDouble(bindIndex, (Double) arg);
                } else if (arg instanceof Integer) {
                    // Integer is widened because SQLiteProgram only has bindLong for whole
                    // numbers; Float, Short and other types fall through to the exception.
                    program.bindLong(bindIndex, (Integer) arg);
                } else if (arg instanceof Long) {
                    program.bindLong(bindIndex, (Long) arg);
                } else if (arg instanceof String) {
                    program.bindString(bindIndex, (String) arg);
                } else if (arg instanceof Boolean) {
                    // SQLiteProgram has no bindBoolean; true binds as 1, false as 0
                    boolean value = (Boolean) arg;
                    program.bindLong(bindIndex, value ? 1L : 0L);
                } else {
                    throw new IllegalArgumentException("Could not bind " + arg + " from index " + i
                            + ": Supported types are null, byte[], double, long, boolean and String");
                }
            }
        }
    }

    public List<Object> getBindArgs() { return bindArgs; }

    public String getSql() { return sql; }

    public Object[] getBindArray() { return toBindableArray(bindArgs); }

    public final Object[] toBindableArray(List<Object> args) {
        List<Object> bindables = new ArrayList<>();
        if (args != null) {
            for (Object o : args) {
                bindables.add(toBindable(o));
            }
        }
        return bindables.toArray(new Object[0]);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SqlStatement) {
            SqlStatement other = (SqlStatement) obj;
            if (sql != null) {
                if (!sql.equals(other.sql)) return false;
            } else if (other.sql != null) {
                return false;
            }
            if (bindArgs.size() != other.bindArgs.size()) return false;
            for (int i = 0; i < bindArgs.size(); i++) {
                // Arrays are compared by content because Objects.equals would compare array
                // identity; a List<Integer> argument is compared as a list, so it never equals the
                // byte array it would bind as.
                if (bindArgs.get(i) instanceof byte[] && other.bindArgs.get(i) instanceof byte[]) {
                    if (!Arrays.equals((byte[]) bindArgs.get(i), (byte[]) other.bindArgs.get(i))) return false;
                } else if (!Objects.equals(bindArgs.get(i), other.bindArgs.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Equal statements always share their SQL, so this stays consistent with equals; statements
     * that differ only in their arguments collide.
     */
    @Override
    public int hashCode() { return sql != null ? sql.hashCode() : 0; }

    @Override
    public String toString() {
        // A null sql renders as "null"; arguments are appended only when there are any.
        String str = String.valueOf(sql);
        if (bindArgs != null && !bindArgs.isEmpty()) {
            str += " " + bindArgs;
        }
        return str;
    }
}
