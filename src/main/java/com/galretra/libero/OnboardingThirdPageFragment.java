/*
 * Last onboarding page. It plays a frame animation, and its button closes the onboarding activity
 * and stores OnboardingSeen as true in the GalretraHome preferences, the flag that LiberoActivity
 * checks on create.
 */
package com.galretra.libero;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class OnboardingThirdPageFragment extends Fragment
{
   public ViewPager viewPager;

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
   {
      View content = inflater.inflate(R.layout.fragment_third_page, container, false);
      Button nextButton = content.findViewById(R.id.button);

      if (Build.VERSION.SDK_INT > 23)
         nextButton.setBackground(AppCompatResources.getDrawable(nextButton.getContext(), R.drawable.ic_onboarding_button));

      nextButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // finish() only requests the close, so getActivity() can still be used for the
            // preference write that follows; apply() writes in the background.
            getActivity().finish();
            SharedPreferences preferences = getActivity().getSharedPreferences("GalretraHome", Context.MODE_PRIVATE);
            preferences.edit().putBoolean("OnboardingSeen", true).apply();
         }
      });

      ImageView imageView = content.findViewById(R.id.imageView2);
      imageView.setBackgroundResource(R.drawable.onboarding_animation);

      // The background set from onboarding_animation is cast to AnimationDrawable and started at
      // once, so the animation restarts each time this page's view is created.
      AnimationDrawable animation = (AnimationDrawable) imageView.getBackground();
      animation.start();

      return content;
   }
}
