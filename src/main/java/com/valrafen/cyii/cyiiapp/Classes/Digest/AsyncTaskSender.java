package com.valrafen.cyii.cyiiapp.Classes.Digest;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncTaskSender extends AsyncTask<SenderTaskParams, Void, Boolean> {

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(SenderTaskParams... params) {

        HttpDigestAuth httpDigestAuth = new HttpDigestAuth();
        HttpURLConnection initialConn = null;
        HttpURLConnection conn = null;

        try {

            // Only the first params element is used; calling with none throws, which the Throwable
            // catch swallows.
            URL url = new URL(params[0].loginUrl);
            initialConn = (HttpURLConnection) url.openConnection();
            // Digest auth may return a connection other than initialConn, so both are tracked and
            // closed in finally.
            conn = httpDigestAuth.tryAuth(initialConn, params[0].email, params[0].password);

            InputStream is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);

            int datos = isr.read();
            String content = "";

            // Reads one char at a time and appends; cost grows quadratically with body length.
            while (datos != -1) {
                char current = (char) datos;
                datos = isr.read();

                content += current;
            }

            System.out.print(content);
            // The authenticated reply was read, so the login succeeded.
            return true;

        } catch (IOException ex) {

            ex.printStackTrace();

        } catch (Throwable ignored) {
            // Any other failure is swallowed; the task still reports false
        } finally {

            if (initialConn != null)
                initialConn.disconnect();

            if (conn != null)
                conn.disconnect();
        }

        // Reached only when the reply could not be read, for example after a refused Digest answer.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
    }
}
