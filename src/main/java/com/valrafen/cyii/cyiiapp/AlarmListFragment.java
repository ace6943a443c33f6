/*
 * Shows the alarm list in a list fragment: creating the view asks WinccCommunicator for alarms,
 * and the reply arrives as an ALARM_LIST broadcast whose serialized AlarmItem list is sorted and
 * bound through AlarmListAdapter. Tapping an unacknowledged row opens a confirmation dialog.
 * Confirming shows the spinner and asks WinccCommunicator to acknowledge that alarm, and the
 * ALARM_ACK broadcast that answers marks matching items acknowledged and rebuilds the list. The
 * alarms field is the state shared by the receivers, the click handler and ackAlarm, and both
 * receivers live from onCreateView until onDestroyView.
 */
package com.valrafen.cyii.cyiiapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.valrafen.cyii.cyiiapp.Classes.AlarmItem;
import com.valrafen.cyii.cyiiapp.Classes.Digest.HttpDigestStack;

import java.util.ArrayList;
import java.util.Comparator;

public class AlarmListFragment extends ListFragment {

    /**
     * Broadcast actions the two receivers filter on: one carries the loaded alarm list, the other
     * the result of an acknowledge request.
     */
    public static final String ALARM_LIST = "com.valrafen.cyiiapp.alarmlist";
    public static final String ALARM_ACK = "com.valrafen.cyiiapp.alarmack";
    private OnFragmentInteractionListener mListener; 

    /**
     * Spinner and list view captured in onCreateView and swapped by Utils.showProgress: the
     * spinner is shown when an ack is sent and hidden by either receiver.
     */
    private View mProgressView;
    private View mListView;
    RequestQueue queue;
    SharedPreferences sharedPref;
    ArrayAdapter<String> adapter;
    /**
     * Last list received with errorCode 0, null until then; ackAlarm and onListItemClick index
     * into it, so its order must match the rows shown.
     */
    ArrayList<AlarmItem> alarms;

    // Unacknowledged alarms first, then by descending ID
    public static Comparator<AlarmItem> AlarmSortingComparator = new Comparator<AlarmItem>() {
        @Override
        public int compare(AlarmItem item1, AlarmItem item2) {
            // Worked example: unacknowledged 5, acknowledged 9 and unacknowledged 7 sort as 7, 5,
            // 9, because the acknowledged flag decides first and the numeric ID only orders within
            // each group. IDs must parse as long, or parseLong throws NumberFormatException.
            Boolean b1 = item1.isAck(), b2 = item2.isAck();
            if(b1 == b2){
                if(Long.parseLong(item1.getID()) > Long.parseLong(item2.getID())) return -1; // Descending
                return 1;
            }
            else{
                if(!b1) return -1;
                else return 1;
            }
        }
    };
    /**
     * Handles the reply to the alarm list request: hides the spinner, then either rebuilds the
     * list from the "alarms" extra or shows a snackbar for the error.
     */
    private BroadcastReceiver broadcastAlarmListMessageReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context,Intent intent){
            try {
                // Stop progress spinner
                Utils.showProgress(getActivity().getApplicationContext(), false, mProgressView, mListView);
                Bundle extras = intent.getExtras();
                if(extras != null ) {
                    String errorString = extras.getString("errorString", "");
                    // A missing errorCode defaults to 1, so a reply without one is treated as a
                    // failure; a missing errorString becomes empty and is shown as is.
                    int error = extras.getInt("errorCode", 1);
                    if(error == 0){
                        alarms = (ArrayList<AlarmItem>) extras.getSerializable("alarms");
                        reloadAlarmList(alarms);
                    }
                    else if(errorString.compareTo("TimeoutError") == 0){
                        // Show loading failed error
                        Snackbar.make(mProgressView,getString(R.string.error_network_timeout),Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                    else if(errorString.compareTo("AuthFailureError") == 0){
                        // Show loading failed error
                        Snackbar.make(mProgressView,getString(R.string.error_user_password_invalid),Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                    else {
                        // Any other error text is shown raw rather than mapped to a string
                        // resource.
                        Snackbar.make(mProgressView, errorString, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
                else
                    Log.w("notifierReceiver", "No error string");
            }
            catch (Exception exception){
                // Any exception, such as a null activity when the reply arrives after the fragment
                // is detached, is only printed and the list stays as it was.
                exception.printStackTrace();
            }

        }
    };
    /**
     * Handles the reply to an acknowledge request with the same error mapping as the list
     * receiver; on success it marks the alarm named by the "alarmId" extra.
     */
    private BroadcastReceiver broadcastAlarmAckMessageReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context,Intent intent){
            try {
                // Stop progress spinner
                Utils.showProgress(getActivity().getApplicationContext(), false, mProgressView, mListView);
                Bundle extras = intent.getExtras();
                if(extras != null ) {
                    String errorString = extras.getString("errorString", "");
                    int error = extras.getInt("errorCode", 1);
                    if(error == 0){
                        String alarmId = extras.getString("alarmId");
                        ackAlarm(alarmId);
                    }
                    else if(errorString.compareTo("TimeoutError") == 0){
                        // Show loading failed error
                        Snackbar.make(mProgressView,getString(R.string.error_network_timeout),Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                    else if(errorString.compareTo("AuthFailureError") == 0){
                        // Show loading failed error
                        Snackbar.make(mProgressView,getString(R.string.error_user_password_invalid),Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                    else {
                        Snackbar.make(mProgressView, errorString, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
                else
                    Log.w("notifierReceiver", "No error string");
            }
            catch (Exception exception){
                exception.printStackTrace();
            }

        }
    };
    /**
     * Binds each AlarmItem to a freshly inflated alarm_item row; convertView is not reused, so
     * every call inflates a new view.
     */
    private class AlarmListAdapter extends ArrayAdapter<AlarmItem> {
        public AlarmListAdapter(Context context, int textViewResourceId,ArrayList<AlarmItem> listItems) {
            super(context, textViewResourceId,listItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            AlarmItem item = getItem(position);
            if(item != null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.alarm_item, null);
                TextView id = (TextView) view.findViewById(R.id.serviceTitle);
                id.setText(item.getID());
                TextView date = (TextView) view.findViewById(R.id.serviceTime);
                date.setText(item.getDate());
                TextView severity = (TextView) view.findViewById(R.id.serviceEvntDescription);
                severity.setText(item.getSeverityText());
                TextView desc = (TextView) view.findViewById(R.id.serviceServDescription);
                desc.setText(item.getDescription());
                TextView sts = (TextView) view.findViewById(R.id.serviceStatus);
                sts.setTextColor(item.getColorStatus());
                sts.setText(item.getTextStatus(getContext()));
                // setOnClickListener makes the row clickable even with a null listener, so the row
                // takes its own taps and ListView does not call onListItemClick for acknowledged
                // alarms, which keeps them from being acknowledged again.
                if(item.isAck())
                    view.setOnClickListener(null);
                // The alarm_item layout has a distance field this list does not use, so it is
                // hidden.
                TextView distanceServ = (TextView) view.findViewById(R.id.serviceDistanceToRanger);
                distanceServ.setVisibility(View.GONE);
                return view;
            }
            return null;
        }
    }


    /**
     * Arguments are an empty bundle; the fragment reads none.
     */
    public static AlarmListFragment newInstance() {
        AlarmListFragment fragment = new AlarmListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AlarmListFragment() {
        // Required empty public constructor
    }
    @Override
    public void onStart() {
        super.onStart();


    }
    @Override
    public void onResume() {

        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //-- Check if user is logged in
        sharedPref = this.getActivity().getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        // The logged_in flag in the app's private preferences decides the redirect: without it the
        // login screen is started and the main activity switches to the water view.
        boolean loggedIn = sharedPref.getBoolean(getString(R.string.logged_in), false);
        if (!loggedIn) {
            // If we are not logged in instantiate login activity
            Intent intent = new Intent("com.valrafen.nautilus");
            intent.setComponent(new ComponentName(getActivity().getPackageName(), LoginActivity.class.getName()));
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().getApplicationContext().startActivity(intent);
            ((MainActivity) getActivity()).navigationView.setCheckedItem(R.id.nav_water); // Returns to water view
            ((MainActivity) getActivity()).displayView(R.id.nav_water);
        }

        // Setup continues even when the login redirect ran, so the queue is still created.
        super.onCreate(savedInstanceState);
        // The queue sends HTTP through HttpDigestStack and is stopped in onDestroy.
        queue = Volley.newRequestQueue(this.getActivity(),new HttpDigestStack());


    }

    @Override
    public void onDestroy() {
        queue.stop();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_alarm, container, false);
        ListView alarmListView = (ListView) view.findViewById(android.R.id.list);
        // Empty placeholder so the list has an adapter before any reply arrives; reloadAlarmList
        // later replaces it through setListAdapter.
        adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1);
        alarmListView.setAdapter(adapter);
        // Start request
        WinccCommunicator.getInstance().sendRequestAlarms(getContext());
        // Registered once per view, as onDestroyView unregisters them
        getActivity().registerReceiver(broadcastAlarmListMessageReceiver,new IntentFilter(ALARM_LIST));
        getActivity().registerReceiver(broadcastAlarmAckMessageReceiver,new IntentFilter(ALARM_ACK));
        // Save the form and list views
        mListView=view.findViewById(android.R.id.list);
        mProgressView = view.findViewById(R.id.alarm_list_progress);

        return view;
    }

    // Forward interaction to the listener
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView(){
        // Stop broadcasts
        try {
            // Each unregister has its own try, so a receiver that is not registered, which throws
            // IllegalArgumentException, does not stop the other from being unregistered.
            if (broadcastAlarmListMessageReceiver != null) {
                getActivity().unregisterReceiver(broadcastAlarmListMessageReceiver);
            }
        }
        catch (IllegalArgumentException ia) {
            ia.printStackTrace();
        }
        try {
            if (broadcastAlarmAckMessageReceiver != null) {
                getActivity().unregisterReceiver(broadcastAlarmAckMessageReceiver);
            }
        }
        catch (IllegalArgumentException ia) {
            ia.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onButtonPressed does nothing once the fragment has no host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Only sends the request; the alarm is marked later, when the ALARM_ACK reply reports success
     * and the ack receiver calls ackAlarm.
     */
    private void acknowledgeAlarm(String alarmId){
        // Start progress spinner
        Utils.showProgress(getActivity().getApplicationContext(), true, mProgressView, mListView);
        // Send acknowledge to wincc
        WinccCommunicator.getInstance().sendRequestSetAck(getContext(), alarmId);
    }
    // Fill list from alarms array ========================
    public void reloadAlarmList(ArrayList<AlarmItem> alarms)
    {
        // ArrayAdapter.sort sorts the list it was built on, so alarms itself is reordered and
        // alarms.get(position) in onListItemClick matches the tapped row.
        AlarmListAdapter adapter = new AlarmListAdapter(getActivity(), R.layout.alarm_item,alarms);
        adapter.sort(AlarmSortingComparator);
        setListAdapter(adapter);
    }
    public void ackAlarm(String alarmId){
        // Every item whose ID equals alarmId is marked, so duplicates are all acknowledged; an
        // unknown ID marks nothing, but the list is still rebuilt.
        for(int r = 0; r < alarms.size(); r++) {
            if(alarms.get(r).getID().compareTo(alarmId)==0){
                alarms.get(r).setAck(true);
            }
        }
        // Rebuilding and resorting moves the acknowledged alarm below all unacknowledged ones, for
        // example acknowledging 7 in 7, 5, 9 gives 5, 9, 7.
        AlarmListAdapter adapter = new AlarmListAdapter(getActivity(), R.layout.alarm_item,alarms);
        adapter.sort(AlarmSortingComparator);
        setListAdapter(adapter);
    }
    // On click listener ========================
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The ID is read now and captured as final for the dialog callback, which runs later.
        final String selectedAlarmID = alarms.get(position).getID();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // acknowledge if ok is pressed
                        acknowledgeAlarm(selectedAlarmID);
                        break;
                    // Cancel closes the dialog without sending anything.
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.confirm_ack)).setPositiveButton(R.string.send, dialogClickListener)
                .setNegativeButton(R.string.cancel, dialogClickListener).show();

    }
}
