// Stand-in for the platform's database route: every route leads to the one store.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("sys");

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
