/*
 * Keeps the latest device orientation and linear acceleration in static arrays that callers poll
 * through the index getters. Init zeroes both arrays, looks up the rotation-vector and
 * linear-acceleration sensors and builds a listener for each one present. Start and Stop calls
 * then register or unregister those listeners, guarded by active flags so repeated calls do
 * nothing. Release stops both and drops the sensors, so Init must run again before either can
 * start.
 */
package com.dordenix.angelica;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class AngelicaSensorManager {
    private static SensorManager mSensorManager = null;
    private static Sensor mSensorMotion = null;
    private static Sensor mSensorAccel = null;

    private static boolean mIsMotionActive = false;
    private static boolean mIsAccelActive = false;

    private static SensorEventListener mMotionEventListener = null;
    private static SensorEventListener mAccelEventListener = null;

    /**
     * Indices 0 to 2 hold the latest x, y, z values; acceleration is copied straight from the
     * event, while motion holds angles in radians.
     */
    private static float[] mAccels = new float[3];
    private static float[] mMotions = new float[3];
    /**
     * When set, each acceleration event also calls nativeAccelTick; set by EnableAccelTick and
     * cleared by Release.
     */
    private static boolean mAccelTick = false;

    public static void Init(Context context)
    {
        mAccels[0] = 0.0f;
        mAccels[1] = 0.0f;
        mAccels[2] = 0.0f;

        mMotions[0] = 0.0f;
        mMotions[1] = 0.0f;
        mMotions[2] = 0.0f;

        // With no context the arrays are zeroed but no sensors are looked up, so on a first call
        // the availability checks stay false and Start calls do nothing.
        if(context == null)
            return;

        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

        boolean bMotionSensor = false;
        boolean bAccelSensor = false;

        // Get the sensor list

        List<Sensor> allSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        // Only presence is recorded here; the sensor actually used is the default one for each
        // type.
        for (Sensor currSensor : allSensors)
        {
            if(currSensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
                bMotionSensor = true;
            else if(currSensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION)
                bAccelSensor = true;
        }

        if(bMotionSensor)
        {
            mSensorMotion = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            mMotionEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    float[] vRotationVector = event.values;
                    float[] vQuaternion = new float[4];
                    // The quaternion comes back as w, x, y, z, so index 0 is the scalar part; the
                    // identity orientation (1, 0, 0, 0) yields 0 for all three angles, atan2
                    // results lie in [-π, π] and asin results in [-π/2, π/2].
                    SensorManager.getQuaternionFromVector(vQuaternion, vRotationVector);

                    // X-Axis
                    mMotions[0] = (float)Math.atan2(2.0f * (vQuaternion[0] * vQuaternion[3] - vQuaternion[1] * vQuaternion[2]),
                            1.0f - 2.0f * (vQuaternion[1] * vQuaternion[1] + vQuaternion[3] * vQuaternion[3]));

                    // Y-Axis
                    mMotions[1] = (float) Math.asin(2.0f * (vQuaternion[2] * vQuaternion[3] + vQuaternion[0] * vQuaternion[1]));

                    // Z-Axis
                    mMotions[2] = (float)Math.atan2(2.0f * (vQuaternion[0] * vQuaternion[2] - vQuaternion[1] * vQuaternion[3]),
                            1.0f -  2.0f * (vQuaternion[1] * vQuaternion[1] + vQuaternion[2] * vQuaternion[2]));

                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy)
                {}

            };
        }

        if(bAccelSensor)
        {
            mSensorAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            mAccelEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    mAccels[0] = event.values[0];
                    mAccels[1] = event.values[1];
                    mAccels[2] = event.values[2];

                    // Values are stored first so they are already current when nativeAccelTick
                    // runs.
                    if(mAccelTick)
                        nativeAccelTick();
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy)
                {}
            };

        }
    }

    public static void Release()
    {
        // Listeners are unregistered before the sensors are nulled, because the Stop calls return
        // early once availability is false and would leave them registered.
        StopMotion();
        StopAccel();

        mAccelTick = false;

        mSensorMotion = null;
        mSensorAccel = null;

        mMotionEventListener = null;
        mAccelEventListener = null;
    }

    /////////////////////////////////////////////

    public static boolean IsMotionAvailable()
    {
        if(mSensorMotion != null)
            return true;

        return false;
    }

    public static boolean IsAccelAvailable()
    {
        if(mSensorAccel != null)
            return true;

        return false;
    }

    public static void StartMotion()
    {
        if(mIsMotionActive || !IsMotionAvailable())
            return;

        mIsMotionActive = true;

        mSensorManager.registerListener(mMotionEventListener, mSensorMotion, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public static void StopMotion()
    {
        if(!mIsMotionActive || !IsMotionAvailable())
            return;

        mIsMotionActive = false;

        mSensorManager.unregisterListener(mMotionEventListener, mSensorMotion);
    }

    public static void StartAccel()
    {
        if(mIsAccelActive || !IsAccelAvailable())
            return;

        mIsAccelActive = true;

        mSensorManager.registerListener(mAccelEventListener, mSensorAccel, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public static void StopAccel()
    {
        if(!mIsAccelActive || !IsAccelAvailable())
            return;

        mIsAccelActive = false;

        mSensorManager.unregisterListener(mAccelEventListener, mSensorAccel);
    }

    public static boolean IsMotionActive()
    {
        return mIsMotionActive;
    }

    public static boolean IsAccelActive()
    {
        return mIsAccelActive;
    }

    /**
     * Valid indices are 0 to 2, any other throws ArrayIndexOutOfBoundsException; the result is 0
     * before any event arrives.
     */
    public static float GetMotionAtIndex(int nIndex)
    {
        return mMotions[nIndex];
    }

    public static float GetAccelAtIndex(int nIndex)
    {
        return mAccels[nIndex];
    }

    public static void EnableAccelTick(boolean bEnable)
    {
        mAccelTick = bEnable;
    }

    public static native void nativeAccelTick();
    public static native  void nativeMotionTick();
}
