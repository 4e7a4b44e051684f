package com.elmeto.cowgirl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmeto.cowgirl.Cowgirl;
import com.elmeto.cowgirl.R;
import com.elmeto.cowgirl.databinding.FragmentControlBinding;

import org.junit.Test;

import timber.log.Timber;

/**
 * Checks the screens that need no device: the about screen's contact link, the tutorial pager, and
 * explore mode, which opens the control screen without a connection. Each test starts at the first
 * screen, follows the app's own buttons, and reads views through the activity.
 */
public class ScreensTest extends AppTest {

    private int visibility(int id) {
        return view(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void aboutLeadsToContactWithTheSupportEmail() {
        // The app runs with its own Application subclass, and no Timber logging tree is planted.
        assertTrue(application instanceof Cowgirl);
        assertEquals(0, Timber.treeCount());
        assertNotNull(view(R.id.start_button));
        click(R.id.about_button);
        click(R.id.contact_button);
        // Contact starts a chooser that wraps a SENDTO intent; the test checks its mailto address
        // and subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("support@app-vendor.example", email.getData().getSchemeSpecificPart());
        assertEquals("Cowgirl App Support", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void tutorialPagesShowTheirButtonsAndHomeReturns() {
        click(R.id.about_button);
        click(R.id.tutorial_button);
        ViewPager pager = (ViewPager) view(R.id.viewPager);
        // The first tutorial page offers only back. Next, skip and the right arrow stay hidden.
        assertEquals(View.VISIBLE, visibility(R.id.back_button));
        assertEquals(View.INVISIBLE, visibility(R.id.next_button));
        assertEquals(View.INVISIBLE, visibility(R.id.skip_button));
        assertEquals(View.INVISIBLE, visibility(R.id.right));

        // From page 1, the middle pages show next, skip and the left arrow, and hide back.
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, visibility(R.id.next_button));
        assertEquals(View.VISIBLE, visibility(R.id.skip_button));
        assertEquals(View.VISIBLE, visibility(R.id.left));
        assertEquals(View.INVISIBLE, visibility(R.id.back_button));
        click(R.id.next_button);
        click(R.id.next_button);
        // Two presses of next reach page 3, the last page. There, home replaces next and the right
        // arrow switches to its disabled picture.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, visibility(R.id.home_button));
        assertEquals(View.INVISIBLE, visibility(R.id.next_button));
        assertEquals(R.drawable.right_disabled,
                shadowOf(((ImageView) view(R.id.right)).getDrawable()).getCreatedFromResId());

        click(R.id.home_button);
        // Home pops the whole back stack, so the first screen with its about button shows and the
        // pager is gone.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(view(R.id.about_button));
        assertNull(view(R.id.viewPager));
    }

    @Test
    public void exploreOpensTheControlScreenWithNoDevice() {
        click(R.id.start_button);
        assertNotNull(view(R.id.pair_button));
        assertNotNull(view(R.id.back_button));
        click(R.id.explore_button);
        assertTrue(shows("control"));
        View control = activity.getSupportFragmentManager().findFragmentByTag("control").getView();
        // The control view carries a FragmentControlBinding, which DataBinderMapper hands out for
        // that layout.
        assertTrue(DataBindingUtil.getBinding(control) instanceof FragmentControlBinding);
        // Explore opens the pager on item 1, the first pattern.
        assertEquals(1, ((ViewPager) view(R.id.viewPager)).getCurrentItem());

        // Without a device the controls still hold their range. Rotation stays at 0, strength
        // stops at 10 after 11 presses, and nothing is written to the device.
        click(R.id.rotation_decrease_button);
        assertEquals("0", text(R.id.rotation));
        for (int i = 0; i < 11; i++) click(R.id.strength_increase_button);
        assertEquals("10", text(R.id.strength));
        click(R.id.rotation_increase_button);
        assertEquals("1", text(R.id.rotation));
        assertTrue(device.written.isEmpty());

        // Each back press pops one screen: first from control to connect, then from connect to the
        // first screen.
        activity.onBackPressed();
        idle();
        assertFalse(shows("control"));
        assertNotNull(view(R.id.explore_button));
        activity.onBackPressed();
        idle();
        assertNotNull(view(R.id.start_button));
    }
}
