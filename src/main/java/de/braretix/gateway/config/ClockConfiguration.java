package de.braretix.gateway.config;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ClockConfiguration {

    /**
     * Provides a UTC-based system clock, independent of the system timezone.
     */
    @Bean
    public Clock utcClock() {
        // The instant is the same as the system clock. Only the zone used for date-time conversion
        // is fixed to UTC.
        return Clock.systemUTC();
    }
}
