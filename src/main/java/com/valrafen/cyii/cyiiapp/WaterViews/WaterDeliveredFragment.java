package com.valrafen.cyii.cyiiapp.WaterViews;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.valrafen.cyii.cyiiapp.Classes.Digest.HttpDigestStack;
import com.valrafen.cyii.cyiiapp.Classes.WaterDeliver;
import com.valrafen.cyii.cyiiapp.R;
import com.valrafen.cyii.cyiiapp.Utils;
import com.valrafen.cyii.cyiiapp.WinccCommunicator;

import java.util.ArrayList;

/**
 * A  {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * interface to handle interaction events.
 * Use the {@link WaterDeliveredFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class WaterDeliveredFragment extends Fragment {

    /**
     * Action string the receiver is registered for. A broadcast reaches this fragment only if it
     * carries exactly this value.
     */
    public static final String WATER_DELIVERED = "com.valrafen.cyiiapp.waterdelivered";

    RequestQueue queue;

    private OnFragmentInteractionListener mListener;
    SharedPreferences sharedPref;

    private View mProgressView;
    private View mListView;
    private TextView date;
    private View mFrameView;
    ArrayList<WaterDeliver> waterDelivered;
    /**Configura i gestiona el Broadcast Receiver que recibirá las peticiones al lanzar un intent de
     * la actividad principal para realizar peticiones al servidor
     **/
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Registered without a handler, so this runs on the main thread and may touch views
        // directly. Any exception here is caught and only printed, including a failed cast or an
        // empty list.
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // Called with false before any branch, so it runs for success and errors alike.
                Utils.showProgress(context, false, mProgressView, mListView);

                /*Obtengo la información del intent.*/
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    /*Obtengo el tipo de error, con valor predeterminado a uno.*/

                    String errorS = bundle.getString("errorString", "");
                    // The default of 1 means a broadcast without "errorCode" is treated as a
                    // failure, never as data.
                    int errorI = bundle.getInt("errorCode", 1);
                    if (errorI==0){
                        // Unchecked cast. A missing "waterDelivered" extra gives null, and
                        // reloadWaterList then throws into the catch below.
                        waterDelivered = (ArrayList<WaterDeliver>) bundle.getSerializable("waterDelivered");
                        reloadWaterList(waterDelivered);

                    }else if (errorS.compareTo("TimeoutError")==0){
                        Snackbar.make(mProgressView, getString(R.string.error_network_timeout), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }else if (errorS.compareTo("AuthFailureError")==0){
                        Snackbar.make(mProgressView, getString(R.string.error_user_password_invalid), Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }else{
                        // Shows errorS as it stands, so an absent "errorString" gives an empty
                        // Snackbar.
                        Snackbar.make(mProgressView, errorS, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                } else {
                    Log.w("notifierReceiver", "No error string");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public WaterDeliveredFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @return A new instance of fragment WaterDeliveredFragment.
     */
    public static WaterDeliveredFragment newInstance(String param1, String param2) {
        // The parameters are ignored and the arguments Bundle stays empty.
        WaterDeliveredFragment fragment = new WaterDeliveredFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        sharedPref = this.getActivity().getSharedPreferences(
                getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);

        /*Cola de peticiones al servidor*/
        queue = Volley.newRequestQueue(getActivity(), new HttpDigestStack());
    }

    @Override
    public void onResume(){
        // Registered before the request is sent so the reply broadcast cannot arrive while nothing
        // is listening.
        this.getActivity().registerReceiver(broadcastReceiver, new IntentFilter(WaterDeliveredFragment.WATER_DELIVERED));
        WinccCommunicator.getInstance().sendRequestWaterDelivered(getContext());
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_water_delivered, container, false);
        mListView = view.findViewById(R.id.water_delivered_data);
        mFrameView = view.findViewById(R.id.frame_water_delivered);
        mProgressView = view.findViewById(R.id.water_delivered_progress);

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Any other host fails at attach time.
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
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. That case is logged and the pause continues.
            if (broadcastReceiver != null)
                this.getActivity().unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the queue created in onCreate. Nothing recreates it for this instance.
        queue.stop();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed does nothing once the fragment is detached.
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

    /**
     * Only the first element is shown, and an empty list throws IndexOutOfBoundsException. The
     * date goes into a child of mListView and the value into a child of mFrameView, so both views
     * from onCreateView must be present.
     */
    public void reloadWaterList(ArrayList<WaterDeliver> waterDelivered) {
        WaterDeliver water = waterDelivered.get(0);
        TextView date = (TextView) mListView.findViewById(R.id.water_delivered_date);
        date.setText(water.getDate());
        TextView value = (TextView) mFrameView.findViewById(R.id.accumulatedPercentageWater);
        value.setText(water.getValue());
    }
}
