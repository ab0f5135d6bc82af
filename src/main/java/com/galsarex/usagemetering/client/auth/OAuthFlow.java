package com.galsarex.usagemetering.client.auth;

/**
 * OAuth flows that are supported by this client
 */
public enum OAuthFlow {
    /**
     * The names are the OAuth grant types; renaming them changes the constant names.
     */
    accessCode, implicit, password, application
}
