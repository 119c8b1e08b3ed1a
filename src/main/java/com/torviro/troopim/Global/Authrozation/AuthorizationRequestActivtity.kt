/*
 * Shows authorization requests in two swipeable tabs, Received and Sent, each backed by its own
 * fragment in a ViewPager. The theme comes from the shared preference "theme", where 1 means dark
 * and any other value, including a missing key, means light. Tab taps and page swipes both lead to
 * setTabSelectTextColor, which paints the active tab label in the accent color and the other one
 * white. Setup order matters: the pager adapter must exist before the tabs are linked to it, and
 * the custom tab views must exist before any tab or page callback runs.
 */
package com.torviro.troopim.Global.Authrozation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.torviro.troopim.CustomView.PoppinsMediumTextView
import com.torviro.troopim.Global.Authrozation.Fragments.ReqReceivedFragment
import com.torviro.troopim.Global.Authrozation.Fragments.ReqSendFragment
import com.torviro.troopim.Helper.Navigation
import com.torviro.troopim.R
import com.torviro.troopim.activity.chat.AppBaseCompactActivity
import com.torviro.troopim.socket.AppSocket

class AuthorizationRequestActivtity : AppBaseCompactActivity() ,TabLayout.OnTabSelectedListener , ViewPager.OnPageChangeListener {

    /**
     * Stay null until createTabIcons runs; setTabSelectTextColor dereferences them with !!, so the
     * callbacks must be registered after that.
     */
    var receivedTab: TextView? = null
    var sendTab: TextView? = null
    lateinit var viewPagerAdapter: SimpleFragmentPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (AppSocket.sharedPreferences.getInt("theme",0) == 1){
            // setTheme runs before setContentView so the inflated layout picks up the chosen
            // theme.
            setTheme(R.style.DarkTheme)
        }else{
            setTheme(R.style.LightTheme)
        }
        setContentView(R.layout.authorization_req_layout)
        if (AppSocket.sharedPreferences.getInt("theme",0) == 1){
            // This sets AppCompat's default night mode for the whole app, not just this screen,
            // using the same preference value.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        initView()
    }


    private fun initView() {

        findViewById<ImageButton>(R.id.actionBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<PoppinsMediumTextView>(R.id.actionLable).text =getString(R.string.Authorization_Requests)

        findViewById<ImageButton>(R.id.action1).setOnClickListener {
            // action1 is turned into a shortcut that opens the global screen through Navigation.
            Navigation.getInstance().openGlobal(this)
        }
        findViewById<ImageButton>(R.id.action1).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.action1).setImageResource(R.drawable.ic_global_actionbar)

        findViewById<PoppinsMediumTextView>(R.id.actionLable).text = getString(R.string.Authorization_Requests)
        setUpViewPagerAdapter()
    }

    private fun setUpViewPagerAdapter() {
        viewPagerAdapter = SimpleFragmentPagerAdapter(this, supportFragmentManager);
        findViewById<ViewPager>(R.id.pager).adapter = viewPagerAdapter;

        // setupWithViewPager builds one tab per adapter page, here 2, so it must follow setting
        // the adapter and precede createTabIcons, whose getTabAt(0) and getTabAt(1) would
        // otherwise be null.
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.pager));
        findViewById<TabLayout>(R.id.tabs).setSmoothScrollingEnabled(true)
        createTabIcons()
        // Registered only after the custom views exist, because onTabSelected recolors them.
        findViewById<TabLayout>(R.id.tabs).setOnTabSelectedListener(this)
        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(this)
    }

    private fun createTabIcons() {
        // The custom_tab layout root must be a TextView, or this cast throws. The initial colors,
        // Received accent and Sent white, match the pager opening on page 0.
        receivedTab = LayoutInflater.from(this).inflate(R.layout.custom_tab, null) as TextView
        receivedTab!!.text = getString(R.string.Received)
        receivedTab!!.setAllCaps(true)
        receivedTab!!.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        findViewById<TabLayout>(R.id.tabs)!!.getTabAt(0)!!.customView = receivedTab

        sendTab= LayoutInflater.from(this).inflate(R.layout.custom_tab, null) as TextView
        sendTab!!.text = getString(R.string.Sent)
        sendTab!!.setAllCaps(true)
        sendTab!!.setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
        findViewById<TabLayout>(R.id.tabs)!!.getTabAt(1)!!.customView = sendTab
    }



    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment is resumed.
     * FragmentPagerAdapter calls getItem only when the fragment manager has no fragment for that
     * position yet, so each call here builds a new instance.
     */
    class SimpleFragmentPagerAdapter(
        var context: Context,
        fragmentManager: FragmentManager
    ) :
        FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        var fragment: Fragment? = null

        override fun getItem(position: Int): Fragment {

            // getCount is 2, so only positions 0 and 1 arrive here; any other position falls back
            // to the received list.
            when (position) {
                0 -> {
                    fragment =  ReqReceivedFragment()
                }
                1 -> {
                    fragment = ReqSendFragment()
                }
                else -> {
                    fragment =  ReqReceivedFragment()
                }
            }
            return fragment as Fragment
        }

        override fun getCount(): Int {
            return 2
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Moving the pager also fires onPageSelected when the page actually changes, and that
        // applies the same colors again.
        findViewById<ViewPager>(R.id.pager)!!.currentItem = tab!!.position
        setTabSelectTextColor(tab.position)

    }

    private fun setTabSelectTextColor(tabposition: Int) {

        // Worked case: position 1 makes Received white and Sent accent. Positions other than 0 and
        // 1 leave both colors as they are.
        when(tabposition){
            0 -> {
                receivedTab!!.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                sendTab!!.setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
            }
            1 -> {
                receivedTab!!.setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
                sendTab!!.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        // Handles swipes; the tab strip follows the swipe through the link made by
        // setupWithViewPager.
        setTabSelectTextColor(position)
    }


}
