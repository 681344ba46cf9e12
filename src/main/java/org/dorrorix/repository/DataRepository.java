/*
 * Holds one process-wide DataRepository and opens its RDF store lazily. The folder and namespace
 * are fixed from system properties when the instance is built. Both getInstance and getRepository
 * are synchronized, so concurrent first calls build one instance and one store, and every caller
 * shares the returned Repository.
 */
package org.dorrorix.repository;

import java.io.File;

import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.sail.memory.MemoryStore;

/**
 * The repository's RDF store and its settings, read from system properties:
 * repository.data, the data folder (default ./data), where the RDF store persists;
 * repository.namespace, the default namespace of the repository's own URIs.
 */
public class DataRepository {

    private static DataRepository instance = null;

    /**
     * Read once at construction, so changing the property later has no effect on this instance.
     */
    private final File dataFolder = new File(System.getProperty("repository.data", "./data"));
    private final String defaultNamespace =
        System.getProperty("repository.namespace", "http://localhost:8080/repository/i/");
    private Repository repository = null;

    public static synchronized DataRepository getInstance() {
        if (instance == null) {
            instance = new DataRepository();
        }
        return instance;
    }

    public String getDefaultNamespace() {
        return defaultNamespace;
    }

    /**
     * The RDF store, opened on first use in the data folder.
     */
    public synchronized Repository getRepository() throws RepositoryException {
        if (repository == null) {
            // The store lives in the rdf subfolder of the data folder. The field is set only after
            // initialize returns, so a failed initialize leaves it null and the next call tries
            // again.
            Repository r = new SailRepository(new MemoryStore(new File(dataFolder, "rdf")));
            r.initialize();
            repository = r;
        }
        return repository;
    }
}
