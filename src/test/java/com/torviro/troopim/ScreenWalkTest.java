/*
 * Walks the app from its launcher through sign-in, home, a contact's chat and every entry of the
 * options menu, and checks each screen's views for layout and touch faults. Each screen goes to
 * usable, which stores its class name in shown and runs check over the view tree. check fills
 * faults and placed, and also asks touched where a touch at each control's middle lands. usable
 * then compares every pair in placed for overlap and empties the list. Faults are collected rather
 * than thrown, so one run reports every screen, and the test fails once at the end.
 */
package com.torviro.troopim;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torviro.troopim.activity.SplashScreenActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.activity.login.RestoreActivity;
import com.torviro.troopim.activity.login.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's walk from the start on a phone of 360x740 dp: the splash, sign-in, restore, home's tabs, a contact's chat,
 * the menu and each screen that it opens. On each screen every control and filled text that the code looks up has a
 * size, lies in the window (or in a list or scroll view that brings it there), lies on no other, and a finger's touch
 * at its middle reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {
    /**
     * Messages gathered across the whole walk; they are asserted empty only after the driver has
     * stopped.
     */
    private final List<String> faults = new ArrayList<>();
    /**
     * Prefix of each fault message; reset to "menu" before the popup is checked.
     */
    private String shown = "menu";
    /**
     * Views with nonzero size found by the current check pass; cleared after each usable call so
     * one screen's views are never compared with another's.
     */
    private final List<View> placed = new ArrayList<>();

    @Test
    public void eachControlFromTheStartIsWholeAndTakesAFinger() throws Exception {
        // Created before the try so the finally block stops it even when a step throws.
        AppDriver driver = new AppDriver();
        try {
            usable(AppDriver.start(SplashScreenActivity.class, null));
            LoginActivity login = usable(AppDriver.start(LoginActivity.class, AppDriver.nextScreen()));
            AppDriver.tap(login.findViewById(R.id.forgotPassword));
            opened(AppDriver.nextScreen());
            ((EditText) login.findViewById(R.id.userId)).setText("alice@stub.works");
            ((EditText) login.findViewById(R.id.password)).setText("alice123");
            AppDriver.tap(login.findViewById(R.id.login));
            usable(AppDriver.start(RestoreActivity.class, AppDriver.nextScreen()));
            MainActivity home = usable(AppDriver.start(MainActivity.class, AppDriver.nextScreen()));
            AppDriver.tap(home.findViewById(R.id.advancedSearch));
            opened(AppDriver.nextScreen());
            AppDriver.tap(home.findViewById(R.id.tabContacts));
            // The contact rows fill in later; without this wait, getChildAt(0) below could be
            // null.
            AppDriver.waitFor(() -> ((RecyclerView) home.findViewById(R.id.contactList)).getChildCount() > 0);
            // Home is checked again because the Contacts tab now shows other views.
            usable(home);
            AppDriver.tap(((RecyclerView) home.findViewById(R.id.contactList)).getChildAt(0));
            opened(AppDriver.nextScreen());
            AppDriver.tap(home.findViewById(R.id.options));
            ListView menu = menu(home);
            // The bound comes from the first popup; a tapped entry opens a screen, so for i > 0
            // the menu is reopened and looked up afresh.
            for (int i = 0; i < menu.getCount(); i++) {
                if (i > 0) {
                    AppDriver.tap(home.findViewById(R.id.options));
                    menu = menu(home);
                }
                shown = "menu";
                usable(menu.getRootView());
                // getChildAt counts only laid-out rows, so index i matches adapter item i only
                // while all rows are on screen.
                AppDriver.tap(menu.getChildAt(i));
                Intent screen = AppDriver.nextScreen();
                assertNotNull(menu.getAdapter().getItem(i) + " opens a screen", screen);
                if (!screen.getComponent().getClassName().equals(LoginActivity.class.getName())) opened(screen);   // all but Logout, the last
            }
        } finally {
            driver.stop();
        }
        // Joining with newlines makes the failure message list every problem found.
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /** The screen that the app started, as the system starts it. */
    private void opened(Intent screen) throws Exception {
        // Built from the class named in the intent and given that same intent, so its extras reach
        // the screen; setup runs create, start and resume.
        usable(Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup().get());
    }

    private ListView menu(Activity home) {
        // The popup has its own window, outside the activity's view tree, so it is found through
        // the application's latest popup.
        PopupWindow popup = shadowOf(home.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // The content is either the list itself or a layout holding a view with the platform's
        // list id.
        return content instanceof ListView ? (ListView) content : content.findViewById(android.R.id.list);
    }

    private <T extends Activity> T usable(T screen) throws Exception {
        AppDriver.settle(500);
        shown = screen.getClass().getSimpleName();
        // Starting at the decor view covers the bars as well as the content.
        usable(screen.getWindow().getDecorView());
        return screen;
    }

    /** Each control (a clickable view) and each text shown under this window's root. */
    private void usable(View root) {
        check(root, root, false);
        for (int i = 0; i < placed.size(); i++) {
            for (int j = i + 1; j < placed.size(); j++) {
                View a = placed.get(i), b = placed.get(j);
                // Only like kinds are compared, text with text and non-text with non-text, and
                // nested pairs are skipped because a parent always covers its child.
                // Rect.intersects needs shared area: [0,0,100,50] and [0,50,100,100] only touch at
                // an edge and pass.
                if (a instanceof TextView == b instanceof TextView && !isIn(a, b) && !isIn(b, a) && Rect.intersects(bounds(a), bounds(b))) {
                    faults.add(shown + ": " + name(a) + " and " + name(b) + " lie on top of each other");
                }
            }
        }
        placed.clear();
    }

    private static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates let views in different branches be compared; at (20,100) with size
        // 80x40 this gives Rect(20,100,100,140).
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private void check(View root, View view, boolean scrolled) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Clickable views without an id are ignored, and so are texts without an id or with empty
        // text.
        boolean control = view.isClickable() && view.getId() != View.NO_ID;   // the views that the code looks up
        boolean text = view instanceof TextView && view.getId() != View.NO_ID && ((TextView) view).getText().length() > 0;
        if (control || text) {
            String name = name(view);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            String place = shown + ": " + name + " at [" + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight() + "] in " + root.getWidth() + "x" + root.getHeight();
            if (view.getWidth() > 0 && view.getHeight() > 0) placed.add(view);
            // A size fault comes first; a view inside a scrolling container is exempt from the
            // window test. Root 1080 wide, view at x=1000, width 100: 1100 > 1080, so it lies off.
            if (view.getWidth() == 0 || view.getHeight() == 0) faults.add(place + " has no size");
            else if (!scrolled && (at[0] < 0 || at[1] < 0 || at[0] + view.getWidth() > root.getWidth() || at[1] + view.getHeight() > root.getHeight())) {
                faults.add(place + " lies off the window");
            }
            // The middle of the view at (20,100) with size 80x40 is (60,120).
            int x = at[0] + view.getWidth() / 2, y = at[1] + view.getHeight() / 2;
            if (control && x < root.getWidth() && y < root.getHeight()) {
                View reached = touched(root, x, y);
                // Passes when the reached view is the control itself or lies inside it, since a
                // clickable child may take the touch.
                if (reached == null || !isIn(reached, view)) faults.add(place + " misses a finger's touch: it reaches " + (reached == null ? "nothing" : name(reached)));
            }
        }
        if (view instanceof ViewGroup) {
            // Once true, this stays true for every descendant.
            boolean scrolls = scrolled || view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof NestedScrollView
                    || view instanceof RecyclerView || view instanceof AbsListView || view instanceof ViewPager;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) check(root, ((ViewGroup) view).getChildAt(i), scrolls);
        }
    }

    /** The view that a touch at this point of the window goes to: the topmost clickable one under it, as a window dispatches it. */
    private static View touched(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) return null;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The right and bottom edges are exclusive, so adjacent views never both claim a point.
        if (x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) return null;
        if (view instanceof ViewGroup) {
            // Children are tried last to first because later children are drawn on top; the first
            // one that takes the touch wins.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View reached = touched(((ViewGroup) view).getChildAt(i), x, y);
                if (reached != null) return reached;
            }
        }
        // Null here lets the parent try its remaining children and then itself.
        return view.isClickable() || view.isLongClickable() ? view : null;
    }

    private static boolean isIn(View inner, View outer) {
        // The walk ends at the first parent that is not a View, and a view counts as lying within
        // itself.
        for (View v = inner; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == outer) return true;
        }
        return false;
    }

    private static String name(View view) {
        String type = view.getClass().getSimpleName();
        // A view without an id is named by its type and, if it shows text, by that quoted text.
        if (view.getId() == View.NO_ID) return type + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "");
        try {
            return type + " " + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            // getResourceEntryName throws for ids with no resource entry, such as generated ones,
            // so the raw number is shown instead.
            return type + " #" + view.getId();
        }
    }
}
