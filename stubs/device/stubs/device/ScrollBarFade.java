package stubs.device;

import android.graphics.Interpolator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Part of the device stand-in: the phone's key frame interpolator, which fades a scroll bar out. Robolectric's
 * legacy graphics leave its native part empty, so it never tells that the last key frame has passed, and a scroll
 * bar fading out in a visible window asks for the next frame for ever. Values run linearly between key frames.
 */
@Implements(Interpolator.class)
public class ScrollBarFade {
    private int[] times = new int[0];
    private float[][] values = new float[0][];

    @Implementation
    protected void setKeyFrame(int index, int msec, float[] frame, float[] blend) {
        if (index >= times.length) {
            times = Arrays.copyOf(times, index + 1);
            values = Arrays.copyOf(values, index + 1);
        }
        times[index] = msec;
        values[index] = frame.clone();
    }

    @Implementation
    protected Interpolator.Result timeToValues(int msec, float[] out) {
        int last = times.length - 1;
        if (msec <= times[0]) return at(values[0], out, Interpolator.Result.FREEZE_START);
        if (msec >= times[last]) return at(values[last], out, Interpolator.Result.FREEZE_END);
        int i = 1;
        while (times[i] < msec) i++;
        float t = (msec - times[i - 1]) / (float) (times[i] - times[i - 1]);
        float[] now = values[i - 1].clone();
        for (int k = 0; k < now.length; k++) now[k] += t * (values[i][k] - now[k]);
        return at(now, out, Interpolator.Result.NORMAL);
    }

    private static Interpolator.Result at(float[] frame, float[] out, Interpolator.Result result) {
        if (out != null) System.arraycopy(frame, 0, out, 0, Math.min(frame.length, out.length));
        return result;
    }
}
