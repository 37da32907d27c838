/*
 * Hosts the three onboarding pages in a ViewPager and shows the shared custom action bar with its
 * help button hidden. The pages are added in the order first, second, third, so indices 0 to 2
 * match the setCurrentItem calls in the page buttons. The third page's button ends this activity.
 */
package com.galretra.libero;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class OnboardingActivity extends AppCompatActivity
{
   private ViewPager viewPager;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_onboarding);

      viewPager = findViewById(R.id.viewPager);
      addPages(viewPager);

      LayoutInflater inflater = getLayoutInflater();
      ActionBar actionbar = getSupportActionBar();
      ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
      actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      View actionBarView = inflater.inflate(R.layout.actionbar_layout, null);
      Button helpButton = actionBarView.findViewById(R.id.helpButton);
      // The help button stays hidden on this screen, and no click listener is set for it here.
      helpButton.setVisibility(View.GONE);

      actionbar.setCustomView(actionBarView, layoutParams);
   }

   private void addPages(ViewPager viewPager)
   {
      // The order of the addFragment calls decides each page's index in the pager.
      OnboardingViewPagerAdapter adapter = new OnboardingViewPagerAdapter(getSupportFragmentManager());

      OnboardingFirstPageFragment fragment1 = new OnboardingFirstPageFragment();
      // Each page gets the pager so its button can move to the next page. A page also takes it
      // from its container in onCreateView.
      fragment1.viewPager = viewPager;

      OnboardingSecondPageFragment fragment2 = new OnboardingSecondPageFragment();
      fragment2.viewPager = viewPager;

      OnboardingThirdPageFragment fragment3 = new OnboardingThirdPageFragment();
      fragment3.viewPager = viewPager;

      adapter.addFragment(fragment1);
      adapter.addFragment(fragment2);
      adapter.addFragment(fragment3);

      viewPager.setAdapter(adapter);
      viewPager.setCurrentItem(0);
   }
}
