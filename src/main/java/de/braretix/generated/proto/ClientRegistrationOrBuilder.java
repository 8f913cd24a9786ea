/*
 * Declares read-only accessors for a client registration message, shared by the message and its
 * builder so callers can read fields from either. Each string field has a paired ByteString getter
 * for its raw UTF-8 bytes. The repeated targets field can be read both as Target enum constants
 * and as raw integers.
 */
package de.braretix.generated.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface ClientRegistrationOrBuilder extends MessageOrBuilder {

    String getRegistrationId();

    ByteString getRegistrationIdBytes();

    String getClientName();

    ByteString getClientNameBytes();

    String getClientId();

    ByteString getClientIdBytes();

    String getClientSecret();

    ByteString getClientSecretBytes();

    String getTenantId();

    ByteString getTenantIdBytes();

    String getAuthorizationGrantType();

    ByteString getAuthorizationGrantTypeBytes();

    String getScope();

    ByteString getScopeBytes();

    String getIssuerUri();

    ByteString getIssuerUriBytes();

    String getAuthorizationUri();

    ByteString getAuthorizationUriBytes();

    String getTokenUri();

    ByteString getTokenUriBytes();

    String getUserInfoUri();

    ByteString getUserInfoUriBytes();

    String getUserNameAttribute();

    ByteString getUserNameAttributeBytes();

    String getJwkSetUri();

    ByteString getJwkSetUriBytes();

    List<ClientRegistration.Target> getTargetsList();

    int getTargetsCount();

    /**
     * Valid indexes run from zero to getTargetsCount() minus one.
     */
    ClientRegistration.Target getTargets(int index);

    /**
     * The raw numbers keep values that have no matching Target constant.
     */
    List<Integer> getTargetsValueList();

    int getTargetsValue(int index);

    boolean getAutomaticMode();

    boolean getDefaultProvider();

    boolean getEnabled();
}
