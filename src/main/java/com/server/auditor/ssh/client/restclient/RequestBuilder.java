/*
 * Collects the pieces of a sync-service request through chained setters, and build() turns them
 * into an HttpUriRequest by passing the relative path to RequestGetter for the chosen method. A
 * RequestSpecContainer can supply the list path and method together, and setDetailId narrows the
 * request to a single item.
 */
package com.server.auditor.ssh.client.restclient;

import com.server.auditor.ssh.client.api.models.ApiKey;

import org.apache.http.client.methods.HttpUriRequest;

public class RequestBuilder {

    public enum RequestType{POST, GET, PUT, DELETE}

    public String mJson;
    public RequestType mType;
    public ApiKey mApiKey;
    public String mListUri;
    public Integer mId;

    public RequestBuilder setListUri(String stringUri) {
        mListUri = stringUri;
        return this;
    }

    /**
     * A null container is ignored, so any earlier path and type stay in place. Later calls to
     * setListUri or setType override the container's values.
     */
    public RequestBuilder setRequestSpec(RequestSpecContainer requestSpecContainer) {
        if (requestSpecContainer != null) {
            mListUri = requestSpecContainer.getUri();
            mType = requestSpecContainer.getType();
        }
        return this;
    }

    public RequestBuilder setDetailId(Integer id) {
        mId = id;
        return this;
    }

    public RequestBuilder setJSON(String json) {
        mJson = json;
        return this;
    }

    public RequestBuilder setType(RequestType type) {
        mType = type;
        return this;
    }

    public RequestBuilder setApiKey(ApiKey apiKey) {
        mApiKey = apiKey;
        return this;
    }

    /**
     * mType must be set first, because switching on a null type throws NullPointerException. The
     * API key is optional only for GET.
     */
    public HttpUriRequest build(){
        HttpUriRequest result = null;

        switch (mType){
            case POST:
                result = RequestGetter.getPOSTRequest(generateRequestUri(), mApiKey, mJson);
                break;
            case GET:
                if (mApiKey == null) {
                    result = RequestGetter.getGETRequest(generateRequestUri());
                }
                else {
                    result = RequestGetter.getGETRequest(generateRequestUri(), mApiKey);
                }
                break;
            case PUT:
                result = RequestGetter.getPUTRequest(generateRequestUri(), mApiKey, mJson);
                break;
            case DELETE:
                result = RequestGetter.getDELETERequest(generateRequestUri(), mApiKey);
                break;
        }

        return result;
    }

    // Detail requests append the item id to the list uri
    private String generateRequestUri(){
        // For example, list uri "items/" with id 7 gives "items/7/". Without the trailing slash on
        // the list uri, the id is glued onto the last segment ("items7/").
        return mId!=null ? String.format("%s%s/", mListUri, mId) : mListUri;
    }
}
