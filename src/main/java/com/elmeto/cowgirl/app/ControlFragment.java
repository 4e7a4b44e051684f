/*
 * Shows the device control screen: a looping pattern carousel, plus buttons that pass rotation,
 * strength, pattern, pause and resume actions to the host, which every handler casts to
 * MainActivity. onAttach resolves the bar colors and onCreateView wires the buttons.
 * onActivityCreated builds the carousel and selects its first real page. onResume subscribes to
 * the host's connection streams, and onPause clears them. Lock, pause and disconnect each cover
 * the controls with a view and tint the system bars through showControlOverlay; hideControlOverlay
 * removes the tint when these covers are dismissed and on every pause.
 */
package com.elmeto.cowgirl.app;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmeto.cowgirl.R;
import com.elmeto.cowgirl.databinding.FragmentControlBinding;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Locale;

import timber.log.Timber;

public class ControlFragment extends Fragment {

    /**
     * Collects the subscriptions made in onResume(). They are passed to subscriptions.clear() in onPause().
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Set in onCreateView and read by every listener, by onActivityCreated and by onResume, so all
     * of those depend on the layout already being inflated.
     */
    private FragmentControlBinding binding;
    /**
     * Resolved in onAttach, which runs before onCreateView, so all three colors are ready before
     * any button can show or hide the overlay.
     */
    private int defaultStatusBarColor;
    private int overlayTopColor;
    private int overlayColor;

    public ControlFragment() {
        // Required empty public constructor
    }

    /**
     * Tints the status bar and navigation bar with the overlay colors so they match a full-screen
     * cover view; does nothing once getActivity() returns null.
     */
    private void showControlOverlay() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getWindow().setStatusBarColor(overlayTopColor);
            activity.getWindow().setNavigationBarColor(overlayColor);
        }
    }

    /**
     * Reverses showControlOverlay, and is also called from onPause so the bars don't stay tinted
     * after the fragment leaves the screen.
     */
    private void hideControlOverlay() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getWindow().setStatusBarColor(defaultStatusBarColor);
            // The navigation bar is set to fully transparent rather than to a saved color.
            activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_control, container, false);

        // Each handler checks getActivity() before casting, so a click that arrives after detach
        // is dropped instead of throwing.
        binding.changePatternButton.setOnClickListener((v) -> {
            Timber.d("change pattern");
            if (getActivity() != null) ((MainActivity) getActivity()).nextPattern();
        });

        binding.rotationIncreaseButton.setOnClickListener(v -> {
            Timber.d("rotation increase");
            if (getActivity() != null) ((MainActivity) getActivity()).increaseRotation();
        });

        binding.rotationDecreaseButton.setOnClickListener(v -> {
            Timber.d("rotation decrease");
            if (getActivity() != null) ((MainActivity) getActivity()).decreaseRotation();
        });

        binding.strengthIncreaseButton.setOnClickListener(v -> {
            if (getActivity() != null) ((MainActivity) getActivity()).increaseStrength();
        });

        binding.strengthDecreaseButton.setOnClickListener(v -> {
            if (getActivity() != null) ((MainActivity) getActivity()).decreaseStrength();
        });

        // The lock view stays up until unlockViewButton is pressed; it changes only visibility and
        // the bar tint, and sends nothing to the host.
        binding.lockViewButton.setOnClickListener(v -> {
            showControlOverlay();
            binding.lockView.setVisibility(View.VISIBLE);
        });

        binding.unlockViewButton.setOnClickListener(v -> {
            hideControlOverlay();
            binding.lockView.setVisibility(View.INVISIBLE);
        });

        // Pause calls saveState on the host and resume calls restoreState, so the two calls
        // bracket the time the pause view is shown.
        binding.pauseButton.setOnClickListener(v -> {
            binding.pauseView.setVisibility(View.VISIBLE);
            showControlOverlay();
            if (getActivity() != null) ((MainActivity) getActivity()).saveState();
        });

        binding.resumeButton.setOnClickListener(v -> {
            binding.pauseView.setVisibility(View.INVISIBLE);
            hideControlOverlay();
            if (getActivity() != null) ((MainActivity) getActivity()).restoreState();
        });

        return binding.getRoot();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        defaultStatusBarColor = ContextCompat.getColor(context, R.color.bg_dark);
        overlayTopColor = ContextCompat.getColor(context, R.color.control_overlay_color_top);
        overlayColor = ContextCompat.getColor(context, R.color.control_overlay_color);
    }

    /**
     * Lets the first onPageSelected, which comes from the setCurrentItem(1) call in
     * onActivityCreated, skip sendCurrentValues; every later selection calls it.
     */
    boolean firstSelection = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewPager viewPager = binding.viewPager;
        // The adapter has eight pages: the six patterns, plus a copy of pattern 6 in front and a
        // copy of pattern 1 at the end, so swiping past either end wraps around.
        PatternPagerAdapter pagerAdapter = new PatternPagerAdapter(getContext());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                if (getActivity() != null) {
                    MainActivity activity = (MainActivity) getActivity();
                    // The label and setPattern both come from the page index: page 3 shows
                    // "Pattern 3" and calls setPattern(2), so the host's pattern index is
                    // zero-based while pages 1 to 6 are the real ones.
                    binding.currentPattern.setText(String.format(Locale.US, "Pattern %d", position));
                    activity.setPattern(position - 1);
                    // Pages 0 and 7 duplicate the last and first pattern, so jump to the real page
                    if (position == 0) {
                        // Changing the page without smooth scrolling makes ViewPager call
                        // onPageSelected again for the landing page before this call returns.
                        binding.viewPager.setCurrentItem(6, false);
                    } else if (position == 7) {
                        binding.viewPager.setCurrentItem(1, false);
                    }

                    // Edge copies reuse the dots of the page they mirror: page 0 gets dots_6 like
                    // page 6, and page 7 gets dots_1 like page 1.
                    switch (position) {
                        case 0:
                            binding.dots.setImageResource(R.drawable.dots_6);
                            break;
                        case 1:
                            binding.dots.setImageResource(R.drawable.dots_1);
                            break;
                        case 2:
                            binding.dots.setImageResource(R.drawable.dots_2);
                            break;
                        case 3:
                            binding.dots.setImageResource(R.drawable.dots_3);
                            break;
                        case 4:
                            binding.dots.setImageResource(R.drawable.dots_4);
                            break;
                        case 5:
                            binding.dots.setImageResource(R.drawable.dots_5);
                            break;
                        case 6:
                            binding.dots.setImageResource(R.drawable.dots_6);
                            break;
                        case 7:
                            binding.dots.setImageResource(R.drawable.dots_1);
                            break;
                    }

                    if (firstSelection) firstSelection = false;
                    else activity.sendCurrentValues();

                }
            }
        });

        // Starts on page 1, the first real pattern, rather than on the leading copy at page 0; the
        // setPattern(0) call below matches that page.
        binding.viewPager.setCurrentItem(1, false);

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setPattern(0);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The context is cast to MainActivity directly; a null context skips both subscriptions
        // and the overlay reset.
        MainActivity activity = (MainActivity) getContext();
        if (activity != null) {

            Timber.d("onResume");
            // Hidden on each resume; only a false emission from observeDeviceConnected shows it
            // again.
            binding.disconnectView.setVisibility(View.GONE);
            // observeDeviceConnected() is subscribed only when isDeviceConnected() is true. A false
            // emission shows the disconnect overlay; true hides it.
            if (activity.isDeviceConnected()) {
                subscriptions.addAll(
                        activity.observeDeviceConnected()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(connected -> {
                                    if (!connected) {
                                        showControlOverlay();
                                        binding.disconnectView.setVisibility(View.VISIBLE);
                                    } else {
                                        hideControlOverlay();
                                        binding.disconnectView.setVisibility(View.INVISIBLE);
                                    }
                                })
                );
            }

            // Subscribed on every resume whatever the connection state; both subscriptions deliver
            // on the main thread because their handlers change views.
            subscriptions.addAll(
                    activity.observeConnecting()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(connecting -> {
                                // The controls are enabled, and the progress bar hidden, only
                                // while observeConnecting() emits false.
                                boolean isEnabled = !connecting;
                                binding.progressBar.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
                                binding.rotationIncreaseButton.setEnabled(isEnabled);
                                binding.rotationDecreaseButton.setEnabled(isEnabled);
                                binding.strengthIncreaseButton.setEnabled(isEnabled);
                                binding.strengthDecreaseButton.setEnabled(isEnabled);
                                binding.pauseButton.setEnabled(isEnabled);
                                binding.changePatternButton.setEnabled(isEnabled);
                                binding.viewPager.setEnabled(isEnabled);
                            }));
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // clear() disposes the current subscriptions but leaves the container usable, so the next
        // onResume can add to it again; after dispose() any added subscription would be disposed
        // at once.
        subscriptions.clear();
        hideControlOverlay();
    }

    public static class PatternPagerAdapter extends PagerAdapter {

        /**
         * Entry i is the image for page i: entries 1 to 6 are patterns 1 to 6, entry 0 repeats
         * pattern 6 and entry 7 repeats pattern 1. getCount() follows the array length, and the
         * page jumps and dot switch in onPageSelected assume exactly these eight entries.
         */
        private static final int[] patternImages = {
                R.drawable.pattern_6,
                R.drawable.pattern_1,
                R.drawable.pattern_2,
                R.drawable.pattern_3,
                R.drawable.pattern_4,
                R.drawable.pattern_5,
                R.drawable.pattern_6,
                R.drawable.pattern_1
        };

        private Context context;

        PatternPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return patternImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated, attached to the container and returned as its own key, which
            // is why isViewFromObject compares by identity and destroyItem casts the key back to a
            // View.
            View page = LayoutInflater.from(context).inflate(R.layout.pager_pattern, container, false);
            ImageView image = page.findViewById(R.id.image);
            image.setImageResource(patternImages[position]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
