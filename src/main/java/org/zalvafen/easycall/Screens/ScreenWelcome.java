package org.zalvafen.easycall.Screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zalvafen.easycall.R;

public class ScreenWelcome extends DialogFragment {
    ScreenWelcomeListener screenWelcomeListener;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.screen_welcome, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Instantiate the ScreenWelcomeListener so we can send events to the host
            screenWelcomeListener = (ScreenWelcomeListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ScreenWelcomeListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Neither button dismisses anything itself beyond the default dialog close. Each passes
        // this fragment to the host, which decides what follows.
        builder.setPositiveButton("Go", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        screenWelcomeListener.onDialogPositiveClick(ScreenWelcome.this);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        screenWelcomeListener.onDialogNegativeClick(ScreenWelcome.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Implemented by the activity that shows this dialog, which receives the Go and Cancel
     * choices.
     */
    public interface ScreenWelcomeListener {
        public void onDialogPositiveClick(DialogFragment dialog);

        public void onDialogNegativeClick(DialogFragment dialog);
    }
}
