// Stand-in for the Cosmic platform's kd.bos.db.SqlParameter (written from this project's callers).
package kd.bos.db;

import java.io.Serializable;

// One bound value of a SQL statement: name, java.sql.Types code, value; bound in order of the '?' marks.
public class SqlParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "(" + dbType + ")=" + value;
    }
}
