package com.galsarex.usagemetering.client.auth;

/**
 * OAuth flows that are supported by this client
 */
public enum OAuthFlow {
    accessCode, implicit, password, application
}
