/*
 * Shows a layout with one logout button; a click asks AccountApi, built on the application
 * context, to log out. onCreate and onDestroy only call the superclass.
 */
package com.lanvavik.sdk.im.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavik.sdk.im.R;
import com.lanvavik.sdk.im.api.account.AccountApi;

public class LogoutFrament extends Fragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.logout_fragment, container, false);
        view.findViewById(R.id.logout_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.logout_button) {
            Activity activity = getActivity();
            // A click after the fragment has detached finds no activity and is ignored.
            if (activity == null) {
                return;
            }
            // A new AccountApi is made for each click, from the application context rather than
            // the activity.
            AccountApi accountApi = new AccountApi(activity.getApplicationContext());
            accountApi.onLogout();
        }
    }
}
