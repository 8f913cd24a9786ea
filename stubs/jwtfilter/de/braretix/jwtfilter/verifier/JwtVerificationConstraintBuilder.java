// Stands in for the maker's de.braretix.jwtfilter library (not served anywhere).
// Extra requirements a JWT must meet on verification: a subject and/or named claims.
package de.braretix.jwtfilter.verifier;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.Validator;

public class JwtVerificationConstraintBuilder {

    private final Set<String> _requiredClaims = new LinkedHashSet<>();

    private boolean _requireSubject;

    public JwtVerificationConstraintBuilder() {
    }

    public JwtVerificationConstraintBuilder withRequireSubject() {
        _requireSubject = true;
        return this;
    }

    public JwtVerificationConstraintBuilder withRequiredClaim(final String name) {
        _requiredClaims.add(Objects.requireNonNull(name, "name"));
        return this;
    }

    /** Adds these constraints to a jose4j consumer builder. */
    void applyTo(final JwtConsumerBuilder builder) {
        if (_requireSubject) {
            builder.setRequireSubject();
        }
        for (final String name : _requiredClaims) {
            final Validator validator = context -> context.getJwtClaims().hasClaim(name)
                    ? null
                    : "Required claim '" + name + "' is missing";
            builder.registerValidator(validator);
        }
    }
}
