package com.elmeto.cowgirl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.elmeto.cowgirl.R;

import org.junit.Test;

public class ControlTest extends AppTest {

    /** Waits for the n-th value that the device receives (counting from 1) and returns it. */
    private byte[] received(int n) {
        await("write " + n, () -> device.written.size() >= n);
        return device.written.get(n - 1);
    }

    private static byte[] command(int mode, int pattern, int strength, int rotation) {
        return new byte[]{(byte) mode, (byte) pattern, (byte) strength, (byte) rotation};
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void rotationAndStrengthAreSentAndLabelled() {
        click(R.id.start_button);
        pair();
        click(R.id.rotation_increase_button);
        assertArrayEquals(command(0, 1, 0, 25), received(1));
        assertEquals("1", text(R.id.rotation));
        click(R.id.strength_increase_button);
        assertArrayEquals(command(0, 1, 25, 25), received(2));
        assertEquals("1", text(R.id.strength));
    }
}
