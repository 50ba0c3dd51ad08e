/*
 * Pairs a relative request path with an HTTP method and a Parcelable response class;
 * RequestBuilder.setRequestSpec copies the path and method from it.
 */
package com.server.auditor.ssh.client.restclient;

import android.os.Parcelable;

import com.server.auditor.ssh.client.annotations.RestClientUri;

public class RequestSpecContainer {

    private String mUri;
    private RequestBuilder.RequestType mType;
    private Class<? extends Parcelable> mClass;
    public RequestSpecContainer(Class<? extends Parcelable> tClass, RequestBuilder.RequestType type){
        mClass = tClass;
        // The path comes from the class's RestClientUri annotation, and a class without it is
        // rejected with IllegalArgumentException.
        if (!tClass.isAnnotationPresent(RestClientUri.class)){
            throw new IllegalArgumentException(String.format("%s does not annotated by %s", tClass.getName(), RestClientUri.class.getName()));
        }
        mUri = tClass.getAnnotation(RestClientUri.class).uri();
        mType = type;
    }

    /**
     * Takes the path directly, so the RestClientUri annotation is neither required nor read.
     */
    public RequestSpecContainer(Class<? extends Parcelable> tClass, RequestBuilder.RequestType type, String uri){
        mClass = tClass;
        mType = type;
        mUri = uri;
    }

    public String getUri(){
        return mUri;
    }

    public RequestBuilder.RequestType getType(){
        return mType;
    }

    public Class<? extends Parcelable> getResponceClass() {
        return mClass;
    }
}
