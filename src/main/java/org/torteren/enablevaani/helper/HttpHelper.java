/*
 * Blocking HTTP helpers built on HttpURLConnection. Each call runs on the calling thread and
 * returns only when the exchange ends. The string variants return the response body with its lines
 * joined without separators, or an empty string on a non-200 status or any exception. The JSON
 * variants wrap these and return an empty JSONObject whenever the text does not parse, so an error
 * and an empty result look the same. The POST variant sends the parameter map as a URL-encoded
 * form built by getPostDataString.
 */
package org.torteren.enablevaani.helper;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
 * Helper class to make http requests
 */
public class HttpHelper {

    /**
     * Posts a request to the url. Url has to be
     * encoded with required params before
     *
     * post_params : map consisting of post params
     *  like key username and value of the user name
     * */
    public static String getHttpResponseString_post(String url, HashMap<String, String> post_params) {

        // Turns off every StrictMode check for the calling thread so that network calls on the
        // main thread do not throw. The policy stays in force for that thread after this method
        // returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        String stringResponse = "";

        try {

            URL u = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            // 15 second connect and read timeouts. Hitting either one lands in the catch and
            // returns whatever text was built so far.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(getPostDataString(post_params));

            writer.flush();
            // Closing the writer also closes the underlying stream. The request is then finished
            // and getResponseCode waits for the server's reply.
            writer.close();
            os.close();
            int responseCode = conn.getResponseCode();

            if (responseCode==HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // readLine strips line breaks, so a multi-line body comes back joined into one
                // line.
                while ((line=br.readLine()) != null) {
                    stringResponse += line;
                }
                br.close();
            }
            else {
                stringResponse = "";
            }
            conn.disconnect();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return stringResponse;
    }

    /**
     * Posts a request and gets response in JSONObject format.
     * Url has to be encoded with required params before
     *
     * post_params : map consisting of post params
     *  like key username and value of the user name
     * */
    public static JSONObject getHttpResponseJSONObject_post(String url, HashMap<String, String> post_params) {
        JSONObject jsonObject = new JSONObject();
        String stringResponse = getHttpResponseString_post(url, post_params);
        try {
             // An empty string from a failed request does not parse, so the fresh empty object is
             // returned.
             jsonObject = new JSONObject(stringResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /*
     * Gets the response of the url as a string
     */
    public static String getHttpResponseString(String url) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // No timeouts are set here, so this GET uses the connection defaults, unlike the 15
        // seconds of the POST variant.
        System.out.println("DevUser: hitting url : "+url);
        HttpURLConnection urlConnection = null;
        String response = "";
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200 leaves the response as an empty string.
            if(responseCode == HttpURLConnection.HTTP_OK){
                response = readStream(urlConnection.getInputStream());
                System.out.println(response);
            }
            else{
                System.out.println("doing!!!!!");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block disconnects even when the request throws.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Gets the response of the url in JSONObject format.
     * Url has to be encoded with required params before
     * */
    public static JSONObject getHttpResponseJSONObject(String url) {
        JSONObject jsonObject = new JSONObject();
        String stringResponse = getHttpResponseString(url);
        try {
            jsonObject = new JSONObject(stringResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private static String readStream(InputStream is) {
        // Lines are appended without separators. If a read fails partway, the text read so far is
        // returned.
        StringBuffer sb = new StringBuffer();
        BufferedReader bufReader = null;
        try {
            bufReader = new BufferedReader(new InputStreamReader(is));
            String readLine;

            while ((readLine = bufReader.readLine()) != null) {
                sb.append(readLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufReader != null)
                try {
                    bufReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return sb.toString();
    }

    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Order follows HashMap iteration, which is unspecified. For example, {a="x y"} gives
        // "a=x+y", and two entries are joined with &.
        for( Map.Entry<String, String> entry : params.entrySet() ) {
            if( first )
                first = false;
            else
                result.append("&");

            result.append( URLEncoder.encode(entry.getKey(), "UTF-8") );
            result.append( "=" );
            result.append( URLEncoder.encode(entry.getValue(), "UTF-8") );
        }

        return result.toString();
    }

}
