package de.braretix.gateway.domain;

/**
 * Marker type for the R2DBC repositories of package {@link de.braretix.gateway.domain}.
 */
public final class R2dbcRepositoryMarker {

}
