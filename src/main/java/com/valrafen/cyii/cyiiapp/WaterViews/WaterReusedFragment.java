/*
 * Shows a map with five marker buttons and, on a tap, an AlertDialog naming the matching Edar
 * entry and its m³/día value, taken from a list kept in waterReused. onResume registers the
 * BroadcastReceiver for the WATER_REUSED action before asking WinccCommunicator for the data. The
 * reply broadcast carries errorCode, errorString and, when the code is 0, the serialized list. The
 * receiver stores the list for later taps or reports the failure in a Snackbar. onPause
 * unregisters the receiver and onDestroy stops the Volley queue made in onCreate.
 */
package com.valrafen.cyii.cyiiapp.WaterViews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.valrafen.cyii.cyiiapp.Classes.Digest.HttpDigestStack;
import com.valrafen.cyii.cyiiapp.Classes.Edar;
import com.valrafen.cyii.cyiiapp.R;
import com.valrafen.cyii.cyiiapp.Utils;
import com.valrafen.cyii.cyiiapp.WinccCommunicator;

import java.util.ArrayList;

/**
 * Activities that contain this fragment must implement the
 * interface to handle interaction events.
 * Use the {@link WaterReusedFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class WaterReusedFragment extends Fragment implements View.OnClickListener{

    /**
     * Action string used by the intent filter in onResume; only broadcasts with this exact action
     * reach the receiver.
     */
    public static final String WATER_REUSED = "com.valrafen.cyiiapp.waterreused";
    RequestQueue queue;

    private OnFragmentInteractionListener mListener;
    SharedPreferences sharedPref;

    private ImageView mapImage;
    private ImageButton marker1;
    private ImageButton marker2;
    private ImageButton marker3;
    private ImageButton marker4;
    private ImageButton marker5;

    private View mProgressView;
    private View mListView;
    private TextView date;
    /**
     * Holds the list from the most recent successful reply. It is null until then, which onClick
     * treats as having no data.
     */
    ArrayList<Edar> waterReused;
    DialogInterface.OnClickListener dialogClickListener;
    /**Configura i gestiona el Broadcast Receiver que recibirá las peticiones al lanzar un intent de
     * la actividad principal para realizar peticiones al servidor
     **/
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // Ends the waiting state before the extras are inspected, for failures as well as
                // successes. The progress view used is map_progress, assigned last in
                // onCreateView.
                Utils.showProgress(context, false, mProgressView, mListView);

                /*Obtengo la información del intent.*/
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    /*Obtengo el tipo de error, con valor predeterminado a uno.*/

                    String errorS = bundle.getString("errorString", "");
                    // errorCode defaults to 1 when absent, so success needs an explicit 0.
                    // errorString defaults to an empty string, which the last branch would show as
                    // an empty Snackbar.
                    int errorI = bundle.getInt("errorCode", 1);
                    if (errorI==0){
                        // The serialized extra is cast without a check. An absent key leaves the
                        // list null, so taps show the error text; a wrong type throws
                        // ClassCastException into the catch below.
                        waterReused = (ArrayList<Edar>) bundle.getSerializable("waterReused");
                        reloadWaterList(waterReused);

                    }else if (errorS.compareTo("TimeoutError")==0){
                        // TimeoutError and AuthFailureError get localized messages; other error
                        // names are displayed verbatim.
                        Snackbar.make(mProgressView, getString(R.string.error_network_timeout), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }else if (errorS.compareTo("AuthFailureError")==0){
                        Snackbar.make(mProgressView, getString(R.string.error_user_password_invalid), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }else{
                        Snackbar.make(mProgressView, errorS, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                } else {
                    Log.w("notifierReceiver", "No error string");
                }
            } catch (Exception e) {
                // Exceptions are printed and dropped, for example getString failing after the
                // fragment has detached, so a bad reply leaves the screen unchanged.
                e.printStackTrace();
            }
        }
    };

    public WaterReusedFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @return A new instance of fragment WaterReusedFragment.
     */
    public static WaterReusedFragment newInstance(String param1, String param2) {
        WaterReusedFragment fragment = new WaterReusedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // getActivity() is non-null here because onAttach has already run.
        sharedPref = this.getActivity().getSharedPreferences(
                getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);

        /*Cola de peticiones al servidor*/
        queue = Volley.newRequestQueue(getActivity(), new HttpDigestStack());
    }

    @Override
    public void onResume(){
        // The receiver is registered first so that a reply cannot arrive unheard. The request
        // repeats on every resume and replaces waterReused on success.
        this.getActivity().registerReceiver(broadcastReceiver, new IntentFilter(WaterReusedFragment.WATER_REUSED));
        WinccCommunicator.getInstance().sendRequestWaterReused(getContext());
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_water_reused, container, false);
        WinccCommunicator.getInstance().sendRequestWaterDelivered(getContext());
        mListView = view.findViewById(R.id.water_delivered_data);
        // Overwritten below by the map_progress lookup, which is the view showProgress and the
        // Snackbars actually use.
        mProgressView = view.findViewById(R.id.water_delivered_progress);

        mapImage = (ImageView) view.findViewById(R.id.lanzarote_map);
        // Five markers are looked up here; onClick distinguishes them by view id, so a new marker
        // also needs a case there.
        marker1 = (ImageButton) view.findViewById(R.id.santa_button);
        marker2 = (ImageButton) view.findViewById(R.id.arrecife_teguise);
        marker3 = (ImageButton) view.findViewById(R.id.arrecife_button);
        marker4 = (ImageButton) view.findViewById(R.id.tias_button);
        marker5 = (ImageButton) view.findViewById(R.id.playa_button);

        /*Asigno un listener a cada botón*/
        marker1.setOnClickListener(this);
        marker2.setOnClickListener(this);
        marker3.setOnClickListener(this);
        marker4.setOnClickListener(this);
        marker5.setOnClickListener(this);


        /*Listener para los botones del dialog; no realiza ninguna acción*/
        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Neither button constant triggers any action, and other values are ignored as
                // well.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Acepto la operación - no se hace nada
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        /*Vista del Progress Bar alterna con la vista del mapa cuando este esta esperando datos*/
        mProgressView = view.findViewById(R.id.map_progress);
        return view;

    }

    @Override
    public void onClick(View v) {

        // Creates a fresh dialog per tap and always shows it at the end. Unlike the purified map,
        // the braces make the else block explicit.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (waterReused==null)
            builder.setMessage(getActivity().getString(R.string.dialog_marker_error));
        else {
            switch(v.getId())
            {
                case R.id.santa_button:
                    // Each marker id is tied to one list index, 4 here, checked against size
                    // first. With four entries, size()>4 is false, so this marker shows the error
                    // text while indices 0 to 3 still work.
                    if (waterReused.size()>4) {
                        builder.setMessage(waterReused.get(4).getEdar() + ", " + waterReused.get(4).getValue()+" m³/día" );
                    }else{
                        builder.setMessage(getActivity().getString(R.string.dialog_marker_error));
                    }
                    break;

                case R.id.arrecife_button:
                    // Index 0 only needs a non-empty list; an empty one yields the error text
                    // rather than an IndexOutOfBoundsException.
                    if (waterReused.size()>0) {
                        builder.setMessage(waterReused.get(0).getEdar() + ", " + waterReused.get(0).getValue()+" m³/día");
                    }else{
                        builder.setMessage(getActivity().getString(R.string.dialog_marker_error));
                    }
                    break;


                case R.id.arrecife_teguise:
                    // Needs at least three entries. With a three-entry list, size 3 > 2 and the
                    // dialog shows entry 2 as getEdar(), a comma, getValue() and m³/día.
                    if (waterReused.size()>2) {
                        builder.setMessage(waterReused.get(2).getEdar() + ", " + waterReused.get(2).getValue()+" m³/día");
                    }else{
                        builder.setMessage(getActivity().getString(R.string.dialog_marker_error));
                    }
                    break;

                case R.id.tias_button:
                    if (waterReused.size()>1) {
                        builder.setMessage(waterReused.get(1).getEdar() + ", " + waterReused.get(1).getValue()+" m³/día" );
                    }else{
                        builder.setMessage(getActivity().getString(R.string.dialog_marker_error));
                    }
                    break;

                case R.id.playa_button:
                    if (waterReused.size()>3) {
                        builder.setMessage(waterReused.get(3).getEdar() + ", " + waterReused.get(3).getValue()+" m³/día");
                    }else{
                        builder.setMessage(getActivity().getString(R.string.dialog_marker_error));
                    }
                    break;


            }
        }
        // If the tapped id matched no case, the dialog still appears, but with no message.
        builder.show();

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement OnFragmentInteractionListener throws a
        // RuntimeException, so the host activity must implement it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        try {
            // IllegalArgumentException signals a receiver that was not registered; it is printed
            // and onPause still calls super.
            if (broadcastReceiver != null)
                this.getActivity().unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Halts the Volley queue built in onCreate; requests left on it are not processed
        // afterwards.
        queue.stop();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener makes onButtonPressed a no-op after detach.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void reloadWaterList(ArrayList<Edar> waterReused) {
        // Only replaces the stored reference without touching any view; the next marker tap reads
        // the new list.
        this.waterReused = waterReused;

    }
}
