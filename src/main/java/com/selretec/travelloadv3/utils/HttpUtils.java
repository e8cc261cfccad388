/*
 * Blocking HTTP helpers built on URLConnection: GET, POST, HEAD, file download and bitmap
 * download, plus two task wrappers and a connectivity check. GET-style calls share a path:
 * executeGet connects, openUrlConnection wraps the input in a buffer, the body is read or copied,
 * and closeUrlConnection disconnects in a finally block. Most request methods throw a
 * RuntimeException when called on the main looper thread, so callers must use a worker thread or
 * one of the task classes. POST bodies are always written as UTF-8, and the Content-Type is given
 * a matching charset.
 */
package com.selretec.travelloadv3.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.parser.TLErrorException;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.xml.sax.SAXException;

public class HttpUtils {

    private static final String TAG = "TL3.HttpUtils";

    public static final int TIMEOUT = 2 * 60 * 1000; // 2 * 60 seconds

    /**
     * Returns the whole response body as a string, decoded by readStream.
     */
    public static String doHttpGet( String urlString ) throws IOException {
        // On a thread without a looper, myLooper() is null, so the check passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("NetworkOnMainThreadException: Consider using HttpAccessTask!");
        }
        System.currentTimeMillis();

        final URLConnection urlConnection = executeGet(urlString);

        final String xml;
        try {
            final InputStream inputStream = openUrlConnection(urlConnection);

            xml = readStream(inputStream);
        } finally {
            // Disconnects even when reading fails, so the connection is not left open after an
            // exception.
            closeUrlConnection(urlConnection);
        }
        return xml;
    }

    /**
     * Defaults the content type to text/xml.
     */
    public static String doHttpPost( String url, String postContent ) throws IOException {
        return doHttpPost( url, postContent, "text/xml");
    }

    public static String doHttpPost( String url, String postContent, String postNameContent ) throws IOException {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("NetworkOnMainThreadException: Consider using HttpAccessTask!");
        }
        System.currentTimeMillis();

        // A null type becomes text/plain, and the charset suffix is then added; for example,
        // "text/xml" turns into "text/xml; charset=utf-8", which matches the UTF-8 body from
        // writeStream.
        if (postNameContent == null) {
            postNameContent = "text/plain";
        }

        postNameContent += "; charset=utf-8";

        final URLConnection urlConnection = new URL(url).openConnection();

        try {

            // Must be set before getOutputStream, which otherwise throws; on an HttpURLConnection
            // it also turns the default GET into a POST.
            urlConnection.setDoOutput( true );
            urlConnection.setRequestProperty ( "Content-Type", postNameContent );
            urlConnection.setRequestProperty("User-Agent", getUserAgentString());

            final OutputStream stream = urlConnection.getOutputStream();
            // writeStream closes the output stream, which ends the request body before the
            // response is read.
            writeStream(stream, postContent);

            final InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

            final String xml = readStream(inputStream);

            return xml;

        }
        finally {
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).disconnect();
            }

        }

    }

    /**
     * Holds the response headers and Last-Modified value, captured while the HEAD connection is
     * still open.
     */
    public static class HttpHeader {

        public final Map<String, List<String>> headerFields;
        public final long lastModified;

        public HttpHeader(final HttpURLConnection connection) {
            headerFields = connection.getHeaderFields();
            // getLastModified gives 0 when the header is absent.
            lastModified = connection.getLastModified();
        }
    }

    public static HttpHeader doHttpHead(final String urlString) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("NetworkOnMainThreadException: Consider using HttpAccessTask!");
        }

        System.currentTimeMillis();

        HttpURLConnection urlConnection = null;
        try {
            // The cast accepts only http and https URLs; any other scheme fails here with a
            // ClassCastException.
            urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            urlConnection.setRequestMethod("HEAD");
            urlConnection.setRequestProperty("connection", "close");
            urlConnection.setRequestProperty("User-Agent", getUserAgentString());
            urlConnection.connect();

            return new HttpHeader(urlConnection);
        } finally {
            if (urlConnection != null)
                try {
                    // Closes the response stream before disconnecting; an IOException here, such
                    // as one for an error status, is ignored.
                    urlConnection.getInputStream().close();
                } catch (IOException ignore) {
                }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }


    /**
     * Fully downloads the given URL into the output stream, which is closed afterwards.
     *
     * @throws IOException
     */
    public static void download(final String urlString, final FileOutputStream baos) throws IOException {
        // This check is needed because the copy below blocks for the whole download.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("NetworkOnMainThreadException: Consider using DownloadAsyncTask!");
        }
        InputStream inputStream = null;
        InputStreamReader inputReader = null;
        BufferedWriter outputWriter = null;

        final URLConnection urlConnection = executeGet(urlString);

        // Used when the response has no charset parameter.
        String charSet = "ISO-8859-1";

        final String contentType = urlConnection.getContentType();
        if (contentType != null) {
            contentType.split(";")[0].trim();
            if (contentType.split(";").length >= 2) {
                // substring(8) drops "charset=". For example, "text/html; charset=UTF-8" gives
                // "UTF-8". The second segment is used only when it is the charset parameter.
                final String param = contentType.split(";")[1].trim();
                if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                    charSet = param.substring(8);
                }
            }

        }

        try {
            System.currentTimeMillis();
            inputStream = openUrlConnection(urlConnection);
            if (inputStream == null) {
                throw new IOException("inputStream is null");
            }
            inputReader = new InputStreamReader(inputStream, charSet);
            // The file is written in the same encoding the body was read with, so its characters
            // end up in the server's charset.
            outputWriter = new BufferedWriter(new OutputStreamWriter(baos, inputReader.getEncoding()), 1024);
            final char[] charBuffer = new char[1024];
            int charsRead;
            while ((charsRead = inputReader.read(charBuffer)) != -1) {
                outputWriter.write(charBuffer, 0, charsRead);
            }

        } finally {
            // Closing the writer first flushes its buffered characters into baos before baos is
            // closed; each close swallows its own IOException so that all of them run.
            if (outputWriter != null)
                try {
                    outputWriter.close();
                } catch (IOException ignore) {
                }
            if (inputReader != null)
                try {
                    inputReader.close();
                } catch (IOException ignore) {
                }
            if (baos != null)
                try {
                    baos.close();
                } catch (IOException ignore) {
                }
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            HttpUtils.closeUrlConnection(urlConnection);
        }

    }

    /**
     * Downloads the given URL and decodes it into a bitmap.
     *
     * @throws IOException
     */
    public static Bitmap downloadBitmap(final String urlString) throws IOException {
        // The stream is passed to BitmapUtils, and the connection is disconnected afterwards
        // whether decoding succeeds or throws.
        final URLConnection urlConnection = executeGet(urlString);
        try {
            final InputStream inputStream = openUrlConnection(urlConnection);
            return BitmapUtils.loadBitmapFromInputStream(inputStream);
        } finally {
            closeUrlConnection(urlConnection);
        }
    }

    /**
     * @return A user agent for HTTP connections
     */
    private static String getUserAgentString() {
        // Uses the last package-name segment in upper case; for example, package com.example.demo
        // gives "DEMO/<version> (<build date>) Android/<release> (SDK: <level>)".
        final Context ctx = TLApplication.getAppContext();
        final String[] applicationId = ctx.getPackageName().split("\\.");
        return applicationId[applicationId.length - 1].toUpperCase() + "/" + TLApplication.getAppVersion() + " (" + TLApplication.getBuildDate().toString() + ") "
                + "Android/" + Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Executes a get and returns the URLConnection
     *
     * @throws IOException
     */
    private static URLConnection executeGet(final String urlString) throws IOException {
        // The request is sent by connect(), so callers get a connection that has already been
        // opened.
        final URLConnection urlConnection = new URL(urlString).openConnection();

        urlConnection.setDoInput(true);
        urlConnection.connect();

        return urlConnection;
    }


    /**
     * Opens a buffered input stream on the connection, throws an IOException if there is no connection
     *
     * @throws IOException
     */
    static InputStream openUrlConnection(final URLConnection urlConnection) throws IOException {

        if (urlConnection == null) {
            throw new IOException("No response received.");
        }

        // For an HttpURLConnection, getInputStream throws an IOException on an error status, so
        // error bodies are never read here.
        return new BufferedInputStream(urlConnection.getInputStream());
    }


    /**
     * Connections other than HTTP or HTTPS are left as they are.
     */
    static void closeUrlConnection(final URLConnection urlConnection) {
        if (urlConnection instanceof HttpURLConnection) {
            ((HttpURLConnection) urlConnection).disconnect();
        }
        if (urlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) urlConnection).disconnect();
        }
    }

    /**
     * The reader uses the platform default charset, which is UTF-8 on Android; the reader and the
     * stream are both closed, so callers must not reuse the stream.
     */
    private static String readStream(final InputStream inputStream) throws IOException {
        Reader reader = null;

        try {
            reader = new InputStreamReader(inputStream);

            final StringBuilder buffer = new StringBuilder();

            final char[] tmp = new char[1024];
            // Reads 1024 characters at a time until read returns -1 at end of stream.
            for (int l; (l = reader.read(tmp)) != -1; ) {
                buffer.append(tmp, 0, l);
            }

            return buffer.toString();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private static void writeStream(final OutputStream stream, final String content) throws IOException {
        Writer writer = null;

        try {
            // Closing this writer also closes the connection's output stream.
            writer = new OutputStreamWriter(stream, "UTF-8");

            //output your data here
            writer.write(content);
            // Pushes buffered bytes to the stream before close, so the body is complete when the
            // response is requested.
            writer.flush();

        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Performs a GET or a text/plain POST on a SimpleAsyncTask. Its own onPostExecute does
     * nothing, so a caller sees the response only by overriding that method.
     */
    public static class XmlHttpAccessTask extends SimpleAsyncTask<Void, Integer, String> {

        private String url;
        private String postContent;

        public XmlHttpAccessTask(final Fragment fragment, final boolean showProgressDialog, final String httpGetUrl) {
            super(fragment, showProgressDialog);
            this.url = httpGetUrl;
        }

        public XmlHttpAccessTask(final Fragment fragment, final boolean showProgressDialog, final String httpPostUrl,
                                 final String postContent) {
            super(fragment, showProgressDialog);

            this.url = httpPostUrl;
            this.postContent = postContent;
        }

        @Override
        public String doInBackground() throws IOException, TLErrorException, SAXException {
            Log.v(TAG, "XmlHttpAccessTask performing http request.");

            final String xmlString;

            // A null postContent selects GET; any non-null body, even an empty one, selects POST.
            if (postContent == null) {
                xmlString = HttpUtils.doHttpGet(url);
            } else {
                xmlString = HttpUtils.doHttpPost(url, postContent, "text/plain");
            }

            // Checks the XML response for an error reply; any exception it throws propagates to
            // SimpleAsyncTask instead of the string being returned.
            ErrorUtils.checkXMLError(xmlString, url);

            return xmlString;
        }

        @Override
        protected void onPostExecute(final String aVoid, final Fragment fragment, final Activity activity) {

        }

        @Override
        protected void onPostExecuteFinally(final Fragment fragment, final Activity activity) {
            super.onPostExecuteFinally(fragment, activity);
        }
    }

    /**
     * Same GET or POST choice as XmlHttpAccessTask, but POST goes through the two-argument
     * doHttpPost, so the body is sent as text/xml. Subclasses get the result or the exception in
     * onPostExecute.
     */
    public abstract static class HttpAccessTask extends ExceptionAsyncTask<Void, Integer, String> {

        private String url;
        private String postContent = null;

        public HttpAccessTask(final String httpGetUrl) {
            super();
            this.url = httpGetUrl;
        }

        public HttpAccessTask(final String httpPostUrl, final String postContent) {
            super();
            this.url = httpPostUrl;
            this.postContent = postContent;
        }

        @Override
        protected String doInBackground() throws Exception {
            Log.v(TAG, "HttpAccessTask performing http request.");

            if (postContent == null) {
                return HttpUtils.doHttpGet(url);
            } else {
                return HttpUtils.doHttpPost(url, postContent);
            }
        }

        @Override
        protected abstract void onPostExecute(Exception ex, String s);

    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, which counts as offline.
     */
    public static boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) TLApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

}
