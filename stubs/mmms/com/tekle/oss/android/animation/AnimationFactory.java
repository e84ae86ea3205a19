/*
 * Stand-in for com.tekle.oss.android.animation.AnimationFactory (a vendored, non-Maven
 * animation helper). flipTransition turns a ViewFlipper like a card: the shown child rotates away
 * about the vertical axis in the first half of the duration, the next one rotates in during the
 * second half. The two animations stay set on the flipper for its later child changes.
 */
package com.tekle.oss.android.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

public class AnimationFactory {

    public enum FlipDirection {
        LEFT_RIGHT
    }

    public static void flipTransition(ViewFlipper viewFlipper, FlipDirection direction, long duration,
                                      Animation.AnimationListener listener) {
        Animation out = new FlipAnimation(0, 90, 0, duration / 2);
        Animation in = new FlipAnimation(-90, 0, duration / 2, duration / 2);
        if (listener != null) {
            in.setAnimationListener(listener);
        }
        viewFlipper.setOutAnimation(out);
        viewFlipper.setInAnimation(in);
        viewFlipper.showNext();
    }

    private static class FlipAnimation extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private final Camera camera = new Camera();
        private float centerX;
        private float centerY;

        FlipAnimation(float fromDegrees, float toDegrees, long startOffset, long duration) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
            setStartOffset(startOffset);
            setDuration(duration);
            setFillAfter(true);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            centerX = width / 2f;
            centerY = height / 2f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
            Matrix matrix = t.getMatrix();
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
