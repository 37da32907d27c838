package com.galretra.libero;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class OnboardingFirstPageFragment extends Fragment
{
   public ViewPager viewPager;

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      Log.d("OnboardingFirstPage", "onCreate");
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
   {
      Log.d("OnboardingFirstPage", "Inflating Layout");
      View content = inflater.inflate(R.layout.fragment_first_page, container, false);
      // container is the pager that holds this page. A page that the fragment manager restores
      // after the activity is recreated gets no pager from the activity, so it takes this one.
      viewPager = (ViewPager) container;

      Button nextButton = content.findViewById(R.id.button);
      // Only API 24 and above get this drawable. Lower versions keep the layout's background.
      if (Build.VERSION.SDK_INT > 23)
         nextButton.setBackground(AppCompatResources.getDrawable(nextButton.getContext(), R.drawable.ic_onboarding_button));

      nextButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            Log.d("OnboardingFirstPage", "Nextbutton clicked");
            // Index 1 is the second page given the add order in OnboardingActivity.
            viewPager.setCurrentItem(1, true);
         }
      });

      return content;
   }
}
