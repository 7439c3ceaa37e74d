package com.ralnevio.facesdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Animation;

/**
 * Clears the activity's animationRunning flag when a hint animation ends, so feedback messages
 * update again. For a view animation, the animated view stays shown.
 */
class AnimationEndListener extends AnimatorListenerAdapter implements Animation.AnimationListener {

    final BaseCaptureActivity<?> activity;
    private View view;

    AnimationEndListener(BaseCaptureActivity<?> activity) {
        this.activity = activity;
    }

    AnimationEndListener(BaseCaptureActivity<?> activity, View view) {
        this(activity);
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.animationRunning = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        activity.animationRunning = false;
    }
    
}
