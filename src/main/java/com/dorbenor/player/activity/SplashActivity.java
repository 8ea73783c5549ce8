/*
 * Splash screen that animates the logo and gates entry to MainActivity behind a permission
 * request. onCreate starts both logo animations, fills the list of four permissions and creates
 * the PermissionHelper. If all four are already held it proceeds at once; otherwise
 * onContinueButtonClicked, a View handler, has to be called. The helper's callback opens
 * MainActivity whatever the grant result, and it only hears of a result because
 * onRequestPermissionsResult forwards it. Every intent started from here gets the reorder-to-front
 * flag.
 */
package com.dorbenor.player.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import com.dorbenor.player.R;
import com.dorbenor.player.util.PermissionHelper;

public class SplashActivity extends AppCompatActivity {

    /**
     * Both are set in onCreate, and onContinueButtonClicked reads both.
     */
    private String[] requiredPermissions;
    private PermissionHelper permissionHelper;

    /**
     * Rotates the view a full turn about its centre each second, repeating without end.
     */
    private void spinLogo(View view) {

        AnimationSet animation = new AnimationSet(true);
        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        animation.addAnimation(rotateAnimation);
        animation.setRepeatCount(Animation.INFINITE);

        view.startAnimation(animation);
    }

    /**
     * Scales the view to 95% about its centre over a second, reversing on each repeat so that it
     * pulses.
     */
    private void shrinkLogo(View logoImage) {

        Animation shrinkAnimation = new ScaleAnimation(1.0f, 0.95f,
                1.0f, 0.95f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation.setDuration(1000);

        shrinkAnimation.setInterpolator(new DecelerateInterpolator());
        shrinkAnimation.setFillAfter(true);

        shrinkAnimation.setInterpolator(new BounceInterpolator());
        shrinkAnimation.setRepeatCount(Animation.INFINITE);
        shrinkAnimation.setRepeatMode(Animation.REVERSE);

        logoImage.startAnimation(shrinkAnimation);
    }

    /**
     * finish() removes the splash from the back stack, so going back from MainActivity does not
     * return here.
     */
    private void openMainActivity() {

        Intent intent = new Intent(this, MainActivity.class);
        startActivityForResult(intent, 101);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onContinueButtonClicked(View view) {

        permissionHelper.requestPermissions(this, requiredPermissions, "We need this permission to write some info to local storage", new PermissionHelper.PermissionCallback() {
            @Override
            public void onResult(boolean hasPermissions) {
                SplashActivity.this.openMainActivity();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        this.shrinkLogo(this.findViewById(R.id.logoImage));
        this.spinLogo(this.findViewById(R.id.logoImage));

        this.requiredPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        this.permissionHelper = new PermissionHelper();

        if (this.permissionHelper.hasPermissions(this, this.requiredPermissions)) {
            // Calls the click handler directly with a null view, which it never reads.
            this.onContinueButtonClicked(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the grant results so the helper can run its callback; the null check covers a
        // result arriving before onCreate has created the helper.
        if (this.permissionHelper != null) {
            this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        super.startActivityForResult(intent, requestCode);
    }
}
