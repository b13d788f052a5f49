/*
 * Facebook LoginButton that reuses a still-valid stored access token instead of opening the login
 * screen, and that can be styled blue or white. The owner sets a LoginClickCallback; on each click
 * it receives either the reusable token or null, and null is followed by the standard login.
 * LoginFragment wires this callback to server registration.
 */
package com.lanvavik.sdk.im.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lanvavik.sdk.im.R;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;

public class MyLoginButton extends LoginButton {

    private static final boolean DEBUG = false;

    private static final String TAG = "MyLoginButton";

    public static final int STYLE_BLUE = 0;

    public static final int STYLE_WHITE = 1;

    private LoginClickCallback mLoginClickCallback;

    public MyLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tints the icon and text and picks the matching background selector; any value other than
     * STYLE_WHITE gives the blue style with white text.
     */
    public void setStyle(int style) {
        Drawable img = getResources().getDrawable(R.drawable.facebook);
        if (style == STYLE_WHITE) {
            img.setColorFilter(getResources().getColor(R.color.im_facebook_blue), PorterDuff.Mode.SRC_ATOP);
            setTextColor(getResources().getColor(R.color.im_facebook_blue));
            setBackgroundResource(R.drawable.selector_btn_facebook_white);
        } else {
            img.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            setTextColor(getResources().getColor(android.R.color.white));
            setBackgroundResource(R.drawable.selector_btn_facebook);
        }
        setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
    }

    protected boolean customStyle() {
        return true;
    }

    public void setLoginClickCallback(LoginClickCallback loginClickCallback) {
        this.mLoginClickCallback = loginClickCallback;
    }

    @Override
    protected void onLoginClick(View view) {
        // A stored token is reused while it has not expired; otherwise the old session is logged
        // out and a new login starts.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            String accessTokenString = accessToken.getToken();
            if (!TextUtils.isEmpty(accessTokenString) && !accessToken.isExpired()) {
                if (mLoginClickCallback != null) {
                    mLoginClickCallback.onLoginClick(accessTokenString);
                }
                return;
            }
            // Log out of the current session before logging in again
            LoginManager loginManager = getLoginManager();
            loginManager.logOut();
        }
        // The null notice comes before super.onLoginClick, so the owner hears of the click before
        // Facebook's login flow starts.
        if (mLoginClickCallback != null) {
            mLoginClickCallback.onLoginClick(null);
        }
        super.onLoginClick(view);
    }

    /**
     * Receives the reused token, or null when a new Facebook login is about to begin.
     */
    public interface LoginClickCallback {
        void onLoginClick(String accessToken);
    }
}
