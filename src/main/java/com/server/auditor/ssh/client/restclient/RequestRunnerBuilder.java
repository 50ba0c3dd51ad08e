/*
 * Gathers the action name, response class, request and optional database id, then build() creates
 * a RequestRunner from them. Fields left unset pass through as null.
 */
package com.server.auditor.ssh.client.restclient;

import android.os.Parcelable;

import org.apache.http.client.methods.HttpUriRequest;

public class RequestRunnerBuilder {

    private String mAction;
    private Class<? extends Parcelable> mResponceClass;
    private HttpUriRequest mHttpUriRequest;
    private Integer mIdInDatabase = null;

    public RequestRunnerBuilder setAction(String action){
        mAction = action;
        return this;
    }

    public RequestRunnerBuilder setResponceClass(Class<? extends Parcelable> responceClass){
        mResponceClass = responceClass;
        return this;
    }

    public RequestRunnerBuilder setRequest(HttpUriRequest httpUriRequest){
        mHttpUriRequest = httpUriRequest;
        return this;
    }

    public RequestRunnerBuilder setIdInDatabase(Integer idInDatabase){
        mIdInDatabase = idInDatabase;
        return this;
    }

    public RequestRunner build(){
        RequestRunner requestRunner;
        // The RequestRunner constructor that takes an id takes an int, so a null Integer would
        // throw NullPointerException on unboxing. This check sends null ids to the constructor
        // that leaves the id empty.
        if (mIdInDatabase == null) {
            requestRunner = new RequestRunner(mAction, mResponceClass, mHttpUriRequest);
        }
        else {
            requestRunner = new RequestRunner(mAction, mResponceClass, mHttpUriRequest, mIdInDatabase);
        }

        return requestRunner;
    }
}
