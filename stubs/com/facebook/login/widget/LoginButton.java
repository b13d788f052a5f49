// Stand-in for the Facebook SDK's LoginButton (a sign-in service, not rebuilt): a button whose
// click logs in with the read permissions given, for the fragment given.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private Fragment mFragment;
    private List<String> mPermissions = new ArrayList<String>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginClick(view);
            }
        });
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        mPermissions = new ArrayList<String>(permissions);
    }

    public LoginManager getLoginManager() {
        return LoginManager.getInstance();
    }

    /**
     * This always logs in, whereas Facebook's button offers logout once a user is logged in.
     */
    protected void onLoginClick(View view) {
        getLoginManager().logInWithReadPermissions(mFragment, mPermissions);
    }
}
