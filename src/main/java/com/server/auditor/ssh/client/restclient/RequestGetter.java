/*
 * Builds Apache HttpClient request objects for the sync service, resolving each relative path
 * against one base URI. That base comes from the "sa.sync.host" system property or a built-in
 * default. Registration sends JSON without credentials, and authentication uses HTTP Basic with a
 * username and password. The other calls add JSON Accept and Content-Type headers, plus an ApiKey
 * Authorization header built from the key RequestBuilder passes in.
 */
package com.server.auditor.ssh.client.restclient;

import android.util.Base64;

import com.server.auditor.ssh.client.api.models.ApiKey;

import java.net.URI;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class RequestGetter {

    public static final String HOST = System.getProperty("sa.sync.host", "https://sync-service.example/");
    /**
     * Parsed once when the class loads. URI.resolve replaces everything after the base path's last
     * slash with uriInPart, so only a base ending in a slash keeps its whole path.
     */
    private static final URI HOST_URI = URI.create(HOST);


    public static  HttpUriRequest getRegistrationRequest(String uriInPart, String json){
        HttpPost post = new HttpPost(HOST_URI.resolve(uriInPart).toString());
        // The Host header is set explicitly to the base URI's host name, which getHost returns
        // without any port.
        post.addHeader("Host", HOST_URI.getHost());
        post.addHeader("Content-type", "application/json");
        post.setEntity(new StringEntity(json, "UTF-8"));
        return post;
    }

    public static HttpUriRequest getAuthenticationRequest(String uriInPart, String username, String password){
        HttpGet get = new HttpGet(HOST_URI.resolve(uriInPart));
        // NO_WRAP keeps the Base64 text on one line, so the header value carries no line break.
        get.addHeader("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
        return get;
    }

    public static HttpUriRequest getGETRequest(String uriInPart, ApiKey apiKey) {
        HttpGet get = new HttpGet(HOST_URI.resolve(uriInPart));
        addRequiredHeadersAndApiKey(get, apiKey);
        return get;
    }

    public static HttpUriRequest getGETRequest(String uriInPart) {
        HttpGet get = new HttpGet(HOST_URI.resolve(uriInPart));
        addRequiredHeaders(get);
        return get;
    }

    public static HttpUriRequest getPUTRequest(String uriInPart, ApiKey apiKey, String jsonString) {
        HttpPut put = new HttpPut(HOST_URI.resolve(uriInPart));
        addRequiredHeadersAndApiKey(put, apiKey);
        put.setEntity(new StringEntity(jsonString, "UTF-8"));
        return put;
    }

    public static HttpUriRequest getDELETERequest(String uriInPart, ApiKey apiKey) {
        HttpDelete delete = new HttpDelete(HOST_URI.resolve(uriInPart));
        addRequiredHeadersAndApiKey(delete, apiKey);
        return delete;
    }

    public static HttpUriRequest getPOSTRequest(String uriInPart , ApiKey apiKey, String jsonString) {
        HttpPost post = new HttpPost(HOST_URI.resolve(uriInPart));
        addRequiredHeadersAndApiKey(post, apiKey);
        post.setEntity(new StringEntity(jsonString, "UTF-8"));
        return post;
    }

    private static void addRequiredHeaders(HttpUriRequest request){
        request.addHeader("Accept", "application/json, text/javascript");
        request.addHeader("Content-Type", "application/json");
    }

    private static void addRequiredHeadersAndApiKey(HttpUriRequest request, ApiKey apiKey){
        addRequiredHeaders(request);
        // apiKey must not be null here, since calling toString() on it would throw
        // NullPointerException. The header value is "ApiKey " followed by the key's string form.
        request.addHeader("Authorization", String.format("ApiKey %s", apiKey.toString()));
    }
}
