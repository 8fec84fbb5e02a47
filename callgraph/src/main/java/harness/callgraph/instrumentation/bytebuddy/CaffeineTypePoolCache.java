/*
 * Gives the agent's type pools one cache per class loader. The caches are held in a Caffeine cache
 * with weak keys, so a loader can still be collected, and soft values, so the JVM may drop a pool
 * cache when memory runs short.
 */
package harness.callgraph.instrumentation.bytebuddy;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.net.URL;
import java.net.URLClassLoader;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.pool.TypePool;

class CaffeineTypePoolCache extends AgentBuilder.PoolStrategy.WithTypePoolCache {

    // Stands in for the bootstrap loader, which is null and cannot be a cache key
    private final ClassLoader boot = new URLClassLoader(new URL[0], null);
    private final Cache<ClassLoader, TypePool.CacheProvider> cache = Caffeine.newBuilder()
            .weakKeys()
            .softValues()
            .build();

    CaffeineTypePoolCache() {
        super(TypePool.Default.ReaderMode.FAST);
    }

    @Override
    protected TypePool.CacheProvider locate(ClassLoader classLoader) {
        return cache.get(classLoader == null ? boot : classLoader, ignored -> new TypePool.CacheProvider.Simple());
    }
}
