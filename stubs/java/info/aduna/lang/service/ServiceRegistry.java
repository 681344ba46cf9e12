/*
 * Fills a map at construction with every provider found for the service class, keyed by the
 * subclass's getKey. Later lookups, removals and additions all go through that key, and a provider
 * with an equal key replaces the earlier one.
 */
package info.aduna.lang.service;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Sesame 2.6 library's class of this name, which finds its services through
 * javax.imageio's lookup: from Java 9 on that lookup refuses every class that is not an ImageIO
 * service, so no Sesame registry (parsers, writers, query languages) could start. This one keeps
 * the same members and finds the services of META-INF/services through java.util.ServiceLoader.
 * It is compiled into the application, ahead of the library's jar.
 */
public abstract class ServiceRegistry<K, S> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected Map<K, S> services = new HashMap<K, S>();

    protected ServiceRegistry(Class<S> serviceClass) {
        Iterator<S> found = ServiceLoader.load(serviceClass, serviceClass.getClassLoader()).iterator();
        while (true) {
            try {
                if (!found.hasNext()) {
                    break;
                }
                add(found.next());
            } catch (ServiceConfigurationError e) {
                logger.error("Failed to instantiate service", e);
            }
        }
    }

    public S add(S service) {
        return services.put(getKey(service), service);
    }

    public void remove(S service) {
        services.remove(getKey(service));
    }

    public S get(K key) {
        return services.get(key);
    }

    public boolean has(K key) {
        return services.containsKey(key);
    }

    public Collection<S> getAll() {
        return Collections.unmodifiableCollection(services.values());
    }

    public Set<K> getKeys() {
        return Collections.unmodifiableSet(services.keySet());
    }

    protected abstract K getKey(S service);
}
