/**
 * Types in this package are treated as non-null unless marked nullable.
 */
@NullMarked
package de.braretix.gateway;

import org.jspecify.annotations.NullMarked;
