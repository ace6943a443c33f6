/*
 * Shows accumulated water as a percentage text, a cubic metre total and a drop image whose fill is
 * animated up to that percentage. Requests go through WinccCommunicator from onCreateView and on
 * each resume. A WATER_ACCUMULATED broadcast with errorCode 0 hands its list to
 * reloadAccumulatedWater, which reads the first element and calls updateDropValues.
 * updateDropValues sets both texts and posts an AnimateProgress runnable that raises the
 * FillDrawable's fill step by step, while error broadcasts show Snackbars. The receiver is
 * registered in onResume and unregistered in onPause, and the Volley queue is stopped in
 * onDestroy.
 */
package com.valrafen.cyii.cyiiapp.WaterViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.valrafen.cyii.cyiiapp.Classes.WaterAccumulated;
import com.valrafen.cyii.cyiiapp.R;
import com.valrafen.cyii.cyiiapp.WinccCommunicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.noties.filldrawable.FillDrawable;
import ru.noties.filldrawable.FillImageView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WaterAccumulatedFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WaterAccumulatedFragment extends Fragment{

    //TODO Implement subscribed client requests to this view.

    //This class uses the FillDrawable library to implement the filled up drop.

    public static final String WATER_ACCUMULATED =  "com.valrafen.cyiiapp.wateraccumulated";

    private TextView date;
    private FillImageView dropFillView;
    TextView quantityView , totalAccumulatedWater;
    FillDrawable fillDrawable;

    private OnFragmentInteractionListener mListener;

    private View mProgressView;

    RequestQueue queue;

    SharedPreferences sharedPref;

    ArrayList<WaterAccumulated> waterAccumulated;

    /**
     * Runs on the main thread, which is also where updateDropValues creates its Handler. A missing
     * errorCode defaults to 1 and counts as a failure.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                Bundle bundle = intent.getExtras();
                if (bundle!=null) {
                    String errorString = bundle.getString("errorString","");
                    if (bundle.getInt("errorCode",1)==0){
                        // A missing extra or an empty list makes reloadAccumulatedWater throw, and
                        // the catch below prints and drops it.
                        waterAccumulated = (ArrayList<WaterAccumulated>) bundle.getSerializable("waterAccumulated");
                        reloadAccumulatedWater(waterAccumulated);
                        //TODO: inform the user that his request was delivered successfully.
                    }
                    else{
                        if (errorString.compareTo("TimeoutError") == 0) {
                            // time out error
                            Snackbar.make(mProgressView, getString(R.string.error_network_timeout), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else if (errorString.compareTo("AuthFailureError") == 0) {
                            // wrong login credentials
                            Snackbar.make(mProgressView, getString(R.string.error_user_password_invalid), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else {
                            Snackbar.make(mProgressView, errorString, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    }
                }
                else{
                    Log.w("notifierReceiver", "No error string");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

    };

    public WaterAccumulatedFragment() {
    }

    public static WaterAccumulatedFragment newInstance(String param1, String param2) {
        WaterAccumulatedFragment fragment = new WaterAccumulatedFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //get a private shared preferences
        sharedPref =  getActivity().getSharedPreferences(
                getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        super.onCreate(savedInstanceState);

        //client login
        queue = Volley.newRequestQueue(getActivity(), new HttpDigestStack());
    }

    @Override
    public void onResume() {
        // Like the ratios fragment, the receiver is unregistered in onPause.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter(WATER_ACCUMULATED));
        // The receiver is registered just above, before the request, so a broadcast answering this
        // request can be received.
        WinccCommunicator.getInstance().sendRequestWaterAccumulated(getContext());
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_water_accumulated, container, false);


        quantityView = (TextView) rootview.findViewById(R.id.accumulatedPercentageWater);
        totalAccumulatedWater = (TextView) rootview.findViewById(R.id.accumulatedCubicWater);
        dropFillView = (FillImageView) rootview.findViewById(R.id.fillDrop);
        mProgressView = rootview.findViewById(R.id.water_accumulated_progress);

        // This request goes out as soon as the views exist, before onResume registers the
        // receiver; onResume then sends another.
        WinccCommunicator.getInstance().sendRequestWaterAccumulated(getContext());

        return rootview;

    }

    /**
     * percent is on a 0–100 scale and is shown as float text, e.g. 62.5f gives "62.5 %". The
     * animation gets it as a fraction, here 0.625.
     */
    private void updateDropValues(final float percent, int total) {
        quantityView.setText(percent+" %");
        totalAccumulatedWater.setText(total+" m3");
        final List<FillDrawable> drawables = new ArrayList<>();
        // The view's drawable must be a FillDrawable, or this cast throws ClassCastException.
        drawables.add(0, (FillDrawable) dropFillView.getFillDrawable());
        final Handler mHandler = new Handler();
        final AnimateProgress runnable = new AnimateProgress(mHandler, new AnimateProgress.OnProgressChange() {
            @Override
            public void onProgressChange(float percent) {
                for (FillDrawable drawable : drawables) {
                    drawable.setFillPercent(percent);
                }
            }
        }, percent/100);


        // The first step runs on a later pass of the main loop; every following step is posted by
        // the runnable itself.
        mHandler.post(runnable);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        try {
            if (broadcastReceiver != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        queue.stop();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void reloadAccumulatedWater(ArrayList<WaterAccumulated> watAccumulated) {
        waterAccumulated = watAccumulated;
        // Only the first element is used. With percentage "62,5" and value "1200" the texts become
        // "62.5 %" and "1200 m3". The value must be whole-number text, or Integer.parseInt throws.
        WaterAccumulated waterAcc = waterAccumulated.get(0);
        updateDropValues(Float.parseFloat(waterAcc.getPercentage().replace(",",".")), Integer.parseInt(waterAcc.getValue()));
    }

    /**
     * Animates the fill over the last ten percentage points before the target, one point per step,
     * with each step delayed 50 to 99 ms.
     */
    private static class AnimateProgress implements Runnable {

        //definition of object & variables
        private final Handler mHandler;
        private final Random mRandom;
        private final OnProgressChange mOnProgressChange;
        boolean isGrowing = true;
        int runs;
        private final float start = 0;
        /**
         * One percentage point as a fraction; since start is 0, each reported value equals runs /
         * 100.
         */
        private final float mPercent = 1f / 100;
        private float fillPercentage;


        //function which set the fillpercentage & the handler for the water drop animation
        public AnimateProgress(final Handler handler, final OnProgressChange onProgressChange, float fillPercent) {

            mHandler = handler;
            mOnProgressChange = onProgressChange;
            mRandom = new Random();
            fillPercentage = fillPercent;
            // Starts ten points below the target, e.g. fillPercent 0.75 gives runs 65.
            runs = (int) (fillPercentage * 100) - 10;
        }

        //Function which runs the animation step by step until the filling percentage is reached.
        @Override
        public void run() {
            // The step that reaches the target reports it and stops without posting again.
            if (isGrowing && ++runs >= (int) (fillPercentage * 100)) {
                // Tracing 0.75: calls 1 to 9 raise runs to 66 through 74 and report 0.66 to 0.74.
                // Call 10 raises runs to 75, reports 0.75 and posts nothing more.
                isGrowing = false;
                runs = (int) (fillPercentage * 100);
                mOnProgressChange.onProgressChange(start + mPercent * runs);
            } else {
                // nextInt(50) returns 0 to 49, so each delay is between 50 and 99 ms.
                final int delay = 50 + mRandom.nextInt(50);
                mOnProgressChange.onProgressChange(start + mPercent * runs);

                mHandler.postDelayed(this, delay);
            }
        }

        //custom made onProgressChange-Listener
        interface OnProgressChange {
            /**
             * Receives the fill as a fraction between 0 and 1 and is called on the Handler's
             * thread.
             */
            void onProgressChange(float percent);
        }
    }
}
