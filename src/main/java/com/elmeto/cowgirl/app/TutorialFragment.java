/*
 * Runs a four-page image tutorial: TutorialPagerAdapter fills each page's picture, caption,
 * progress dots and swipe hint from its position, and a page-change listener sets which navigation
 * buttons and arrows show for the selected page. The next button moves the pager forward by one
 * page. The listener looks up its buttons and arrows from the root view passed to onViewCreated,
 * so that layout must contain all of those ids.
 */
package com.elmeto.cowgirl.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.elmeto.cowgirl.R;

public class TutorialFragment extends Fragment {

    public TutorialFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lookups run in onViewCreated because the layout returned by onCreateView exists only
        // from this point on.
        final ViewPager pager = view.findViewById(R.id.viewPager);

        Context context = getContext();
        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(context);
        pager.setAdapter(pagerAdapter);
        pager.setPageMargin(0);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // Not called for the page shown at start, so the page 0 settings below apply only when
            // the user swipes back to it; on first display the layout's own visibilities hold.
            @Override
            public void onPageSelected(int position) {
                ImageButton nextButton = view.findViewById(R.id.next_button);
                ImageButton homeButton = view.findViewById(R.id.home_button);
                ImageButton skipButton = view.findViewById(R.id.skip_button);
                ImageButton backButton = view.findViewById(R.id.back_button);
                ImageView left = view.findViewById(R.id.left);
                ImageView right = view.findViewById(R.id.right);

                // Pages 1 and 2 share one button set. Page 3, the last, swaps next for home and
                // shows right_disabled as the right arrow. Page 0 shows only the back button and
                // hides both arrows.
                switch (position) {
                    case 0:
                        nextButton.setVisibility(View.INVISIBLE);
                        homeButton.setVisibility(View.INVISIBLE);
                        skipButton.setVisibility(View.INVISIBLE);
                        backButton.setVisibility(View.VISIBLE);
                        left.setVisibility(View.INVISIBLE);
                        right.setVisibility(View.INVISIBLE);
                        right.setImageResource(R.drawable.right_button);
                        break;
                    case 1:
                        nextButton.setVisibility(View.VISIBLE);
                        homeButton.setVisibility(View.INVISIBLE);
                        skipButton.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.INVISIBLE);
                        left.setVisibility(View.VISIBLE);
                        right.setVisibility(View.VISIBLE);
                        right.setImageResource(R.drawable.right_button);
                        break;
                    case 2:
                        nextButton.setVisibility(View.VISIBLE);
                        homeButton.setVisibility(View.INVISIBLE);
                        skipButton.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.INVISIBLE);
                        left.setVisibility(View.VISIBLE);
                        right.setVisibility(View.VISIBLE);
                        right.setImageResource(R.drawable.right_button);
                        break;
                    case 3:
                        nextButton.setVisibility(View.INVISIBLE);
                        homeButton.setVisibility(View.VISIBLE);
                        skipButton.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.INVISIBLE);
                        left.setVisibility(View.VISIBLE);
                        right.setVisibility(View.VISIBLE);
                        right.setImageResource(R.drawable.right_disabled);
                        break;
                }
            }
        });

        // Adds one to the current page; the button is hidden on the last page, and ViewPager
        // clamps an index past the end to the last page anyway.
        view.findViewById(R.id.next_button).setOnClickListener(v -> {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        });
    }

    public class TutorialPagerAdapter extends PagerAdapter {

        private Context context;

        public TutorialPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Fixed at four to match the cases in instantiateItem and onPageSelected; any extra
            // page would get no images and no button changes.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page's views come from pager_image and are filled by position; the swipe hint
            // is visible only on page 0.
            View page = LayoutInflater.from(context).inflate(R.layout.pager_image, container, false);
            ImageView image = page.findViewById(R.id.image);
            ImageView text = page.findViewById(R.id.text);
            ImageView dots = page.findViewById(R.id.dots);
            ImageView swipe = page.findViewById(R.id.swipe);

            switch (position) {
                case 0: {
                    image.setImageResource(R.drawable.tut1_img);
                    text.setImageResource(R.drawable.tut1_text);
                    dots.setImageResource(R.drawable.small_dots_0);
                    swipe.setVisibility(View.VISIBLE);
                    break;
                }
                case 1: {
                    image.setImageResource(R.drawable.tut2_img);
                    text.setImageResource(R.drawable.tut2_text);
                    dots.setImageResource(R.drawable.small_dots_1);
                    swipe.setVisibility(View.INVISIBLE);
                    break;
                }
                case 2: {
                    image.setImageResource(R.drawable.tut3_img);
                    text.setImageResource(R.drawable.tut3_text);
                    dots.setImageResource(R.drawable.small_dots_2);
                    swipe.setVisibility(View.INVISIBLE);
                    break;
                }
                case 3: {
                    image.setImageResource(R.drawable.tut4_img);
                    text.setImageResource(R.drawable.tut4_text);
                    dots.setImageResource(R.drawable.small_dots_3);
                    swipe.setVisibility(View.INVISIBLE);
                    break;
                }
            }

            // The page view itself is returned as the key, so isViewFromObject compares by
            // identity and destroyItem removes that same view.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
