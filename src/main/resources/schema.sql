CREATE TABLE IF NOT EXISTS tenant (
    id               UUID PRIMARY KEY,
    name             VARCHAR(255) NOT NULL,
    subdomain        VARCHAR(255),
    ms_teams_enabled BOOLEAN      NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS client_registration (
    registration_id          VARCHAR(255) PRIMARY KEY,
    tenant_id                UUID,
    client_id                VARCHAR(255)  NOT NULL,
    client_secret            VARCHAR(1024),
    client_name              VARCHAR(255)  NOT NULL,
    username_attribute       VARCHAR(255)  NOT NULL,
    jwk_set_uri              VARCHAR(1024),
    issuer_uri               VARCHAR(1024),
    token_uri                VARCHAR(1024) NOT NULL,
    authorization_uri        VARCHAR(1024) NOT NULL,
    authorization_grant_type VARCHAR(255)  NOT NULL,
    targets                  VARCHAR(255),
    default_provider         BOOLEAN       NOT NULL DEFAULT FALSE,
    user_info_uri            VARCHAR(1024),
    scope                    VARCHAR(1024) NOT NULL,
    redirect_uri             VARCHAR(1024) NOT NULL,
    end_session_endpoint     VARCHAR(1024),
    version                  BIGINT        NOT NULL
);

CREATE TABLE IF NOT EXISTS user_login (
    id              UUID PRIMARY KEY,
    profile_id      BIGINT                   NOT NULL,
    tenant_id       UUID,
    registration_id VARCHAR(255)             NOT NULL,
    id_token        TEXT,
    expires_at      TIMESTAMP WITH TIME ZONE NOT NULL,
    version         BIGINT                   NOT NULL
);

CREATE TABLE IF NOT EXISTS tracking_settings (
    tenant_id         UUID PRIMARY KEY,
    matomo_url        VARCHAR(1024),
    matomo_site_id    VARCHAR(255),
    matomo_auth_token VARCHAR(1024),
    version           BIGINT NOT NULL
);
