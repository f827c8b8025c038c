/*
 * Wraps an indeterminate ProgressDialog in a DialogFragment. showDialog adds it under a fixed tag,
 * and dismissing it is left to the caller.
 */
package com.quadavan.privilege.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * An indeterminate progress dialog shown while a login runs; the caller dismisses it.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreateDialog runs once the fragment is attached, so getActivity gives the host for the
        // dialog.
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage("登录中...");
        return dialog;
    }

    public void showDialog(FragmentActivity activity) {
        // commitAllowingStateLoss lets this run after the activity has saved its state, though the
        // add may then be lost when that state is restored.
        activity.getSupportFragmentManager().beginTransaction().add(this, "progress_dialog").commitAllowingStateLoss();
    }
}
