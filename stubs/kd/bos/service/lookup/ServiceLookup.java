// Stand-in for the platform's service lookup: gives the service that the host (or a caller standing
// in for it) registered for an app.
package kd.bos.service.lookup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceLookup {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String appId, Object service) {
        SERVICES.put(appId, service);
    }

    public static <T> T lookup(Class<T> serviceType, String appId) {
        Object service = SERVICES.get(appId);
        if (service == null) {
            throw new IllegalStateException("No service registered for app " + appId);
        }
        return serviceType.cast(service);
    }
}
