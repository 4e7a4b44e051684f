package com.elmeto.cowgirl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elmeto.cowgirl.R;

import org.junit.Test;

public class PairingTest extends AppTest {

    @Test
    public void pairFindsConnectsAndOpensTheControlScreen() {
        click(R.id.start_button);
        click(R.id.pair_button);
        assertEquals(View.VISIBLE, view(R.id.textViewConnecting).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.pair_button).getVisibility());
        assertFalse(view(R.id.explore_button).isEnabled());

        device.advertise();
        await("the success screen", () -> shows("success"));
        assertTrue(device.isConnected());
        assertFalse(shows("control"));
        idleFor(1000);
        assertTrue(shows("control"));
        assertTrue(activity.isDeviceConnected());
        assertEquals(View.VISIBLE, view(R.id.pair_button).getVisibility());
        assertTrue(view(R.id.explore_button).isEnabled());
    }
}
