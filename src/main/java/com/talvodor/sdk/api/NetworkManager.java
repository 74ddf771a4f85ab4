/*
 * Sends one session's events to the tracker as a URL-encoded form POST through a single shared
 * Apache HttpClient. upload() builds three JSON payloads with JSONBuilder, places them under short
 * form keys with their compression flags, and may gzip and Base64-encode the whole body when the
 * configuration enables it. postRequest() maps the response: 200 succeeds, 500 becomes
 * APIException, and any other status or transport failure becomes HttpException, which
 * UploadService handles per batch. The static isNetworkAvailable check is shared with ApiManager
 * and UploadService.
 */
package com.talvodor.sdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talvodor.sdk.api.exception.APIException;
import com.talvodor.sdk.tracking.BMT;
import com.talvodor.sdk.tracking.Event;
import com.talvodor.sdk.tracking.Session;
import com.talvodor.sdk.util.Logster;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

import net.iharder.Base64;

/**
 * Package-private singleton that holds one HTTP client for the process.
 */
class NetworkManager {
    private AbstractHttpClient httpClient;
    private Context context;
    private static volatile NetworkManager instance;
    private static Object lock = new Object();

    /**
     * Double-checked lazy singleton; the context given on the first call is the one kept for
     * building system data.
     */
    public static NetworkManager getInstance(Context context) {
        NetworkManager result = instance;
        if (result == null) {
            synchronized (lock) {
                result = instance;
                if (result == null)
                    result = instance = new NetworkManager(context);
            }
        }
        return result;
    }

    private NetworkManager(Context context) {
        this.context = context;
        httpClient = createHttpClient(context);
    }

    /**
     * Uses default parameters, so no connection or socket timeouts are set here.
     */
    private AbstractHttpClient createHttpClient(Context context) {
        @SuppressWarnings("deprecation")
        HttpParams params = new BasicHttpParams();
        return new DefaultHttpClient(params);
    }

    /**
     * Returns normally only on status 200. The switch throws for every other status, so the caller
     * deletes events only after a 200.
     */
    private void postRequest(HttpPost httpPost) throws APIException, HttpException {
        try {
            // Reads the entity to log it before sending; this happens on every request.
            Logster.d("Request URL: " + httpPost.getURI().toString() + "\nRequest Data:\n" + EntityUtils.toString(httpPost.getEntity()));
            HttpResponse response = httpClient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            switch (statusCode) {
                case 200:
                    Logster.d("Request sent successfully");
                    break;
                case 500:
                    Logster.w("Request sent failed: server fault, response status: " + statusCode);
                    throw new APIException("Server fault");
                default:
                    Logster.w("Request sent failed: http problem, response status: " + statusCode);
                    throw new HttpException();
            }
        } catch (ClientProtocolException e) {
            // Protocol and I/O errors are turned into HttpException, so the caller sees one
            // exception type for transport failures.
            throw new HttpException(e.getMessage());
        } catch (IOException e) {
            throw new HttpException(e.getMessage());
        } finally {
            // Runs on success and on failure, releasing the connection held for this request.
            httpPost.abort();
        }
    }

    public void upload(Session session, List<Event> pendingEvents) throws HttpException, APIException, JSONException, UnsupportedEncodingException {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        // Each of the three compression keys is sent with the same flag value, whether or not GZIP
        // is enabled below.
        nvps.add(new BasicNameValuePair(APIConstants.KEY_COMPRESS_EVENTS, APIConstants.COMPRESSION_FLAG));
        nvps.add(new BasicNameValuePair(APIConstants.KEY_COMPRESS_EXTRA_DATA, APIConstants.COMPRESSION_FLAG));
        nvps.add(new BasicNameValuePair(APIConstants.KEY_COMPRESS_SYSTEM_DATA, APIConstants.COMPRESSION_FLAG));

        nvps.add(new BasicNameValuePair(APIConstants.KEY_EVENTS, JSONBuilder.buildEventJSONArray(session, pendingEvents).toString()));
        nvps.add(new BasicNameValuePair(APIConstants.KEY_USER_DATA, JSONBuilder.buildExtraDataJSONArray(session).toString()));
        nvps.add(new BasicNameValuePair(APIConstants.KEY_SYSTEM_DATA, JSONBuilder.buildSystemDataJSON(context).toString()));

        HttpPost httpPost = new HttpPost(APIConstants.URL);
        // The six fields are joined into one URL-encoded UTF-8 body; this string is either sent as
        // is or compressed below.
        String body = URLEncodedUtils.format(nvps, HTTP.UTF_8);

        // If compression fails, the body stays the plain URL-encoded string and the gzip header is
        // not added.
        if (BMT.getConfiguration().isGZIPEnabled()) {
            try {
                body = gzipToBase64(body);
                httpPost.addHeader(new BasicHeader("Content-Encoding", "gzip"));
                Logster.d("GZIP copmression is used");
            } catch (IOException e) {
                Logster.e("GZIP problem, body won't be compressed", e);
            }
        }
        AbstractHttpEntity entity = new StringEntity(body);
        entity.setContentType("application/x-www-form-urlencoded");
        httpPost.setEntity(entity);

        postRequest(httpPost);
    }

    //Compression utility method
    private String gzipToBase64(String str) throws IOException {
        // Four bytes, little-endian, holding the length of the string in chars: a 1000-char body
        // gives E8 03 00 00.
        byte[] lengthPrefix = ByteBuffer
                .allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(str.length())
                .array();
        // The stream is sized to the input length only as a starting capacity; it grows if needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        gos.write(str.getBytes());
        // Closing writes the gzip trailer, so it must come before the bytes are read out.
        gos.close();
        os.close();
        // Layout is the 4-byte length prefix followed by the gzip bytes, and the whole array is
        // then Base64-encoded.
        byte[] compressed = new byte[4 + os.toByteArray().length];
        System.arraycopy(lengthPrefix, 0, compressed, 0, 4);
        System.arraycopy(os.toByteArray(), 0, compressed, 4,
                os.toByteArray().length);
        return Base64.encodeBytes(compressed);
    }

    /**
     * Counts a connection that is still being set up as available; with no active network it
     * returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
