package com.elmeto.cowgirl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmeto.cowgirl.R;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks the control screen after a real pairing. Each test starts at the first screen, pairs, and
 * then compares what the device recorded with the four-byte commands the controls should send. A
 * command holds the mode, pattern, strength and rotation bytes. STOP is pattern 1 with zero
 * strength and zero rotation, and the tests expect it on pause, lost focus, back and home.
 */
public class ControlTest extends AppTest {

    private static final byte[] STOP = command(0, 1, 0, 0);

    @Before
    public void openControlScreen() {
        // Start opens the connect screen, where pair finds the device.
        click(R.id.start_button);
        pair();
    }

    private static byte[] command(int mode, int pattern, int strength, int rotation) {
        return new byte[]{(byte) mode, (byte) pattern, (byte) strength, (byte) rotation};
    }

    /** Waits until the device has received exactly these values, in this order. */
    private void assertReceived(byte[]... values) {
        // The helper first waits for at least as many writes, then checks the exact count, so any
        // extra write that has arrived by then fails the test.
        await(values.length + " writes", () -> device.written.size() >= values.length);
        assertEquals(values.length, device.written.size());
        for (int i = 0; i < values.length; i++) {
            assertArrayEquals("write " + (i + 1), values[i], device.written.get(i));
        }
    }

    /** A view of the control screen, which stands above the connect screen with the same ids. */
    private View control(int id) {
        return activity.getSupportFragmentManager().findFragmentByTag("control").getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) control(id)).getText().toString();
    }

    private void press(int id) {
        control(id).performClick();
        idle();
    }

    private int dots() {
        // Returns the resource id the dots image was created from, which tells which pattern
        // picture is shown.
        return shadowOf(((ImageView) control(R.id.dots)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rotationAndStrengthStayWithinZeroToTen() {
        // Rotation is already 0, so decreasing it sends nothing, and the expected list starts with
        // strength writes.
        press(R.id.rotation_decrease_button);
        // Ten presses raise strength from 1 to 10. The eleventh is held at 10 and sends nothing,
        // which gives 12 writes in all.
        for (int i = 0; i < 11; i++) press(R.id.strength_increase_button);
        press(R.id.rotation_increase_button);
        press(R.id.strength_decrease_button);
        assertEquals("1", text(R.id.rotation));
        assertEquals("9", text(R.id.strength));
        byte[][] expected = new byte[12][];
        // Strength levels 1 to 9 are sent as the level times 25; for example, 4 gives 100. Level
        // 10 is sent as 255 rather than 250. Rotation 1 is sent as 25, and strength 9 as 225.
        for (int i = 0; i < 10; i++) expected[i] = command(0, 1, (i + 1) * 25, 0);
        expected[9] = command(0, 1, 255, 0);
        expected[10] = command(0, 1, 255, 25);
        expected[11] = command(0, 1, 225, 25);
        assertReceived(expected);
    }

    @Test
    public void patternChangesWrapAroundAndAreSent() {
        ViewPager pager = (ViewPager) control(R.id.viewPager);
        // The pager starts on item 1, which is pattern 1, and one press moves it to item 2.
        press(R.id.change_pattern_button);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Pattern 2", text(R.id.current_pattern));
        assertEquals(R.drawable.dots_2, dots());
        // Five more presses go through 3, 4, 5 and 6, then wrap around to 1.
        for (int i = 0; i < 5; i++) press(R.id.change_pattern_button);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.dots_1, dots());

        // Items 0 and 7 lie past the six patterns. Selecting 0 lands on 6, and selecting 7 lands
        // on 1.
        pager.setCurrentItem(0, false);
        assertEquals(6, pager.getCurrentItem());
        assertEquals("Pattern 6", text(R.id.current_pattern));
        assertEquals(R.drawable.dots_6, dots());
        pager.setCurrentItem(7, false);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.dots_1, dots());

        // Each selection sends, and change pattern sends once more itself.
        byte[][] expected = new byte[16][];
        for (int i = 0; i < 6; i++) {
            // Press i sends pattern (i + 1) % 6 + 1 twice. So i = 0 gives pattern 2, and i = 5
            // wraps around to pattern 1.
            expected[2 * i] = expected[2 * i + 1] = command(0, (i + 1) % 6 + 1, 0, 0);
        }
        // Each jump past an end also yields two writes, both carrying the pattern it lands on.
        expected[12] = expected[13] = command(0, 6, 0, 0);
        expected[14] = expected[15] = command(0, 1, 0, 0);
        assertReceived(expected);
    }

    @Test
    public void pauseStopsAndResumeReplaysWhileLockOnlyCovers() {
        // While an overlay covers the screen, the status bar takes the overlay's top color.
        // Otherwise it shows the dark background color.
        int overlayTop = ContextCompat.getColor(activity, R.color.control_overlay_color_top);
        int defaultTop = ContextCompat.getColor(activity, R.color.bg_dark);
        press(R.id.rotation_increase_button);
        press(R.id.strength_increase_button);
        // Lock and unlock only cover and uncover the controls. They change visibility and bar
        // colors but send nothing.
        press(R.id.btnLockView);
        assertEquals(View.VISIBLE, control(R.id.lock_view).getVisibility());
        assertEquals(overlayTop, activity.getWindow().getStatusBarColor());
        press(R.id.btnUnlockView);
        assertEquals(View.INVISIBLE, control(R.id.lock_view).getVisibility());
        assertEquals(defaultTop, activity.getWindow().getStatusBarColor());

        // Pause sends STOP and tints both the status bar and the navigation bar. Resume sends the
        // last command again, with strength 25 and rotation 25.
        press(R.id.btnPause);
        assertEquals(View.VISIBLE, control(R.id.pause_view).getVisibility());
        assertEquals(overlayTop, activity.getWindow().getStatusBarColor());
        assertEquals(ContextCompat.getColor(activity, R.color.control_overlay_color),
                activity.getWindow().getNavigationBarColor());
        press(R.id.btnResume);
        assertEquals(View.INVISIBLE, control(R.id.pause_view).getVisibility());
        assertEquals(defaultTop, activity.getWindow().getStatusBarColor());
        assertReceived(command(0, 1, 0, 25), command(0, 1, 25, 25), STOP, command(0, 1, 25, 25));
    }

    @Test
    public void lostFocusPausesTheRideAndRegainedFocusResumesIt() {
        press(R.id.rotation_increase_button);
        // Calling onWindowFocusChanged directly mimics the window losing and then regaining focus.
        // Each change shows a toast and either sends STOP or replays rotation 25.
        activity.onWindowFocusChanged(false);
        assertEquals("The Cowgirl: Pausing your ride.", ShadowToast.getTextOfLatestToast());
        activity.onWindowFocusChanged(true);
        assertEquals("The Cowgirl: Resuming your ride.", ShadowToast.getTextOfLatestToast());
        assertReceived(command(0, 1, 0, 25), STOP, command(0, 1, 0, 25));
    }

    @Test
    public void backStopsDisconnectsAndReturnsToTheConnectScreen() {
        press(R.id.rotation_increase_button);
        press(R.id.back_button);
        // Back sends STOP before the link is closed. Both the device and the app must then report
        // the connection gone.
        assertReceived(command(0, 1, 0, 25), STOP);
        await("the device cleared", () -> !activity.isDeviceConnected() && !device.isConnected());
        assertFalse(shows("control"));
        assertFalse(shows("success"));
        // The explore button belongs to the connect screen, so finding it shows the app has
        // returned there.
        assertNotNull(view(R.id.explore_button));
    }

    @Test
    public void homeStopsResetsAndReturnsToTheFirstScreen() {
        press(R.id.rotation_increase_button);
        // Home, called directly, sends STOP, resets the activity's rotation to 0 and pops every
        // screen, leaving the first screen with its start button.
        activity.homeClick(null);
        assertReceived(command(0, 1, 0, 25), STOP);
        assertEquals(0, activity.rotation);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(view(R.id.start_button));
    }

    @Test
    public void droppedLinkShowsTheDisconnectOverlayAndRepairPairsAgain() {
        // The dropped link reaches the app through the GATT callback. The control screen then
        // shows its disconnect overlay, and the app clears the device.
        device.dropLink();
        await("the disconnect overlay", () -> control(R.id.disconnect_view).getVisibility() == View.VISIBLE);
        await("the device cleared", () -> !activity.isDeviceConnected());
        // Pair is pressed on the control screen's overlay without advertising again, because the
        // earlier scan result stays with the scanner for later scans. 300 ms in, pairing still
        // keeps explore disabled.
        press(R.id.pair_button);
        idleFor(300);
        assertFalse(view(R.id.explore_button).isEnabled());
        await("the success screen", () -> shows("success"));
        idleFor(1000);
        await("the control screen", () -> shows("control") && activity.isDeviceConnected());
        // No command was written before the link dropped, so this single write after reconnecting
        // is the only one recorded.
        press(R.id.rotation_increase_button);
        assertReceived(command(0, 1, 0, 25));
    }

    @Test
    public void rejectedWritesAreRetriedThenTheLinkIsReset() {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Collecting RxJava's global errors shows whether any failure escaped the app's own
        // handling.
        RxJavaPlugins.setErrorHandler(errors::add);
        // The next three writes get a failure status but are still recorded. That makes three
        // identical commands: the first try and two retries, after which the link is reset.
        device.rejectWrites(3);
        long start = System.currentTimeMillis();
        press(R.id.rotation_increase_button);
        // While the retries run, a progress bar shows and the controls are disabled.
        await("the progress bar", () -> control(R.id.progressBar).getVisibility() == View.VISIBLE);
        assertFalse(control(R.id.strength_increase_button).isEnabled());
        assertFalse(control(R.id.btnPause).isEnabled());
        await("the link reset", () -> !activity.isDeviceConnected());
        // At least 1000 ms of wall time pass between the press and the link reset.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        await("the controls", () -> control(R.id.strength_increase_button).isEnabled());
        assertEquals(View.GONE, control(R.id.progressBar).getVisibility());
        RxJavaPlugins.reset();
        assertReceived(command(0, 1, 0, 25), command(0, 1, 0, 25), command(0, 1, 0, 25));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void writesThatCannotStartAreLoggedAndBackStillClearsTheDevice() {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        // From here on the stack refuses every write before it starts, so nothing reaches the
        // device. The test checks that back still clears the connection and that no error reaches
        // RxJava.
        device.refuseWrites();
        press(R.id.rotation_increase_button);
        press(R.id.back_button);
        await("the device cleared", () -> !activity.isDeviceConnected());
        RxJavaPlugins.reset();
        assertTrue(errors.toString(), errors.isEmpty());
        assertFalse(shows("control"));
    }
}
