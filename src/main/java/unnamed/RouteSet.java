package unnamed;

import java.util.List;

/** The routes to add and the ones to exclude. */
public final class RouteSet {
    public final List<AddressPrefix> routes;
    public final List excludedRoutes;

    public RouteSet(List<AddressPrefix> routes, List excludedRoutes) {
        this.routes = routes;
        this.excludedRoutes = excludedRoutes;
    }
}
