// Stand-in for the Cosmic platform's kd.bos.db.DBRoute (written from this project's callers).
package kd.bos.db;

import java.io.Serializable;

// Names the database (route key such as "cal") that raw SQL runs on.
public class DBRoute implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
