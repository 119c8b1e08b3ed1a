/*
 * A ViewPager that draws the pages after the current one stacked behind it, each deeper page
 * smaller, fainter and raised, while pages to the left slide away normally. initStack must be
 * called to install this; until then it pages like a plain ViewPager. The inner transformer uses
 * the outer view's resources to convert its 8dp overlap into pixels.
 */
package com.torviro.troopim.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class StackViewPager extends ViewPager {

    private static final float FIRST_PAGE_SCALE = 0.9f;
    private static final float SCALE_FACTOR = 0.1f;
    private static final float OVERLAP_FACTOR = 0.5f;


    public StackViewPager(Context context) {
        super(context);
    }

    public StackViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initStack(int numberOfStacked) {
        // Passing true gives reverse drawing order, so the current page is drawn over the stack.
        // The offscreen limit keeps numberOfStacked pages attached on each side so they can be
        // shown.
        setPageTransformer(true, new DepthPageTransformer(numberOfStacked, FIRST_PAGE_SCALE, SCALE_FACTOR, OVERLAP_FACTOR));
        setOffscreenPageLimit(numberOfStacked);
    }

    private final class DepthPageTransformer implements PageTransformer {

        private final int numberOfStacked;
        private final float firstPageScale;
        private final float scaleFactor;
        private final float overlapFactor;
        private final float firstOverlapPx;
        private final float alphaFactor;

        DepthPageTransformer(int numberOfStacked, float firstPageScale, float scaleFactor, float overlapFactor) {
            this.numberOfStacked = numberOfStacked;
            this.firstPageScale = firstPageScale;
            // Alpha drops by this amount per step of depth. For example, 3 stacked pages give 1/3,
            // so the page at position 3 reaches 0. numberOfStacked is expected to be positive.
            alphaFactor = 1f / numberOfStacked;
            this.scaleFactor = scaleFactor;
            this.overlapFactor = overlapFactor;
            firstOverlapPx = getDpInPx(8f);
        }

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // Every property is reset because ViewPager reuses page views, and a page leaving the
            // stack would otherwise keep its old depth transform.
            if (position < -numberOfStacked || position > numberOfStacked) { // [-Infinity,-numberOfStacked) || (numberOfStacked,
                // +Infinity]
                // This page is way off-screen.
                view.setAlpha(0f);
                view.setTranslationX(0f);
                view.setTranslationY(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);
            } else if (position <= 0f) { // [-numberOfStacked,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1f);
                view.setTranslationX(0f);
                view.setTranslationY(0f);
                // This is the depth-0 scale, equal to getScale(0), so a stacked page reaches the
                // same size as it moves to the front.
                view.setScaleX(firstPageScale);
                view.setScaleY(firstPageScale);
            } else if (position <= 1f) { // (0,1]
                view.setAlpha(1f - alphaFactor * position);
                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);
                view.setTranslationY(-getTranslationY(pageHeight, position));
                float scale = getScale(position);
                view.setScaleX(scale);
                view.setScaleY(scale);
            } else { // (1,numberOfStacked]
                view.setAlpha(1f - alphaFactor * position);
                view.setTranslationX(pageWidth * -position);
                view.setTranslationY(-getTranslationY(pageHeight, position));
                float scale = getScale(position);
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        }

        private float getScale(float position) {
            // Computes 0.9 to the power of position + 1, giving 0.81 at position 1 and 0.729 at
            // position 2.
            return (float) Math.pow((1f - scaleFactor), position + 1);
        }

        private float getTranslationY(int pageHeight, float position) {
            // The overlap rises toward firstOverlapPx with depth: 4dp at position 1 and 6dp at
            // position 2. Half the height lost at the previous depth's scale is added, so a 1000px
            // page at position 1 gains 50px. The caller negates the total to lift the page.
            float result = firstOverlapPx * (1 - overlapFactor * (float) Math.pow(1f - overlapFactor, position - 1));
            float scale = getScale(position - 1f);
            float ysize = pageHeight - scale * pageHeight;
            result += ysize / 2f;
            return result;
        }
    }

    private float getDpInPx(float dp) {
        // Converts dp using the display density, so 8dp on a density-2 screen becomes 16px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
