/*
 * Holds onboarding pages in a list for a FragmentPagerAdapter: addFragment appends, getItem
 * returns the page at that index and getCount the list size, so each page must be added before the
 * pager asks for its position.
 */
package com.galretra.libero;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the onboarding, in the order they were added.
 */
public class OnboardingViewPagerAdapter extends FragmentPagerAdapter
{
   private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

   public OnboardingViewPagerAdapter(FragmentManager fragmentManager)
   {
      super(fragmentManager);
   }

   public void addFragment(Fragment fragment)
   {
      fragments.add(fragment);
   }

   @Override
   public Fragment getItem(int position)
   {
      return fragments.get(position);
   }

   @Override
   public int getCount()
   {
      return fragments.size();
   }
}
