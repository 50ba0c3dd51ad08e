/*
 * Executes one prepared HttpUriRequest on a fresh HttpClient and keeps the response together with
 * the action name, response class and optional database item id that describe it. Callers build a
 * runner through RequestRunnerBuilder and may call setContext. They then call run() to perform the
 * blocking request, and handleResult() to pass everything to a response handler that
 * SyncResponceHandlerFactory picks by action. Each run() makes a new client, so runners share no
 * connection state.
 */
package com.server.auditor.ssh.client.restclient;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.server.auditor.ssh.client.synchronization.SyncResponceHandlerAbstract;
import com.server.auditor.ssh.client.synchronization.SyncResponceHandlerFactory;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class RequestRunner {

    /**
     * Both timeouts are in milliseconds, so connecting and waiting for data each give up after 10
     * seconds.
     */
    private static final int sTimeoutConnection = 10000;

    private static final int sTimeoutSocket = 10000;

    /**
     * Stays null until a request completes, so handleResult passes null to the handler after a
     * failed run.
     */
    private HttpResponse mResponse = null;

    protected String mAction = null;

    private Class<? extends Parcelable> mClass;

    private Integer mItemId;

    private Context mContext;

    private HttpClient mClient;

    private HttpUriRequest mRequest = null;

    public RequestRunner(String action, Class<? extends Parcelable> c, HttpUriRequest request) {
        mAction = action;
        mClass = c;
        mRequest = request;
        // With no item id given, getItemId() returns null for this runner.
        mItemId = null;
    }

    public RequestRunner(String action, Class<? extends Parcelable> c, HttpUriRequest request, int itemIdInDb) {
        mAction = action;
        mClass = c;
        mRequest = request;
        mItemId = itemIdInDb;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void run() {
        mClient = getNewHttpClient();
        HttpParams requestParams = mClient.getParams();
        HttpConnectionParams.setConnectionTimeout(requestParams, sTimeoutConnection);
        HttpConnectionParams.setSoTimeout(requestParams, sTimeoutSocket);
        try {
            long timeStart = System.currentTimeMillis();
            // Blocks the calling thread until a response arrives or a timeout fires. The elapsed
            // time is logged only when execute returns.
            setResponse(mClient.execute(mRequest));
            long timeRequest = System.currentTimeMillis() - timeStart;
            Log.v("Request", "Action = " + mAction + ";  time = " + Long.toString(timeRequest));
        } catch(IOException e) {
            // An IOException, including a timeout, is printed and swallowed and mResponse is left
            // unchanged, so callers see failure only as a null response.
            e.printStackTrace();
        }
    }

    public HttpResponse getResponse() {
        return mResponse;
    }

    public void setResponse(HttpResponse r) {
        mResponse = r;
    }

    public Integer getItemId() {
        return mItemId;
    }

    public String getAction() {
        return mAction;
    }

    public Class<? extends Parcelable> getRequestClass() {
        return mClass;
    }

    private static HttpClient getNewHttpClient() {
        DefaultHttpClient client;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            e.printStackTrace();
            // If building the configured client throws, this plain DefaultHttpClient is used with
            // library defaults instead of the HTTP/1.1, UTF-8 and scheme settings above.
            client = new DefaultHttpClient();
        }
        return client;
    }

    public int handleResult(Bundle bundle) {
        // Passes mContext as set by setContext, which is null if setContext was never called. The
        // int returned is whatever the chosen handler's handleRespponce produces.
        SyncResponceHandlerAbstract syncResponceHandler = SyncResponceHandlerFactory.getSyncResponceHandlerSpecific(mAction, mResponse, mItemId, mClass, mContext, bundle);
        return syncResponceHandler.handleRespponce();
    }
}
