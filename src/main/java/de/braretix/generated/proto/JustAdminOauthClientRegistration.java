/*
 * Holds the protobuf file descriptor for one message type, ClientRegistration, and exposes it
 * through getDescriptor. Static initialization first checks the protobuf runtime version, then
 * parses the embedded serialized descriptor, looks up the message type and builds a reflection
 * accessor table from it. The message class reads these package-private fields. Extension
 * registration does nothing, since no extensions are registered here.
 */
package de.braretix.generated.proto;

public final class JustAdminOauthClientRegistration extends com.google.protobuf.GeneratedFile {
  private JustAdminOauthClientRegistration() {}
  static {
    // Static initializers run in textual order, so an incompatible protobuf runtime stops class
    // initialization here, before any descriptor is parsed.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 5,
      /* suffix= */ "",
      "JustAdminOauthClientRegistration");
  }
  /**
   * Empty, so any registry passed in is left unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast to the lite type makes both overloads behave the same.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }

  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_ClientRegistration_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_ClientRegistration_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    java.lang.String[] descriptorData = {
      "\n*just.admin.oauth_client_registration.p" +
      "roto\"\322\003\n\022ClientRegistration\022\027\n\017registra" +
      "tion_id\030\001 \001(\t\022\023\n\013client_name\030\002 \001(\t\022\021\n\tcl" +
      "ient_id\030\003 \001(\t\022\025\n\rclient_secret\030\004 \001(\t\022\021\n" +
      "\ttenant_id\030\005 \001(\t\022 \n\030authorization_grant_" +
      "type\030\007 \001(\t\022\r\n\005scope\030\010 \001(\t\022\022\n\nissuer_uri" +
      "\030\006 \001(\t\022\031\n\021authorization_uri\030\t \001(\t\022\020\n\btok" +
      "enUri\030\n \001(\t\022\023\n\013userInfoUri\030\013 \001(\t\022\031\n\021user" +
      "NameAttribute\030\014 \001(\t\022\021\n\tjwkSetUri\030\r \001(\t\022+" +
      "\n\007targets\030\016 \003(\0162\032.ClientRegistration.Tar" +
      "get\022\025\n\rautomaticMode\030\017 \001(\010\022\027\n\017defaultPro" +
      "vider\030\020 \001(\010\022\017\n\007enabled\030\021 \001(\010\".\n\006Target\022\013" +
      "\n\007DESKTOP\020\000\022\021\n\rMOBILE_SOCIAL\020\002\"\004\010\001\020\001B\037\n\033d" +
      "e.braretix.generated.protoP\001b\006proto3"
    };
    // The empty array means this descriptor is built without depending on any other proto file
    // descriptors.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Index 0 is the only message type in the parsed file.
    internal_static_ClientRegistration_descriptor =
      getDescriptor().getMessageType(0);
    // These names are matched to the message's accessor methods by reflection, and their order
    // must follow the descriptor's field order.
    internal_static_ClientRegistration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_ClientRegistration_descriptor,
        new java.lang.String[] { "RegistrationId", "ClientName", "ClientId", "ClientSecret", "TenantId", "AuthorizationGrantType", "Scope", "IssuerUri", "AuthorizationUri", "TokenUri", "UserInfoUri", "UserNameAttribute", "JwkSetUri", "Targets", "AutomaticMode", "DefaultProvider", "Enabled", });
    // Feature resolution runs only after the file is built.
    descriptor.resolveAllFeaturesImmutable();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
