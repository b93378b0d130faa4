/*
 * Stand-in for Android's platform HTTP client android.net.http.AndroidHttpClient, which is not in
 * the SDK jar (it ships only in the optional org.apache.http.legacy library). It has just the
 * members the app calls (newInstance(userAgent), getParams(), execute(request), close()) and hands
 * them on to Apache httpclient 4.5. Requests go through the JVM's proxy settings
 * (http.proxyHost/http.proxyPort), which is how a run points the app's server host at 127.0.0.1.
 */
package android.net.http;

import java.io.IOException;
import java.net.ProxySelector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

    private final DefaultHttpClient delegate;

    private AndroidHttpClient(HttpParams params) {
        // plain http only: the platform's own org.apache.http.conn.ssl classes come first on the
        // class path and do not fit httpclient 4.5's https set-up
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        delegate = new DefaultHttpClient(new PoolingClientConnectionManager(schemes), params);
        // routes requests through ProxySelector.getDefault(), i.e. the http.proxyHost/Port settings
        delegate.setRoutePlanner(new ProxySelectorRoutePlanner(schemes, ProxySelector.getDefault()));
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        return new AndroidHttpClient(params);
    }

    /**
     * The client's parameters; timeouts set here apply to the following requests.
     */
    public HttpParams getParams() {
        return delegate.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }

    public void close() {
        delegate.getConnectionManager().shutdown();
    }
}
