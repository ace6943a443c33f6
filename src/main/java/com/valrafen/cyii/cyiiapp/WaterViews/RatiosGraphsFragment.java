/*
 * Shows three weekly bar charts, one at a time, switched by three image buttons that set
 * tabSelected and toggle chart visibility. onCreateView fills every chart with fixed sample
 * entries through initializeChart, which also fixes each chart's y range and the weekday labels on
 * the x axis. On each resume the fragment registers broadcastReceiver for WATER_WEEKLY and, when
 * tab 0 is selected, asks WinccCommunicator for consumed water. A successful tab-0 broadcast
 * replaces the first chart's data through reloadGraph, and any error is shown in a Snackbar. The
 * receiver is unregistered in onPause, the Volley queue is stopped in onDestroy, and the host
 * context must implement OnFragmentInteractionListener.
 */
package com.valrafen.cyii.cyiiapp.WaterViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.valrafen.cyii.cyiiapp.Classes.Digest.HttpDigestStack;
import com.valrafen.cyii.cyiiapp.Classes.WeeklyValue;
import com.valrafen.cyii.cyiiapp.R;
import com.valrafen.cyii.cyiiapp.WinccCommunicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RatiosGraphsFragment extends Fragment {

    /**
     * Action for the IntentFilter registered in onResume; only broadcasts carrying this action
     * reach broadcastReceiver.
     */
    public static final String WATER_WEEKLY =  "com.valrafen.cyiiapp.consumedweekly";

    BarChart chartConsumedCitizen, chartPurified, chartRegenerated;

    ArrayList<WeeklyValue> waterConsumed, waterPurified, waterReused;

    private TextView date;

    private View mProgressView;

    RequestQueue queue;

    /**
     * Index of the visible chart: 0 first, 1 purified, 2 regenerated. The buttons write it and
     * onResume reads it to choose which request to send.
     */
    int tabSelected = 0;

    SharedPreferences sharedPref;


    private OnFragmentInteractionListener mListener;


    /**
     * Registered without a Handler, so Android delivers onReceive on the main thread and it can
     * update the charts and show Snackbars directly.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                Bundle bundle = intent.getExtras();
                if (bundle!=null) {
                    String errorString = bundle.getString("errorString","");
                    // A missing errorCode defaults to 1, so it counts as a failure; only an
                    // explicit 0 is treated as success.
                    if (bundle.getInt("errorCode",1)==0){
                        // A missing tab extra defaults to 0; for tabs 1 and 2 the message is
                        // accepted but nothing on screen changes.
                        switch (bundle.getInt("tab",0)){
                            case 0:
                                // If the extra is absent, null reaches reloadGraph, whose size()
                                // call throws a NullPointerException that the catch below absorbs.
                                waterConsumed = (ArrayList<WeeklyValue>) bundle.getSerializable("weeklyValues");
                                reloadGraph(waterConsumed);
                                break;
                            case 1:
                                break;
                            case 2:
                                break;
                        }
                    }
                    else{
                        // The two recognised error names get localized messages; any other text is
                        // shown to the user verbatim.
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

    public RatiosGraphsFragment() {
    }

    /**
     * Creates the fragment with an empty argument bundle; nothing from the parameters is stored.
     */
    public static RatiosGraphsFragment newInstance(String param1, String param2) {
        RatiosGraphsFragment fragment = new RatiosGraphsFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;

    }

    /**
     * getActivity() is usable here because onCreate runs after onAttach. The queue built on
     * HttpDigestStack lives until onDestroy stops it.
     */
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
        // Registered on each resume and unregistered on each pause.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter(WATER_WEEKLY));
        // The receiver is registered just above, before the request, so a WATER_WEEKLY broadcast
        // answering it finds the receiver in place. Tabs 1 and 2 send nothing.
        switch (tabSelected){
            case 0:
                WinccCommunicator.getInstance().sendRequestWaterConsumed(getContext());
                break;
            case 1:
                break;
            case 2:
                break;
            default:
                break;
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ratio_graphs, container, false);

        chartConsumedCitizen = (BarChart) rootView.findViewById(R.id.chart_consumed_citizen);
        chartPurified = (BarChart) rootView.findViewById(R.id.chart_purified_consumed);
        chartRegenerated = (BarChart) rootView.findViewById(R.id.chart_regenerated_purified);

        //TODO: logic for dates. And by now some example content.

        Resources resources = getResources();

        // x values 1 to 7 are weekday positions that the axis formatter turns into weekArr[x - 1];
        // the y values 161 to 287 all fit the 0–400 range passed below.
        List<BarEntry> entries = new ArrayList<>();
        entries.add(new BarEntry(1f, 256f));
        entries.add(new BarEntry(2f, 173f));
        entries.add(new BarEntry(3f, 218f));
        entries.add(new BarEntry(4f, 205f));
        entries.add(new BarEntry(5f, 287f));
        entries.add(new BarEntry(6f, 283f));
        entries.add(new BarEntry(7f, 161f));

        initializeChart(chartConsumedCitizen, entries, 0f, 400f, 1f, resources.getString(R.string.label_cubicmeter_citizen));

        entries = new ArrayList<>();
        entries.add(new BarEntry(1f, 86f));
        entries.add(new BarEntry(2f, 83f));
        entries.add(new BarEntry(3f, 88f));
        entries.add(new BarEntry(4f, 90.5f));
        entries.add(new BarEntry(5f, 88.7f));
        entries.add(new BarEntry(6f, 88.3f));
        entries.add(new BarEntry(7f, 86.1f));

        // Percentage charts use an 80–100 axis, so values under 80 fall outside the drawn range;
        // the samples here, 83 to 98.7, all fit.
        initializeChart(chartPurified, entries, 80f, 100f, 1f, resources.getString(R.string.label_percentage));

        entries = new ArrayList<>();
        entries.add(new BarEntry(1f, 96f));
        entries.add(new BarEntry(2f, 93f));
        entries.add(new BarEntry(3f, 88f));
        entries.add(new BarEntry(4f, 80.5f));
        entries.add(new BarEntry(5f, 98.7f));
        entries.add(new BarEntry(6f, 98.3f));
        entries.add(new BarEntry(7f, 82.1f));

        initializeChart(chartRegenerated, entries, 80f, 100f, 1f, resources.getString(R.string.label_percentage));


        mProgressView = rootView.findViewById(R.id.graph_progress);
        ImageButton imageButton, imageButton2, imageButton3;
        imageButton = (ImageButton) rootView.findViewById(R.id.button);
        imageButton2 = (ImageButton) rootView.findViewById(R.id.button2);
        imageButton3 = (ImageButton) rootView.findViewById(R.id.button3);

        // Choosing a tab only switches visibility and records the index; data for the new tab is
        // requested only at the next onResume.
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tabSelected = 0;
                chartConsumedCitizen.setVisibility(View.VISIBLE);
                chartPurified.setVisibility(View.GONE);
                chartRegenerated.setVisibility(View.GONE);
            }
        });

        imageButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tabSelected = 1;
                chartConsumedCitizen.setVisibility(View.GONE);
                chartPurified.setVisibility(View.VISIBLE);
                chartRegenerated.setVisibility(View.GONE);
            }
        });

        imageButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tabSelected = 2;
                chartConsumedCitizen.setVisibility(View.GONE);
                chartPurified.setVisibility(View.GONE);
                chartRegenerated.setVisibility(View.VISIBLE);
            }
        });


        return rootView;
    }

    private int getToDayOfTheWeek() {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        //Monday day id 2. Sunday day id 1
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Only the first chart's data is replaced. Its axis limits and weekday formatter from
     * initializeChart stay in place, so values above 400 are cut off. An empty list gives an empty
     * data set.
     */
    private void reloadGraph(ArrayList<WeeklyValue> weeklyValues){

        List<BarEntry> entries = new ArrayList<>();

        int weekDay;

        for (int i = 0; i < weeklyValues.size(); i++) {
            // Values may use a decimal comma, e.g. "12,5" becomes "12.5" and parses to 12.5f; any
            // other bad text throws NumberFormatException into the receiver's catch.
            String value = weeklyValues.get(i).getValue().replace(",",".");
            // The last value is yesterday's. Example: on Wednesday (4) with 7 values, i = 0 gives
            // (4-7-6-2) mod 7 + 1 = 4 (Wednesday), and i = 6 gives (4-7-0-2) mod 7 + 1 = 3 (Tuesday).
            weekDay = ((getToDayOfTheWeek() - weeklyValues.size() - (weeklyValues.size() - i - 1) - 2) % 7 + 7) % 7 + 1;
            // The formatter reads weekArr[x - 1], so x runs from 1 to 7.
            entries.add(new BarEntry(weekDay, Float.parseFloat(value)));
        }

        Resources resources = getResources();
        BarDataSet set = new BarDataSet(entries, resources.getString(R.string.label_cubicmeter_citizen));
        set.setColor(getResources().getColor(R.color.colorCanalDarkBlue));
        set.setValueTextColor(getResources().getColor(android.R.color.black));

        BarData data = new BarData(set);

        //Set info to the graphic
        chartConsumedCitizen.setData(data);
        chartConsumedCitizen.invalidate();

    }

    /**
     * Configures axes and installs a single data set. min and max clamp the y axis, granularity
     * sets its step, and title becomes the data set's label.
     */
    private void initializeChart(BarChart chart, List<BarEntry> entries, float min, float max, float granularity, String title){

        chart.setDoubleTapToZoomEnabled(false);

        chart.setDrawGridBackground(false);
        chart.getDescription().setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        // With a step of 1 the formatter only receives whole positions, so the (int) cast in it
        // maps each label to exactly one weekday.
        xAxis.setGranularity(1f);        // minimum axis-step (interval) is 1
        xAxis.setGranularityEnabled(true);

        final String[] weekArr = getResources().getStringArray(R.array.week_days);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // x values must stay between 1 and weekArr.length; a value of 0 or one past the
                // array would throw ArrayIndexOutOfBoundsException.
                return weekArr[(int)value - 1];
            }
        });

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularity(granularity);
        leftAxis.setAxisMinimum(min);
        leftAxis.setAxisMaximum(max);
        YAxis rightAxis = chart.getAxisRight();
        // The right axis is hidden, so the only y labels and grid are on the left.
        rightAxis.setEnabled(false);

        BarDataSet set = new BarDataSet(entries, title);
        set.setColor(getResources().getColor(R.color.colorCanalDarkBlue));
        set.setValueTextColor(getResources().getColor(android.R.color.black));


        BarData data = new BarData(set);

        chart.setData(data);

        chart.invalidate();
    }

    /**
     * Does nothing while detached, because onDetach clears mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Attaching to a host that does not implement OnFragmentInteractionListener fails at once with
     * a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        // The exception is caught when the receiver is not registered.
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
        // The queue is always created in onCreate, so it is non-null here.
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
}
