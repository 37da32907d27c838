/*
 * Second onboarding page. Its next button moves the pager to index 2, and its copy button puts a
 * fixed password on the system clipboard as plain text labelled Password.
 */
package com.galretra.libero;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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

public class OnboardingSecondPageFragment extends Fragment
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
      View content = inflater.inflate(R.layout.fragment_second_page, container, false);
      // container is the pager that holds this page. A page that the fragment manager restores
      // after the activity is recreated gets no pager from the activity, so it takes this one.
      viewPager = (ViewPager) container;
      Button nextButton = content.findViewById(R.id.button);
      // The button background is replaced only when SDK_INT is above 23; older versions keep the
      // background from the layout.
      if (Build.VERSION.SDK_INT > 23)
         nextButton.setBackground(AppCompatResources.getDrawable(nextButton.getContext(), R.drawable.ic_onboarding_button));

      nextButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            viewPager.setCurrentItem(2, true);
         }
      });

      Button copyButton = content.findViewById(R.id.copyPasswordButton);
      copyButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // getActivity() is read inside the click, while the fragment is attached. Setting the
            // primary clip replaces whatever the clipboard held before.
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            ClipData clip = ClipData.newPlainText("Password", "0123456789");
            clipboard.setPrimaryClip(clip);
         }
      });
      return content;
   }
}
