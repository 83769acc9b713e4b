/*
 * Registers shadow rotation-vector and linear-acceleration sensors, starts the game and turns on
 * motion, acceleration and acceleration ticks. It then sends one event from each sensor and reads
 * back the values AngelicaSensorManager keeps. The sensors are added before the game starts,
 * because a Robolectric SensorManager offers only sensors added to its shadow.
 */
package com.dordenix.angelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    @After
    public void end() {
        Game.end();
    }

    @Test
    public void motionAndAccelerationReadingsReachTheEngine() throws Exception {
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sm).addSensor(rotation);
        shadowOf(sm).addSensor(accel);
        Game.started();

        AngelicaSensorManager.StartMotion();
        AngelicaSensorManager.StartAccel();
        AngelicaSensorManager.EnableAccelTick(true);
        // Both listeners must be active before the events are sent, or the events would have no
        // receiver.
        assertTrue(AngelicaSensorManager.IsMotionActive() && AngelicaSensorManager.IsAccelActive());
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{0.5f, -1f, 9f}).build(), accel);
        // a quarter turn about the device's z axis
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0f, 0f, (float) Math.sqrt(0.5)}).build(), rotation);

        // A delta of 0 requires the acceleration values to come back exactly as sent: 0.5 at index
        // 0 and 9 at index 2.
        assertEquals(0.5f, AngelicaSensorManager.GetAccelAtIndex(0), 0);
        assertEquals(9f, AngelicaSensorManager.GetAccelAtIndex(2), 0);
        // The tick to the engine is expected from the acceleration event, since
        // EnableAccelTick(true) was called before it.
        assertTrue(Engine.said("nativeAccelTick()"));
        // The quarter turn must appear only at index 0, as π/2 within 1e-3, while indexes 1 and 2
        // stay near zero.
        assertEquals(Math.PI / 2, AngelicaSensorManager.GetMotionAtIndex(0), 1e-3);
        assertEquals(0, AngelicaSensorManager.GetMotionAtIndex(1), 1e-3);
        assertEquals(0, AngelicaSensorManager.GetMotionAtIndex(2), 1e-3);
    }
}
