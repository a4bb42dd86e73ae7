/*
 * Obtains and caches a Supabase anonymous-auth session for the community client. ensureSignedIn is
 * the synchronized entry point: it returns the cached session until that session asks to be
 * refreshed, then tries a refresh-token grant, and falls back to a new anonymous sign-up if the
 * refresh fails. Both requests go through sendAuthRequest, which maps non-2xx status codes to
 * AuthError and transport failures to NetworkError. parseAuthResponse then builds the session with
 * an expiry pulled one minute early.
 */
package com.zentelor.client.community.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentelor.client.community.CommunityConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public final class SupabaseAnonymousAuthService implements CommunityAuthService {

    /**
     * Subtracted from the server's lifetime. With expires_in 3600, expiresAt = now + 3,600,000 -
     * 60,000 = now + 3,540,000 ms.
     */
    private static final long REFRESH_MARGIN_MS = 60_000L;

    private final CommunityConfig config;
    private final HttpClient httpClient;
    /**
     * Read and written only inside the synchronized ensureSignedIn, so concurrent callers share
     * one session.
     */
    private CommunityAuthSession cachedSession;

    public SupabaseAnonymousAuthService(CommunityConfig config) {
        this.config = config;
        // The configured timeout serves both as the connect timeout here and as each request's
        // overall timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(config.getRequestTimeoutMs()))
                .build();
    }

    @Override
    public synchronized CommunityAuthSession ensureSignedIn() throws AuthError, NetworkError {
        // Without a configured URL and anon key no request can be built, so this fails before
        // touching the cache.
        if (!config.isConfigured()) {
            throw new AuthError("Community config missing Supabase URL and anon key.");
        }

        long now = System.currentTimeMillis();
        if (cachedSession != null && !cachedSession.shouldRefresh(now)) {
            return cachedSession;
        }

        // A session without a refresh token skips the refresh attempt and goes straight to
        // sign-up.
        if (cachedSession != null && cachedSession.getRefreshToken() != null
                && !cachedSession.getRefreshToken().isBlank()) {
            try {
                cachedSession = refreshSession(cachedSession.getRefreshToken());
                return cachedSession;
            } catch (AuthError | NetworkError ex) {
                // Fall through to sign-up when refresh fails.
                cachedSession = null;
            }
        }

        cachedSession = signUpAnonymous();
        return cachedSession;
    }

    /**
     * Posts an empty JSON object to the signup endpoint, with the anon key sent as both the apikey
     * header and the bearer token.
     */
    private CommunityAuthSession signUpAnonymous() throws AuthError, NetworkError {
        String base = config.getSupabaseUrl();
        String anon = config.getSupabaseAnonKey();
        String url = base + "/auth/v1/signup";

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofMillis(config.getRequestTimeoutMs()))
                .header("apikey", anon)
                .header("Authorization", "Bearer " + anon)
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString("{}", StandardCharsets.UTF_8))
                .build();

        return parseAuthResponse(sendAuthRequest(request));
    }

    private CommunityAuthSession refreshSession(String refreshToken) throws AuthError, NetworkError {
        String base = config.getSupabaseUrl();
        String anon = config.getSupabaseAnonKey();
        String url = base + "/auth/v1/token?grant_type=refresh_token";

        // The body is built by concatenation, so the token has its backslashes and quotes escaped
        // to keep the JSON valid.
        String body = "{\"refresh_token\":\"" + escapeJson(refreshToken) + "\"}";

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofMillis(config.getRequestTimeoutMs()))
                .header("apikey", anon)
                .header("Authorization", "Bearer " + anon)
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();

        return parseAuthResponse(sendAuthRequest(request));
    }

    private String sendAuthRequest(HttpRequest request) throws AuthError, NetworkError {
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any non-2xx status is an auth failure. ensureSignedIn then discards the cached
            // session and signs up again.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new AuthError("Supabase auth failed with status " + response.statusCode());
            }
            return response.body();
        } catch (IOException e) {
            throw new NetworkError("Unable to reach Supabase auth.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NetworkError("Supabase auth interrupted.", e);
        }
    }

    private CommunityAuthSession parseAuthResponse(String body) throws AuthError {
        JsonObject json;
        try {
            json = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new AuthError("Invalid Supabase auth JSON.", e);
        }

        String access = getString(json, "access_token");
        String refresh = getString(json, "refresh_token");
        // An access token is mandatory. A missing refresh token is accepted, but it means the next
        // refresh will be skipped in favour of sign-up.
        if (access.isBlank()) {
            throw new AuthError("Supabase auth response missing access_token.");
        }

        String userId = "";
        if (json.has("user") && json.get("user").isJsonObject()) {
            userId = getString(json.getAsJsonObject("user"), "id");
        }

        // The lifetime falls back to 3600 seconds when expires_in is absent, null or not a number.
        long expiresInSec = 3600L;
        if (json.has("expires_in") && !json.get("expires_in").isJsonNull()) {
            try {
                expiresInSec = json.get("expires_in").getAsLong();
            } catch (RuntimeException ignored) {
                // Keep default.
            }
        }

        long now = System.currentTimeMillis();
        long expiresAt = now + expiresInSec * 1000L - REFRESH_MARGIN_MS;
        return new CommunityAuthSession(userId, access, refresh, expiresAt);
    }

    private static String getString(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) {
            return "";
        }
        return json.get(key).getAsString();
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
     * A null input becomes an empty string.
     */
    private static String escapeJson(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
