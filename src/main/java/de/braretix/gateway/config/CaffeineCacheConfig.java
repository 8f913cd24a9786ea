/*
 * Sets up Spring's cache abstraction on Caffeine and registers one asynchronous cache,
 * sessionCheck, whose entries expire a fixed time after being written. That time comes from the
 * common properties and is 60 minutes unless configured.
 */
package de.braretix.gateway.config;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Scheduler;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CaffeineCacheConfig {

    @Bean
    public CacheManager cacheManager(final JustCommonConfigurationProperties commonConfigurationProperties) {
        CaffeineCacheManager cacheManager = new CaffeineCacheManager();
        // Async mode lets cached methods that return Mono, Flux or CompletableFuture be stored,
        // and it matches the buildAsync cache registered below.
        cacheManager.setAsyncCacheMode(true);
        cacheManager.registerCustomCache(
                "sessionCheck",
                Caffeine.newBuilder()
                        .scheduler(Scheduler.systemScheduler())
                        .expireAfterWrite(commonConfigurationProperties.getSessionCheckCacheTtl())
                        .buildAsync());
        return cacheManager;
    }
}
