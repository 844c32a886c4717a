/*
 * Sends GET and POST requests with JSON headers on background AsyncTasks and reports the outcome
 * to a ResponseListener on the main thread, as a text plus a success flag. Each request opens its
 * own HttpURLConnection. When the status is below 400 it reads the body through
 * convertInputStreamToString. Otherwise, or when an exception is thrown, it substitutes a fixed
 * message chosen by status code or by the exception. getPostDataString and readIt are standalone
 * helpers: the first builds form-encoded parameters and the second reads a bounded number of
 * characters from a stream.
 */
package fc.com.bms_sky.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs HTTP calls on an AsyncTask and hands the result to a listener on the main thread. Each task
 * keeps its outcome in its own responseString and status, so requests made through one instance
 * don't mix their answers.
 */
public class RestConnectionUtil {

    /**
     * Response stream of a request being read; as an instance field, every task started from the
     * same object assigns this one field.
     */
    InputStream is;
    Bitmap bitmap;
    Context context;

//Interface used to get the server response for the service call.
    public static interface ResponseListener {
        /**
         * response is the body text when status is true, or a readable message when it is false;
         * status is true only for HTTP codes below 400.
         */
        void onResponse(String response, Boolean status);
    }

    public static interface ImageResponseListener {
        void onImageDownloaded(String imageUrl, Bitmap bitmap, int position);
    }

    public RestConnectionUtil(Context context) {
        this.context = context;
    }

    // Post Request Response
    public void postRequest(final String requestUrl, final ResponseListener responseListener) {
        // Returns at once, and the result arrives later through responseListener. No request body
        // is written, so any data has to be part of requestUrl already.
        Log.e(">>>>>>>>> requestUrl", ">>>> requestUrl >>>>>" + requestUrl);
        // doInBackground runs on a worker thread and onPostExecute on the main thread; the two
        // fields below carry the outcome from one to the other.
        AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
            String responseString;
            Boolean status;

            @Override
            protected String doInBackground(String... params) {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(requestUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Both timeouts are in milliseconds, so the call gives up after 50 seconds of
                    // connecting or 50 seconds without data, and ends in the
                    // SocketTimeoutException branch.
                    urlConnection.setReadTimeout(50000);
                    urlConnection.setConnectTimeout(50000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();

                    // getResponseCode waits for the server's status line; a network failure at
                    // this point goes to the catch blocks below.
                    int statusCode = urlConnection.getResponseCode();
                    Log.e(">>>>>>>>> statusCode", ">>>> statusCode >>>>>" + statusCode);
                    // Anything below 400 counts as success, e.g. 200, 201 or 204; an empty body
                    // yields an empty string.
                    if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                        is = urlConnection.getInputStream();
                        // The helper drops line breaks, so a multi-line body arrives joined into
                        // one line.
                        responseString = convertInputStreamToString(is);
                        if (is != null) {
                            is.close();
                        }
                        status = true;
                        return responseString;
                    } else {
                        // The server's error body is not read. The listener gets one of four fixed
                        // messages: 500, 503 and 404 each have their own, while codes such as 401
                        // or 403 fall to the generic one.
                        status = false;
                        if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            responseString = "The service could not process current request due to internal error at the moment. Please contact ExampleCorp support, if this persists for long.";
                        } else if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                            responseString = "The system is currently overloaded or under maintenance. Please try later.";
                        } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            responseString = "Oops!! There is no service. Please contact ExampleCorp support.";
                        } else {
                            responseString = "The request is not going through.";
                        }
                        return responseString;
                    }
                } catch (SocketTimeoutException socketTimeoutException) {
                    // This handler must come before the general catch, because
                    // SocketTimeoutException is an IOException and would otherwise be unreachable,
                    // which does not compile.
                    status = false;
                    responseString = "The request timed out. Please try again later.";
                    return responseString;

                } catch (Exception e) {
                    // Covers every other failure, such as a malformed requestUrl, an unreachable
                    // host or an error while reading the body.
                    status = false;
                    responseString = "Connection failed, Please try again later.";
                    return responseString;
                } finally {
                    // Runs on every path, including the early returns, so the connection is
                    // released whether the call succeeded or failed.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Runs on the main thread, so the listener may touch views; it reads the task's
                // fields rather than s, which holds the same text.
                responseListener.onResponse(responseString, status);
            }
        };
        // Called with no arguments. The URL comes from the captured requestUrl, not from params.
        asyncTask.execute();
    }

    //Get Request Response
    public void getRequest(final String requestUrl, final ResponseListener responseListener) {
        // Same flow as postRequest except for the GET method and the log text; status handling and
        // messages are identical.
        AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
            String responseString;
            Boolean status;

            @Override
            protected String doInBackground(String... params) {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(requestUrl);
                    urlConnection = (HttpURLConnection) url
                            .openConnection();
                    urlConnection.setReadTimeout(50000);
                    urlConnection.setConnectTimeout(50000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();

                    int statusCode = urlConnection.getResponseCode();
                    Log.e("TAG", " statusCode: " + statusCode);
                    if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                        is = urlConnection.getInputStream();
                        responseString = convertInputStreamToString(is);
                        if (is != null) {
                            is.close();
                        }
                        status = true;
                        return responseString;
                    } else {
                        status = false;
                        if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            responseString = "The service could not process current request due to internal error at the moment. Please contact ExampleCorp support, if this persists for long.";
                        } else if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                            responseString = "The system is currently overloaded or under maintenance. Please try later.";
                        } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            responseString = "Oops!! There is no service. Please contact ExampleCorp support.";
                        } else {
                            responseString = "The request is not going through.";
                        }
                        return responseString;
                    }
                } catch (SocketTimeoutException socketTimeoutException) {
                    status = false;
                    responseString = "The request timed out. Please try again later.";
                    return responseString;
                } catch (Exception e) {
                    status = false;
                    responseString = "Connection failed, Please try again later.";
                    return responseString;
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                responseListener.onResponse(responseString, status);
            }
        };
        asyncTask.execute();
    }

    //Convert pass data in to url parameters
    public String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        // Builds form-encoded text: {"a":"x y","b":"1&2"} gives a=x+y&b=1%262, or the same pairs
        // in the other order, since HashMap does not keep insertion order; an empty map gives an
        // empty string.
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The flag puts & only between pairs, never before the first or after the last.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    //Convert "InputStream" we get from the service will be converted into readable string format
    private String convertInputStreamToString(InputStream stream) throws IOException {
        // Decodes with the platform default charset, unlike readIt, which names UTF-8 explicitly.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
        String line;
        String result = "";
        // readLine strips line terminators, so "a\nb" becomes "ab".
        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        if (null != stream) {
            stream.close();
        }
        return result;
    }

    public interface LoginResponseListener {
        void onLoginResponse(String response, Boolean status);
    }

    public interface ErrorListener {
        void onError(String error_title, String error_message, int error_code);
    }

    // Reads an InputStream and converts it to a String.
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        // Reads at most len characters as UTF-8 and stops early at end of stream: with len 500 and
        // 120 characters available, the result holds 120. The stream is left open for the caller.
        Reader reader;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        int total = 0, count;
        // read may return fewer characters than asked, so the loop keeps filling from offset total
        // until len is reached or read returns -1.
        while (total < len && (count = reader.read(buffer, total, len - total)) != -1) {
            total += count;
        }
        return new String(buffer, 0, total);
    }
}
