/*
 * Singleton that talks to a Digest-authenticated web service through Volley and reports every
 * outcome to the rest of the app as package-scoped broadcasts. Each public request method stores
 * the caller's Context and reads the server address and saved credentials from shared preferences.
 * It builds a URL from string resources and queues one JSON GET on a fresh queue that stops itself
 * once the request finishes. Response listeners parse the JSON into lists of model objects and
 * pass them to a matching sendIntent helper: errorCode 0 with an empty errorString means success,
 * and 1 means failure, with a reason and no payload. Login uses an AsyncTaskSender instead, and
 * saves the credentials only after the server accepts them.
 */
package com.valrafen.cyii.cyiiapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valrafen.cyii.cyiiapp.Classes.AlarmItem;
import com.valrafen.cyii.cyiiapp.Classes.Digest.AsyncTaskSender;
import com.valrafen.cyii.cyiiapp.Classes.Digest.HttpDigestStack;
import com.valrafen.cyii.cyiiapp.Classes.Digest.SenderTaskParams;
import com.valrafen.cyii.cyiiapp.Classes.Edar;
import com.valrafen.cyii.cyiiapp.Classes.WaterAccumulated;
import com.valrafen.cyii.cyiiapp.Classes.WaterDeliver;
import com.valrafen.cyii.cyiiapp.Classes.WeeklyValue;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase gestiona la comunicación con el servicio Web usando Volley.
 */
public class WinccCommunicator {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same context, preferences and queue fields.
     */
    private static final WinccCommunicator ourInstance = new WinccCommunicator();
    /**
     * Static lock that makes the null check and the assignment in sendRegistrationId one step; the
     * request methods assign m_context without taking it.
     */
    private static Lock m_mutex = new ReentrantLock();
    /**
     * Used by every broadcast helper for the package name and for sendBroadcast. Each request
     * method overwrites it with its caller's context, so callbacks broadcast through whichever
     * context was stored last.
     */
    private Context m_context;
    /**
     * Holds the queue from the most recent request method; earlier queues keep running and stop
     * themselves through their own finish listener.
     */
    RequestQueue queue;
    BaseHttpStack httpDigestStack;
    /**
     * Preferences file named by R.string.shared_preferences. Each request method fetches it again,
     * and the login callback reads this field when it saves the credentials.
     */
    SharedPreferences sharedPref;
    Cache cache;

    public static WinccCommunicator getInstance() {
        return ourInstance;
    }

    private WinccCommunicator() {
    }

    /**
     * Starts a request queue whose stack answers the Digest challenge with these credentials. The
     * queue stops once its request has finished, so that its dispatcher threads end with it.
     */
    private RequestQueue newRequestQueue(Context context, String username, String password) {
        // A new queue per request, so each one carries the credentials read for that call. The
        // listener below refers to this local variable, not to the queue field, so a later call
        // that replaces the field cannot stop the wrong queue.
        final RequestQueue requestQueue = Volley.newRequestQueue(context, new HttpDigestStack(username, password));
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                // Runs after the response or error listener has been delivered; since each caller
                // adds one request, stopping here ends the queue with it.
                requestQueue.stop();
            }
        });
        return requestQueue;
    }

    /**
     * Only records the context on first use: a non-null m_context is left as it is, and the
     * registrationId argument is not read here.
     */
    public void sendRegistrationId(String registrationId, Context context) {
        m_mutex.lock();
        if(m_context == null){
            m_context = context;
        }
        m_mutex.unlock();
    }

    /**
     * Writes the username, password and logged-in flag in one editor. commit writes synchronously,
     * so the values are stored before the login broadcast that follows in onPostExecute.
     */
    private void saveCredentialsPreference(Context context, SharedPreferences sharedPref, String username, String password){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.email_preference), username);
        editor.putString(context.getString(R.string.password_preference), password);
        editor.putBoolean(context.getString(R.string.logged_in), true);
        editor.commit();
    }

    /**
     * Removes the same three keys that saveCredentialsPreference writes. Afterwards the alarm,
     * received and acknowledgement requests read empty credentials and broadcast AuthFailureError
     * without contacting the server.
     */
    public void removeCredentialsPreference(Context context, SharedPreferences sharedPref){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(context.getString(R.string.email_preference));
        editor.remove(context.getString(R.string.password_preference));
        editor.remove(context.getString(R.string.logged_in));
        editor.commit();
    }

    /**
     * The broadcast helpers all follow one pattern: errorCode 0 with an empty errorString is
     * success, and 1 is failure with the reason in errorString. setPackage limits delivery to
     * receivers in this app's own package.
     */
    private void sendIntentLogin(int code, String errorString){
        Intent intent = new Intent();
        intent.putExtra("errorCode", code);
        intent.putExtra("errorString", errorString);
        intent.setAction("com.valrafen.cyiiapp.loginprogress");
        intent.setPackage(m_context.getPackageName());
        m_context.sendBroadcast(intent);
    }

    /**
     * The alarms extra is added only when a list is given, so failure broadcasts carry no alarms
     * key and receivers must check errorCode before reading it.
     */
    private void sendIntentAlarmList (int code, String errorString, ArrayList<AlarmItem> alarmList){
        Intent intent = new Intent();
        intent.putExtra("errorCode", code);
        intent.putExtra("errorString", errorString);
        if(alarmList != null){
            intent.putExtra("alarms", alarmList);
        }
        intent.setAction("com.valrafen.cyiiapp.alarmlist");
        intent.setPackage(m_context.getPackageName());
        m_context.sendBroadcast(intent);
    }

    /**
     * Carries at most the single WaterDeliver built by sendRequestWaterDelivered; the extra is
     * left out on failure.
     */
    private void sendIntentWaterDelivered(int code, String errorString, ArrayList<WaterDeliver> waterDelivered) {
        Intent intent = new Intent();
        intent.putExtra("errorCode", code);
        intent.putExtra("errorString", errorString);
        if(waterDelivered != null){
            intent.putExtra("waterDelivered", waterDelivered);
        }
        intent.setAction("com.valrafen.cyiiapp.waterdelivered");
        intent.setPackage(m_context.getPackageName());
        m_context.sendBroadcast(intent);
    }

    /**
     * Shares the Edar model with sendIntentWaterReused and differs only in the extra key and the
     * action string, which is how receivers tell the two results apart.
     */
    private void sendIntentWaterPurified(int code, String errorString, ArrayList<Edar> waterPurified) {
        Intent intent = new Intent();
        intent.putExtra("errorCode", code);
        intent.putExtra("errorString", errorString);
        if(waterPurified != null){
            intent.putExtra("waterPurified", waterPurified);
        }
        intent.setAction("com.valrafen.cyiiapp.waterpurified");
        intent.setPackage(m_context.getPackageName());
        m_context.sendBroadcast(intent);
    }

    private void sendIntentWaterReused(int code, String errorString, ArrayList<Edar> waterReused) {
        Intent intent = new Intent();
        intent.putExtra("errorCode", code);
        intent.putExtra("errorString", errorString);
        if(waterReused != null){
            intent.putExtra("waterReused", waterReused);
        }
        intent.setAction("com.valrafen.cyiiapp.waterreused");
        intent.setPackage(m_context.getPackageName());
        m_context.sendBroadcast(intent);
    }

    private void sendIntentWaterAccumulated(int code, String errorString, ArrayList<WaterAccumulated> waterAccumulated) {
        Intent intent = new Intent();
        intent.putExtra("errorCode", code);
        intent.putExtra("errorString", errorString);
        if(waterAccumulated != null){
            intent.putExtra("waterAccumulated", waterAccumulated);
        }
        intent.setAction("com.valrafen.cyiiapp.wateraccumulated");
        intent.setPackage(m_context.getPackageName());
        m_context.sendBroadcast(intent);
    }

    /**
     * The tab extra is always set, even when weeklyValues is null; sendRequestWaterConsumed passes
     * 0 on success and 1 on every failure path.
     */
    private void sendIntentWeeklyGraph(int code, String errorString, ArrayList<WeeklyValue> weeklyValues, int tab) {
        Intent intent = new Intent();
        intent.putExtra("errorCode", code);
        intent.putExtra("errorString", errorString);
        if(weeklyValues != null){
            intent.putExtra("weeklyValues", weeklyValues);

        }
        intent.putExtra("tab", tab);
        intent.setAction("com.valrafen.cyiiapp.consumedweekly");
        intent.setPackage(m_context.getPackageName());
        m_context.sendBroadcast(intent);
    }

    /**
     * alarmId is always added, so the receiver can tell which alarm the acknowledgement was for.
     * This helper is called only from the success path of sendRequestSetAck, whose failures go
     * through sendIntentAlarmList.
     */
    private void sendIntentAlarmAck(int code, String errorString, String alarmId) {
        Intent intent = new Intent();
        intent.putExtra("errorCode", code);
        intent.putExtra("errorString", errorString);
        intent.putExtra("alarmId", alarmId);
        intent.setAction("com.valrafen.cyiiapp.alarmack");
        intent.setPackage(m_context.getPackageName());
        m_context.sendBroadcast(intent);
    }

    /**
     * Login does not use Volley. SenderTaskParams carries the registration id and credentials to
     * AsyncTaskSender, and the Boolean it produces in the background decides the outcome in
     * onPostExecute.
     */
    public void sendRequestLogin(Context context, String username, String password, String registrationId) {
        // Set before the task starts because onPostExecute broadcasts through m_context.
        m_context = context;
        sharedPref = m_context.getSharedPreferences(
                m_context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        SenderTaskParams paramsTask = new SenderTaskParams(registrationId, username, password);
        // The URL is the configured server address, or the default string resource when none is
        // stored, followed directly by the login path with no separator added.
        paramsTask.loginUrl = sharedPref.getString(context.getString(R.string.server_address_preference), context.getString(R.string.server_address_default))
                + context.getString(R.string.login_url);
        // The credentials are kept only once the server has accepted them.
        AsyncTaskSender taskSender = new AsyncTaskSender() {
            @Override
            protected void onPostExecute(Boolean loggedIn) {
                // onPostExecute runs on the main thread once the background work has returned its
                // Boolean.
                if (loggedIn) {
                    saveCredentialsPreference(m_context, sharedPref, username, password);
                    sendIntentLogin(0, "");
                } else {
                    // A rejected login reports the same "AuthFailureError" string that the other
                    // requests send when authentication fails.
                    sendIntentLogin(1, "AuthFailureError");
                }
            }
        };
        taskSender.execute(paramsTask);

    }

    /**
     * Requests the alarm list and broadcasts it on the alarmlist action. It also fires a separate
     * mark-received request for each alarm that is not yet received.
     */
    public void sendRequestAlarms(Context context) {

        m_context = context;

        sharedPref = m_context.getSharedPreferences(
                m_context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        String url = sharedPref.getString(context.getString(R.string.server_address_preference), context.getString(R.string.server_address_default));
        url += context.getString(R.string.alarm_list_url);
        // Empty string is the default, and the check below treats it as not logged in.
        String username = sharedPref.getString(context.getString(R.string.email_preference), "");
        String password = sharedPref.getString(context.getString(R.string.password_preference), "");

        // Crear la cola de requests, con el stack para gestionar las peticiones de autenticación
        queue = newRequestQueue(context, username, password);

        // Both credentials must be non-empty. Otherwise no request is sent, the queue created
        // above is stopped at once because its finish listener would never run, and
        // AuthFailureError is broadcast.
        if (password.compareTo("") != 0 && username.compareTo("") != 0) {

            // Se solicita la lista de alarmas al servidor
            JsonObjectRequest jsObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                ArrayList<AlarmItem> alarmList = new ArrayList<>();
                                String alarm_id, criticidad, texto, fecha, received, acusada;
                                AlarmItem alarm;
                                // The response carries six parallel arrays; index i of each
                                // describes the same alarm.
                                JSONArray ids = response.getJSONArray("ids");
                                JSONArray criticidades = response.getJSONArray("criticidades");
                                JSONArray textos = response.getJSONArray("textos");
                                JSONArray fechas = response.getJSONArray("fechas");
                                JSONArray recibidas = response.getJSONArray("recibidas");
                                JSONArray acusadas = response.getJSONArray("acusadas");
                                // The loop length comes from ids. An empty ids array gives an
                                // empty list and a success broadcast. If any other array is
                                // shorter than ids, getString throws JSONException and the whole
                                // list is dropped for a failure broadcast. Extra trailing entries
                                // in the other arrays are ignored.
                                for(int i = 0; i < ids.length(); i++){
                                    alarm_id = ids.getString(i);
                                    criticidad = criticidades.getString(i);
                                    texto = textos.getString(i);
                                    fecha = fechas.getString(i);
                                    received = recibidas.getString(i);
                                    acusada = acusadas.getString(i);
                                    alarm = new AlarmItem(alarm_id, criticidad, texto, fecha, received, acusada);
                                    // Each unreceived alarm triggers its own
                                    // sendRequestSetReceived call on its own queue. That call also
                                    // overwrites the queue, m_context and sharedPref fields, which
                                    // does not affect this request, already running on its own
                                    // queue.
                                    if(!alarm.isReceived()){
                                        sendRequestSetReceived(m_context, alarm);
                                    }
                                    // Alarms are listed in server order whatever happens to the
                                    // mark-received call, since that call's listeners do nothing.
                                    alarmList.add(alarm);
                                }
                                sendIntentAlarmList(0, "", alarmList);

                            } catch (JSONException je) {
                                // JSONException covers a missing array and an out-of-range index
                                // alike; its message becomes the errorString.
                                sendIntentAlarmList(1, je.getMessage(), null);
                                je.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Timeouts and lost connections are answered from the fixed JSON below instead
                    // of failing, so the receiver still gets errorCode 0 with a list.
                    if(error instanceof TimeoutError || error instanceof NoConnectionError){
                        ArrayList<AlarmItem> alarmList = new ArrayList<>();
                        // Sin conexión se muestran alarmas de prueba
                        try {
                            // Parsed with the same keys and loop as the live response, so it goes
                            // through the same AlarmItem construction. It holds three alarms, and
                            // the loop calls sendRequestSetReceived for any item that reports it
                            // is not received, just as the live path does.
                            JSONObject alarm = new JSONObject("{\"service\": \"HcoAlarmas\",\"resp\": \"OK\",\"ids\": [\"1806061236\",\"1806061235\",\"1806061234\"],\"textos\": [\"Esto es una notificación 2\",\"Esto es una notificación 1\",\"Esto es una notificación\"],\"fechas\": [\"06/06/18 00:00:00\",\"06/06/18 00:00:00\",\"06/06/18 00:00:00\"],\"recibidas\": [\"N\",\"S\",\"S\"],\"acusadas\": [\"N\",\"N\",\"S\"],\"criticidades\": [\"2\",\"0\",\"1\"]}");
                            String alarm_id, criticidad, texto, fecha, received, acusada;
                            AlarmItem alarmItem;
                            JSONArray ids = alarm.getJSONArray("ids");
                            JSONArray criticidades = alarm.getJSONArray("criticidades");
                            JSONArray textos = alarm.getJSONArray("textos");
                            JSONArray fechas = alarm.getJSONArray("fechas");
                            JSONArray recibidas = alarm.getJSONArray("recibidas");
                            JSONArray acusadas = alarm.getJSONArray("acusadas");
                            for(int i = 0; i < ids.length(); i++){
                                alarm_id = ids.getString(i);
                                criticidad = criticidades.getString(i);
                                texto = textos.getString(i);
                                fecha = fechas.getString(i);
                                received = recibidas.getString(i);
                                acusada = acusadas.getString(i);
                                alarmItem = new AlarmItem(alarm_id, criticidad, texto, fecha, received, acusada);
                                if(!alarmItem.isReceived()){
                                    sendRequestSetReceived(m_context, alarmItem);
                                }
                                alarmList.add(alarmItem);
                            }
                            sendIntentAlarmList(0, "", alarmList);
                        } catch (JSONException e) {
                            sendIntentAlarmList(1, e.getMessage(), null);
                            e.printStackTrace();
                        }
                    } else if(error instanceof AuthFailureError){
                        sendIntentAlarmList(1, "AuthFailureError", null);
                    } else {
                        // Any other VolleyError, such as a server or parse error, passes on its
                        // own message.
                        sendIntentAlarmList(1, error.getMessage(), null);
                    }
                }
            });

            queue.add(jsObjReq);

        } else {
            queue.stop();
            sendIntentAlarmList(1, "AuthFailureError", null);
        }
    }

    /**
     * Fetches one value for delivered water. The dato query parameter selects the data set served
     * by water_data_url, and the accumulated, purified, reused and consumed requests use the same
     * pattern with a different resource value.
     */
    public void sendRequestWaterDelivered(Context context){

        m_context = context;

        sharedPref = m_context.getSharedPreferences(
                m_context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        String url = sharedPref.getString(context.getString(R.string.server_address_preference), context.getString(R.string.server_address_default));
        url += context.getString(R.string.water_data_url);
        // The resulting URL is the server address + water_data_url + "?dato=" +
        // water_delivered_url, with each part taken verbatim from preferences or resources.
        url += "?dato=";
        url += context.getString(R.string.water_delivered_url);
        String username = sharedPref.getString(context.getString(R.string.email_preference), "");
        String password = sharedPref.getString(context.getString(R.string.password_preference), "");

        // Crear la cola de requests, con el stack para gestionar las peticiones de autenticación
        queue = newRequestQueue(context, username, password);

        // Unlike the alarm requests, no credential check comes first; empty stored credentials go
        // to the Digest stack unchanged.
        JsonObjectRequest jsObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            ArrayList<WaterDeliver> waterDelivered = new ArrayList<>();
                            // Only the valor field is read; if it is missing, JSONException is
                            // thrown and reported as a failure.
                            String value = response.getString("valor");
                            // Fecha fija
                            String date = "13:01 11/06/2018";
                            // The single-element list pairs the server value with the constant
                            // date string above, not with any time from the response.
                            waterDelivered.add(new WaterDeliver(value, date));
                            sendIntentWaterDelivered(0, "", waterDelivered);
                        } catch(JSONException je){
                            sendIntentWaterDelivered(1, je.getMessage(), null);
                            je.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // ClientError, which Volley raises for other 4xx responses, is grouped with
                // timeouts and lost connections, so receivers get the string "TimeoutError" for
                // all three.
                if(error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof ClientError){
                    sendIntentWaterDelivered(1, "TimeoutError", null);
                } else if(error instanceof AuthFailureError){
                    sendIntentWaterDelivered(1, "AuthFailureError", null);
                } else {
                    sendIntentWaterDelivered(1, error.getMessage(), null);
                }
            }
        });

        queue.add(jsObjReq);
    }

    /**
     * Same URL pattern as sendRequestWaterDelivered, with water_accumulated_url as the dato value.
     */
    public void sendRequestWaterAccumulated(Context context){

        m_context = context;

        sharedPref = m_context.getSharedPreferences(
                m_context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        String url = sharedPref.getString(context.getString(R.string.server_address_preference), context.getString(R.string.server_address_default));
        url += context.getString(R.string.water_data_url);
        url += "?dato=";
        url += context.getString(R.string.water_accumulated_url);
        String username = sharedPref.getString(context.getString(R.string.email_preference), "");
        String password = sharedPref.getString(context.getString(R.string.password_preference), "");

        // Fetches the same preferences file again; sharedPref already points to it from the lines
        // above.
        sharedPref = context.getSharedPreferences(
                context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        // Crear la cola de requests, con el stack para gestionar las peticiones de autenticación
        queue = newRequestQueue(context, username, password);

        JsonObjectRequest jsObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            ArrayList<WaterAccumulated> waterAccumulated = new ArrayList<>();
                            // The response gives a percentage and a current value, which are
                            // packed with the constant date into one WaterAccumulated.
                            String percentage = response.getString("porcentaje");
                            String value = response.getString("valorActual");
                            // Fecha fija
                            String date = "13:01 11/06/2018";
                            waterAccumulated.add(new WaterAccumulated(value, date, percentage));
                            sendIntentWaterAccumulated(0, "", waterAccumulated);
                        } catch(JSONException je){
                            sendIntentWaterAccumulated(1, je.getMessage(), null);
                            je.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // ClientError is not in this group, unlike in the other water requests, so a 4xx
                // response other than an authentication failure reaches the last branch with
                // Volley's own message.
                if(error instanceof TimeoutError || error instanceof NoConnectionError){
                    sendIntentWaterAccumulated(1, "TimeoutError", null);
                } else if(error instanceof AuthFailureError){
                    sendIntentWaterAccumulated(1, "AuthFailureError", null);
                } else {
                    sendIntentWaterAccumulated(1, error.getMessage(), null);
                }
            }
        });

        queue.add(jsObjReq);
    }

    /**
     * Reads a breakdown in which edars and valores are parallel arrays, paired by index into Edar
     * objects.
     */
    public void sendRequestWaterPurified(Context context){

        m_context = context;

        sharedPref = m_context.getSharedPreferences(
                m_context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        String url = sharedPref.getString(context.getString(R.string.server_address_preference), context.getString(R.string.server_address_default));
        url += context.getString(R.string.water_data_url);
        url += "?dato=";
        url += context.getString(R.string.water_purified_url);
        String username = sharedPref.getString(context.getString(R.string.email_preference), "");
        String password = sharedPref.getString(context.getString(R.string.password_preference), "");

        // Crear la cola de requests, con el stack para gestionar las peticiones de autenticación
        queue = newRequestQueue(context, username, password);

        JsonObjectRequest jsObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            ArrayList<Edar> waterPurified = new ArrayList<>();
                            JSONArray edars = response.getJSONArray("edars");
                            JSONArray valores = response.getJSONArray("valores");
                            // The length comes from edars. A shorter valores array throws
                            // JSONException at its first missing index, and the whole list is
                            // replaced by a failure broadcast. An empty edars array yields an
                            // empty success list.
                            for(int i = 0; i < edars.length(); i++){
                                String edar = edars.getString(i);
                                String valor = valores.getString(i);
                                waterPurified.add(new Edar(edar, valor));
                            }
                            sendIntentWaterPurified(0, "", waterPurified);
                        } catch(JSONException je){
                            sendIntentWaterPurified(1, je.getMessage(), null);
                            je.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Same error mapping as sendRequestWaterDelivered, ClientError included.
                if(error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof ClientError){
                    sendIntentWaterPurified(1, "TimeoutError", null);
                } else if(error instanceof AuthFailureError){
                    sendIntentWaterPurified(1, "AuthFailureError", null);
                } else {
                    sendIntentWaterPurified(1, error.getMessage(), null);
                }
            }
        });

        queue.add(jsObjReq);
    }

    /**
     * Parses the same edars and valores shape as sendRequestWaterPurified and differs only in the
     * dato value and the broadcast it sends.
     */
    public void sendRequestWaterReused(Context context){

        m_context = context;
        sharedPref = m_context.getSharedPreferences(
                m_context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        String url = sharedPref.getString(context.getString(R.string.server_address_preference), context.getString(R.string.server_address_default));
        url += context.getString(R.string.water_data_url);
        url += "?dato=";
        url += context.getString(R.string.water_reused_url);
        String username = sharedPref.getString(context.getString(R.string.email_preference), "");
        String password = sharedPref.getString(context.getString(R.string.password_preference), "");

        // Crear la cola de requests, con el stack para gestionar las peticiones de autenticación
        queue = newRequestQueue(context, username, password);

        JsonObjectRequest jsObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            ArrayList<Edar> waterReused = new ArrayList<>();
                            JSONArray edars = response.getJSONArray("edars");
                            JSONArray valores = response.getJSONArray("valores");
                            for(int i = 0; i < edars.length(); i++){
                                String edar = edars.getString(i);
                                String valor = valores.getString(i);
                                waterReused.add(new Edar(edar, valor));
                            }
                            sendIntentWaterReused(0, "", waterReused);
                        } catch(JSONException je){
                            sendIntentWaterReused(1, je.getMessage(), null);
                            je.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if(error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof ClientError){
                    sendIntentWaterReused(1, "TimeoutError", null);
                } else if(error instanceof AuthFailureError){
                    sendIntentWaterReused(1, "AuthFailureError", null);
                } else {
                    sendIntentWaterReused(1, error.getMessage(), null);
                }
            }
        });

        queue.add(jsObjReq);
    }

    /**
     * Builds the weekly series for the graph; fechas supplies the date for the value at the same
     * index.
     */
    public void sendRequestWaterConsumed(Context context){

        m_context = context;
        sharedPref = m_context.getSharedPreferences(
                m_context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        String url = sharedPref.getString(context.getString(R.string.server_address_preference), context.getString(R.string.server_address_default));
        url += context.getString(R.string.water_data_url);
        url += "?dato=";
        url += context.getString(R.string.water_consumed_weekly_url);
        String username = sharedPref.getString(context.getString(R.string.email_preference), "");
        String password = sharedPref.getString(context.getString(R.string.password_preference), "");

        // Crear la cola de requests, con el stack para gestionar las peticiones de autenticación
        queue = newRequestQueue(context, username, password);

        JsonObjectRequest jsObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            ArrayList<WeeklyValue> weeklyValues = new ArrayList<>();
                            JSONArray valores = response.getJSONArray("valores");
                            JSONArray fechas = response.getJSONArray("fechas");
                            // Iteration follows valores, so its length sets the number of points.
                            // For example, five values with five dates give five WeeklyValue
                            // entries, while five values with four dates fail at index 4 with
                            // JSONException.
                            for(int i = 0; i < valores.length(); i++){
                                String valor = valores.getString(i);
                                String date = fechas.getString(i);
                                weeklyValues.add(new WeeklyValue(valor, date));
                            }
                            // Tab 0 goes with success and tab 1 with every failure branch.
                            sendIntentWeeklyGraph(0, "", weeklyValues, 0);
                        } catch(JSONException je){
                            sendIntentWeeklyGraph(1, je.getMessage(), null, 1);
                            je.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if(error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof ClientError){
                    sendIntentWeeklyGraph(1, "TimeoutError", null, 1);
                } else if(error instanceof AuthFailureError){
                    sendIntentWeeklyGraph(1, "AuthFailureError", null, 1);
                } else {
                    sendIntentWeeklyGraph(1, error.getMessage(), null, 1);
                }
            }
        });

        queue.add(jsObjReq);
    }

    /**
     * Tells the server that one alarm has been received, appending the alarm id as idAlarma;
     * sendRequestSetAck builds its URL the same way against alarm_ack_url.
     */
    public void sendRequestSetReceived(Context context, AlarmItem alarm) {

        m_context = context;
        sharedPref = m_context.getSharedPreferences(
                m_context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        String url = sharedPref.getString(context.getString(R.string.server_address_preference), context.getString(R.string.server_address_default));
        url += context.getString(R.string.alarm_received_url);
        url += "?idAlarma=";
        url += alarm.getID();
        String username = sharedPref.getString(context.getString(R.string.email_preference), "");
        String password = sharedPref.getString(context.getString(R.string.password_preference), "");


        // Crear la cola de requests, con el stack para gestionar las peticiones de autenticación
        queue = newRequestQueue(context, username, password);

        // Empty credentials stop the unused queue and report failure on the alarm list action
        // rather than on an action of its own.
        if (password.compareTo("") != 0 && username.compareTo("") != 0) {

            // La respuesta y los errores de esta petición se ignoran
            JsonObjectRequest jsObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        // Even though both listeners do nothing, delivery still triggers the
                        // finish listener, which stops this call's queue.
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

            queue.add(jsObjReq);
        } else {
            queue.stop();
            sendIntentAlarmList(1, "AuthFailureError", null);
        }
    }

    /**
     * Acknowledges an alarm. Success is broadcast on the alarmack action with the alarm id, while
     * every failure, including missing credentials, goes out on the alarm list action with no
     * alarm id.
     */
    public void sendRequestSetAck(Context context, String alarmId) {
        m_context = context;
        sharedPref = m_context.getSharedPreferences(
                m_context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        String url = sharedPref.getString(context.getString(R.string.server_address_preference), context.getString(R.string.server_address_default));
        url += context.getString(R.string.alarm_ack_url);
        url += "?idAlarma=";
        url += alarmId;
        String username = sharedPref.getString(context.getString(R.string.email_preference), "");
        String password = sharedPref.getString(context.getString(R.string.password_preference), "");


        // Crear la cola de requests, con el stack para gestionar las peticiones de autenticación
        queue = newRequestQueue(context, username, password);

        if (password.compareTo("") != 0 && username.compareTo("") != 0) {

            JsonObjectRequest jsObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // alarmId is captured from the parameter, so each queued
                            // acknowledgement reports the id it was built for, even when several
                            // run at once.
                            sendIntentAlarmAck(0, "", alarmId);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Timeouts and lost connections map to "TimeoutError" here, with no offline
                    // fallback as in sendRequestAlarms.
                    if(error instanceof TimeoutError || error instanceof NoConnectionError){
                        sendIntentAlarmList(1, "TimeoutError", null);
                    } else if(error instanceof AuthFailureError){
                        sendIntentAlarmList(1, "AuthFailureError", null);
                    } else {
                        sendIntentAlarmList(1, error.getMessage(), null);
                    }
                }
            });

            queue.add(jsObjReq);
        } else {
            // Same handling as the other credential checks: the unused queue is stopped and
            // AuthFailureError is broadcast.
            queue.stop();
            sendIntentAlarmList(1, "AuthFailureError", null);
        }
    }
}
