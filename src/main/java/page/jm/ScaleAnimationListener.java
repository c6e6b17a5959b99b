/*
 * Bridges the end of the splash scale animation back to the owning Start screen, deciding after a
 * pause whether to navigate now or leave that to the preload callback.
 */
package page.jm;

import android.view.animation.Animation;

// 缩放动画结束后，预加载已完成则跳转首页，否则等待预加载完成
class ScaleAnimationListener implements Animation.AnimationListener {
    final Start owner;

    public ScaleAnimationListener(Start owner) {
        this.owner = owner;
    }


    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Waits 1000 ms after the scale ends. If preload has not finished yet, waitingJump hands
        // navigation to the preload callback in Start.startSplash.
        owner.handler.postDelayed(() -> {
            if (owner.preloaded) {
                owner.goHome();
            } else {
                owner.waitingJump = true;
            }
        }, 1000);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
