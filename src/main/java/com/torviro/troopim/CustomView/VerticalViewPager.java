package com.torviro.troopim.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torviro.troopim.CustomView.TestingNew.SwipeHelper;
import com.torviro.troopim.CustomView.TestingNew.SwipeStack;
import com.torviro.troopim.R;

import java.util.Random;

/**
 * ViewPager whose pages move vertically through a custom page transformer. It also reads the
 * swipe-stack attribute set and lays children out as a stack.
 */
public class VerticalViewPager extends ViewPager {


    private static final String KEY_SUPER_STATE = "superState";
    private static final String KEY_CURRENT_INDEX = "currentIndex";

    /**
     * Defines if the user can swipe to the left.
     */
    public static final int SWIPE_DIRECTION_ONLY_LEFT = 1;

    /**
     * Defines if the user can swipe to the right.
     */
    public static final int SWIPE_DIRECTION_ONLY_RIGHT = 2;


    private static float DEFAULT_TRANSLATION_FACTOR = 1.5f;
    private static float DEFAULT_TRANSLATION_X;
    private static float SCALE_FACTOR = 0.14f;
    private static float DEFAULT_SCALE = 1.0f;
    private static float DEFAULT_ALPHA = 1.0f;
    private static float ALPHA_FACTOR = 0.30f;


    /**
     * Defines if the user can swipe to any direction.
     */
    public static final int SWIPE_DIRECTION_BOTH = 0;

    /**
     * Default animation duration in milliseconds.
     */
    public static final int DEFAULT_ANIMATION_DURATION = 100;

    /**
     * Default amount of views to stack on top of each other.
     */
    public static final int DEFAULT_STACK_SIZE = 3;

    /**
     * Default swipe rotation degrees.
     */
    public static final float DEFAULT_SWIPE_ROTATION = 30.0f;

    /**
     * Default minimum view opacity, when swiped to left and right.
     */
    public static final float DEFAULT_SWIPE_OPACITY = 1.0f;

    /**
     * Default rotation range of the stacked views in degrees.
     */
    public static final int DEFAULT_STACK_ROTATION = 8;

    /**
     * Default scale difference factor for the stacked cards (0 -> all cards look the same, 1 -> each card is scaled down a lot)
     */
    public static final float DEFAULT_SCALE_FACTOR = 1.0f;

    /**
     * Default value to enable/disable hw acceleration during animation
     */
    public static final boolean DEFAULT_DISABLE_HW_ACCELERATION = true;


    /**
     * Integer attribute for the animation duration of all animations in milliseconds.
     */
    private int mAnimationDuration;

    /**
     * Attribute to define whether the user can swipe to any direction,
     * or only left or right.
     */
    private int mAllowedSwipeDirections;

    /**
     * Attribute to define the number of stacked views.
     */
    private int mNumberOfStackedViews;

    /**
     * Attribute to define the space between two stacked views.
     */
    private int mViewSpacing;

    /**
     * Attribute to define the rotation of the stacked views.
     */
    private int mViewRotation;

    /**
     * Attribute for the verticalSwipe rotation.
     */
    private float mSwipeRotation;

    /**
     * Attribute for the minimum view opacity on verticalSwipe.
     */
    private float mSwipeOpacity;

    /**
     * Attribute for scaling the stacked views.
     */
    private float mScaleFactor;

    /**
     * Attribute for hw accelerated animations.
     */
    private boolean mDisableHwAcceleration;
    /**
     * Our random generator.
     */
    private Random mRandom;
    /**
     * Tells if we are laying out views for the first time.
     */
    private boolean mIsFirstLayout = true;
    /**
     * Tells the current index of the last top view.
     */
    private int mCurrentViewIndex;
    /**
     * The top view.
     */
    private View mTopView;
    /**
     * SwipeHelper class to handle the swipe gesture for the top view.
     */
    private SwipeHelper mSwipeHelper;
    private SwipeStack.SwipeStackListener mListener;
    private SwipeStack.SwipeProgressListener mProgressListener;
    private DataSetObserver mDataObserver;
    private PagerAdapter mAdapter;

    /**
     * Both constructors end in init(), so the transformer and overscroll setting apply however the
     * view is built.
     */
    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        init();
    }

    public VerticalViewPager(Context context) {
        super(context);
        readAttributes(null);
        init();
    }

    /**
     * Unset attributes fall back to the class defaults. Recycling sits in finally so the
     * TypedArray is returned even if a read throws.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.SwipeStack);

        try {
            mAllowedSwipeDirections = attributes.getInt(R.styleable.SwipeStack_allowed_swipe_directions, SWIPE_DIRECTION_BOTH);
            mAnimationDuration = attributes.getInt(R.styleable.SwipeStack_animation_duration, DEFAULT_ANIMATION_DURATION);
            mNumberOfStackedViews = attributes.getInt(R.styleable.SwipeStack_stack_size, DEFAULT_STACK_SIZE);
            // The default spacing comes from a dimension resource rather than a constant, so it
            // scales with screen density.
            mViewSpacing = attributes.getDimensionPixelSize(R.styleable.SwipeStack_stack_spacing, getResources().getDimensionPixelSize(R.dimen.appbar_padding_top));
            mViewRotation = attributes.getInt(R.styleable.SwipeStack_stack_rotation, DEFAULT_STACK_ROTATION);
            mSwipeRotation = attributes.getFloat(R.styleable.SwipeStack_swipe_rotation, DEFAULT_SWIPE_ROTATION);
            mSwipeOpacity = attributes.getFloat(R.styleable.SwipeStack_swipe_opacity, DEFAULT_SWIPE_OPACITY);
            mScaleFactor = attributes.getFloat(R.styleable.SwipeStack_scale_factor, DEFAULT_SCALE_FACTOR);
            mDisableHwAcceleration = attributes.getBoolean(R.styleable.SwipeStack_disable_hw_acceleration, DEFAULT_DISABLE_HW_ACCELERATION);
        } finally {
            attributes.recycle();
        }
    }

    /**
     * Reverse drawing order is requested, so pages are drawn in the reverse of their scroll order.
     */
    private void init() {
        // Setup pager
        setPageTransformer(true, (ViewPager.PageTransformer) new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
        mSwipeHelper = new SwipeHelper();

    }

    private void addNextView(View view) {
        if (view == null) 
            return;
        
        view.setTag(R.id.new_view, true);

        // Use a hardware layer unless it is disabled.
        if (!mDisableHwAcceleration) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Rotate the view.
        if (mViewRotation > 0) {
            // Spreads rotation around zero. With mViewRotation 8, nextInt gives 0..7, and
            // subtracting 4 gives -4..3 degrees.
            int rotation = (mRandom.nextInt(mViewRotation) - (mViewRotation / 2));
            view.setRotation(rotation);
        }

        // Measure with padding.
        int width = getWidth() - (getPaddingLeft() + getPaddingRight());
        int height = getHeight() - (getPaddingTop() + getPaddingBottom());
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // MATCH_PARENT gets the exact padded size. Anything else, including the WRAP_CONTENT
        // fallback for null params, may be at most that size.
        int widthSpec = layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT ?
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) :
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);

        int heightSpec = layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT ?
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) :
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        // The view is measured before being added. It goes in at index 0, below existing children,
        // so it joins the bottom of the stack.
        view.measure(widthSpec, heightSpec);

        // Add view.
        addViewInLayout(view, 0, layoutParams, true);

    }

    /**
     * The last child is the top of the stack. Every child is laid out at paddingTop and then moved
     * to its slot with setY(t).
     */
    public void reorderItems() {
        Boolean isNewView = false;

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            int index = getChildCount() - 1;

            int l = (getWidth() - view.getMeasuredWidth()) / 2;
            // Example with 3 children, spacing 10 and paddingTop 0: i=0 gives 20, i=1 gives 10,
            // i=2 (top) gives 0.
            int t = getPaddingTop() + index * mViewSpacing - mViewSpacing * i;

            view.layout(l, getPaddingTop(), l + view.getMeasuredWidth(), getPaddingTop() + view.getMeasuredHeight());
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                // Elevation follows child index, so later children draw above earlier ones.
                // translationZ exists only from API 21.
                view.setTranslationZ(i);
            }

            Boolean isLastView = (Boolean) view.getTag(R.id.new_view);

            // Example with factor 0.9 and 3 children: 0.729, 0.81, 0.9, so the top card is scaled
            // too. The default 1.0 leaves all cards at full size.
            float scale = (float) Math.pow(mScaleFactor, getChildCount() - i);

            if (i == getChildCount() - 1) {
                // Only one view is observed at a time. The old one is released before the new top
                // is registered at its target position.
                mSwipeHelper.unregisterObservedView();

                mTopView = view;

                mSwipeHelper.registerObservedView(view, l, t);
            }

            // Special case - not animating on first layout. Initialize all views and skip animation
            if (mIsFirstLayout) {
                // On the first layout, views are placed directly and their "new" flag is cleared.
                view.setTag(R.id.new_view, isNewView);

                view.setY(t);
                view.setScaleY(scale);
                view.setScaleX(scale);
            } else {

                // A newly added view starts transparent at its final slot and then fades in. The
                // other views animate to their new slot and scale.
                if (isLastView) {
                    view.setTag(R.id.new_view, isNewView);

                    view.setAlpha(0f);
                    view.setY(t);
                    view.setScaleY(scale);
                    view.setScaleX(scale);
                }

                view.animate().y(t)
                        .scaleX(scale)
                        .scaleY(scale)
                        .alpha(1)
                        .setDuration(mAnimationDuration);
            }
        }
    }


    /**
     * onStackEmpty fires only when no children remain after the removal.
     */
    private void removeTopView() {
        if (mTopView != null) {
            removeView(mTopView);
            mTopView = null;
        }

        if (getChildCount() == 0 && mListener != null) {
            mListener.onStackEmpty();
        }
    }

    /**
     * Pages at -1 < position < 0 are leaving the screen. Pages at position > 0 are entering from
     * below.
     */
    private class VerticalPageTransformer implements ViewPager.PageTransformer{

        @Override
        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();

            if (-1 < position && position < 0) {
                // Scale the page down slightly while it leaves
                float scaleFactor = 1 - Math.abs(position) * 0.1f;
                // Example at position -0.5: scale 0.95, and each margin is 2.5% of that dimension.
                float verticalMargin = pageHeight * (1 - scaleFactor) / 2.0f;
                float horizontalMargin = pageWidth * (1 - scaleFactor) / 2.0f;
                if (position < 0) {
                    page.setTranslationX(horizontalMargin - verticalMargin / 2.0f);
                } else {
                    page.setTranslationX(-horizontalMargin + verticalMargin / 2.0f);
                }
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);
            } else {
                page.setScaleX(1f);
                page.setScaleY(1f);
            }

            // Counteract the default slide transition
            page.setTranslationX(page.getWidth() * -position);

            // Set Y position to swipe in from bottom
            if (position > 0) {
                // Example on an 800 px page at position 0.5: shifted 400 px down. Pages at
                // position 0 or below get no Y translation here.
                page.setTranslationY(position * page.getHeight());
            }
        }
    }
}
