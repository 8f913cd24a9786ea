// Stands in for the maker's de.braretix.jwtfilter library (not served anywhere).
// Checked exception for a missing or unreadable JWT key.
package de.braretix.jwtfilter.keys;

public class JwtKeyLoadingException extends Exception {

    private static final long serialVersionUID = 1L;

    public JwtKeyLoadingException(final String message) {
        super(message);
    }

    public JwtKeyLoadingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
