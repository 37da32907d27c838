/*
 * Main control screen for the device. It reads the device's configuration through a Communicator,
 * shows it in the widgets, and sends every user change back. onCreate wires the switches, bars,
 * buttons and rotary control, then starts readConfig. readConfig polls until it receives a
 * configuration with an F1 header, applies its six values to the fields and widgets, and then
 * stops. Every later change calls sendConfig with all six values and shows a short loading toast.
 * Onboarding opens on launch until the third onboarding page stores the OnboardingSeen flag.
 */
package com.galretra.libero;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class LiberoActivity extends AppCompatActivity implements View.OnClickListener, RotaryControlValueChangedListener
{
   /**
    * These int fields hold the last known device state. They start at 0 and are overwritten by
    * readConfig. Every sendConfig call passes six of these values, so changing one setting resends
    * the others as well.
    */
   private int sensorstatus;
   private int ledstatus;
   private int remotestatus;
   private int powervalue;
   private int sensorvalue;
   private int ledvalue;
   private int flipflop;

   /**
    * Counts all-zero configurations that the poll in readConfig has skipped in a row. It runs from
    * 0 to 3 and drops back to 0 when a zero configuration is finally applied.
    */
   private int secureCounter;

   private Button onOffButton;
   private RotatryControl rotatryControl;

   /**
    * This Handler is created while the activity is constructed on the main thread. Runnables that
    * the Timer thread posts to it therefore run on the UI thread, where the widgets may be
    * touched.
    */
   private Handler secondhandler = new Handler();
   private String LIBERO_NETWORK_NAME = "LIB20_0000101";

   SeekBar pwrbar, sensbar;
   Switch senseSwitch, remSwitch;

   private Handler mHandler;
   private Handler buttonhandler;
   private Toast toast;

   private Timer timer;
   private TimerTask timerTask;

   private Communicator comc;

   private TextView connectionStatusText;

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_libero);

      comc = new Communicator();
      comc.context = getApplicationContext();

      mHandler = new Handler();
      buttonhandler = new Handler();

      flipflop = 1;

      onOffButton = findViewById(R.id.onOffButton);
      rotatryControl = findViewById(R.id.rotaryControl);
      // The rotary control reports new values to valueChanged in this activity.
      rotatryControl.listener = this;
      rotatryControl.onOffButton = onOffButton;

      senseSwitch = findViewById(R.id.SensorSwitch);
      remSwitch = findViewById(R.id.remoteSwitch);

      pwrbar = findViewById(R.id.PushOutBar);
      sensbar = findViewById(R.id.SensorBar);
      connectionStatusText = findViewById(R.id.connectionStatusText);

      LayoutInflater inflater = getLayoutInflater();
      // The inflated layout becomes the toast's custom view. With Gravity.FILL it covers the
      // screen each time showLoadingToast runs.
      View toastlayout = inflater.inflate(R.layout.loading_toast, findViewById(R.id.custom_toast_container));

      toast = new Toast(getApplicationContext());
      toast.setGravity(Gravity.FILL,0,0);
      toast.setDuration(Toast.LENGTH_SHORT);
      toast.setView(toastlayout);

      ActionBar actionbar = getSupportActionBar();
      ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
      actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      View actionBarView = inflater.inflate(R.layout.actionbar_layout, null);
      actionbar.setCustomView(actionBarView, layoutParams);

      Button helpButton = actionBarView.findViewById(R.id.helpButton);
      helpButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            showOnboarding();
         }
      });

      ImageButton logoButton = actionBarView.findViewById(R.id.logoButton);
      logoButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Statistics are fetched only when the logo is tapped. A dialog appears only if the
            // reply is non-empty and its first two characters, after colons are removed, pass the
            // F2 check.
            String menteStatistic = comc.requestStatistic();

            if (menteStatistic != null && !menteStatistic.isEmpty())
            {
               menteStatistic = menteStatistic.replace(":", "");

               String code = menteStatistic.substring(0, 2); //Pruefe den Header
               if (substringWithGaps(code, "F2"))
               {
                  int[] statisticValues = comc.readStatistic(menteStatistic);

                  AlertDialog.Builder statisticsAlert = new AlertDialog.Builder(LiberoActivity.this);
                  statisticsAlert.setTitle(R.string.StatisticsTitle);

                  // The first format argument is the sum of the two counters, followed by each
                  // counter on its own; values 4 and 6 show 10, 4 and 6.
                  String message = getString(R.string.StatisitcsMessage, statisticValues[0] + statisticValues[1], statisticValues[0], statisticValues[1]);
                  message += "\nMAC: " + comc.getMacAddr();
                  statisticsAlert.setMessage(message);

                  statisticsAlert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                     }
                  });
                  statisticsAlert.show();
               }
            }
         }
      });

      // All state fields are still 0 at this point, so the switches start unchecked and the bars
      // at zero. The listeners are attached only after this, so this first setup sends nothing.
      if (sensorstatus == 1)
      {
         senseSwitch.setChecked(true);
      }
      else
      {
         senseSwitch.setChecked(false);
      }

      senseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            sensorstatus = isChecked ? 1 : 0;
            // This listener takes the light flag and brightness from the rotary control, where the
            // other listeners use the ledstatus and ledvalue fields.
            comc.sendConfig(sensorstatus, rotatryControl.lightOn ? 1 : 0, remotestatus, powervalue, rotatryControl.currentValue, sensorvalue);
            showLoadingToast();
         }
      });

      if (remotestatus == 1)
      {
         remSwitch.setChecked(true);
      }
      else
      {
         remSwitch.setChecked(false);
      }

      remSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            if (isChecked)
               remotestatus = 1;
            else
               remotestatus = 0;

            comc.sendConfig(sensorstatus, ledstatus, remotestatus, powervalue, ledvalue, sensorvalue);
            showLoadingToast();
         }
      });

      pwrbar.setProgress(powervalue);
      pwrbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
         {
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar)
         {
         }

         // Only the end of a drag sends, so each gesture gives one sendConfig call. The
         // setProgress calls in readConfig do not reach this method.
         @Override
         public void onStopTrackingTouch(SeekBar seekBar)
         {
            powervalue = pwrbar.getProgress();
            comc.sendConfig(sensorstatus, ledstatus, remotestatus, powervalue, ledvalue, sensorvalue);
            showLoadingToast();
         }
      });

      sensbar.setProgress(sensorvalue);
      sensbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
         {
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar)
         {
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar)
         {
            sensorvalue = sensbar.getProgress();
            comc.sendConfig(sensorstatus, ledstatus, remotestatus, powervalue, ledvalue, sensorvalue);
            showLoadingToast();
         }
      });

      // The poll starts after every listener exists, so switch states applied from a read fire
      // their listeners.
      readConfig();

      setupFonts();

      // The onboarding screen opens on each launch until the third onboarding page writes
      // OnboardingSeen as true to this same preferences file.
      SharedPreferences preferences = getSharedPreferences("GalretraHome", Context.MODE_PRIVATE);
      boolean onboardingSeen = preferences.getBoolean("OnboardingSeen", false);

      if (!onboardingSeen)
      {
         showOnboarding();
      }
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      // Stops the poll so no more reads are posted to secondhandler once the activity is gone;
      // timer is created by readConfig during onCreate.
      timer.cancel();
   }

   private void setupFonts()
   {
      TextView text2 = findViewById(R.id.textView);
      // The typeface is loaded from assets once and shared by every label and button below.
      Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "FuturaTOT-Med.otf");
      text2.setTypeface(myTypeface);

      TextView titleText = findViewById(R.id.titleText);
      titleText.setTypeface(myTypeface);

      onOffButton.setTypeface(myTypeface);

      Button maxButton = findViewById(R.id.maxButton);
      maxButton.setTypeface(myTypeface);

      Button minButton = findViewById(R.id.minButton);
      minButton.setTypeface(myTypeface);

      TextView openTextView = findViewById(R.id.openTextVew);
      openTextView.setTypeface(myTypeface);

      TextView pushOutSectionTitle = findViewById(R.id.PushOutSectionTitle);
      pushOutSectionTitle.setTypeface(myTypeface);

      TextView MediumLabel = findViewById(R.id.MediumLabel);
      MediumLabel.setTypeface(myTypeface);

      TextView LowLabel = findViewById(R.id.LowLabel);
      LowLabel.setTypeface(myTypeface);

      TextView HighLabel = findViewById(R.id.HighLabel);
      HighLabel.setTypeface(myTypeface);

      TextView SensorHighLabel = findViewById(R.id.SensorHighLabel);
      SensorHighLabel.setTypeface(myTypeface);

      TextView SensorLowLabel = findViewById(R.id.SensorLowLabel);
      SensorLowLabel.setTypeface(myTypeface);

      TextView SensorSectionTitle = findViewById(R.id.SensorSectionTitle);
      SensorSectionTitle.setTypeface(myTypeface);

      TextView remoteSectionTitle = findViewById(R.id.textView9);
      remoteSectionTitle.setTypeface(myTypeface);

      TextView RemoteSectionTitle = findViewById(R.id.remoteSectionTitle);
      RemoteSectionTitle.setTypeface(myTypeface);

      TextView remoteOnOffLabel = findViewById(R.id.remoteOnOffLabel);
      remoteOnOffLabel.setTypeface(myTypeface);

      connectionStatusText.setTypeface(myTypeface);
   }

   /**
    * Returns true only when the SSID reported by WifiManager equals LIBERO_NETWORK_NAME exactly,
    * character for character.
    */
   private boolean checkWIFI()
   {
      WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
      String name = wifiInfo.getSSID();

      if (name.equals(LIBERO_NETWORK_NAME))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * The no-argument Handler binds to the calling thread's Looper, so this must be called from the
    * UI thread. The toast is cancelled 1300 ms after it is shown. Every sendConfig in this class
    * is followed by this call.
    */
   private void showLoadingToast()
   {
      toast.show();
      Handler handler = new Handler();
      handler.postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            toast.cancel();
         }
      }, 1300);
   }

   /**
    * Schedules a TimerTask whose run only posts work to secondhandler, so requestConfig and every
    * widget update take place on the UI thread.
    */
   public void readConfig()
   {
      try
      {
         timer = new Timer();

         timerTask = new TimerTask()
         {
            @Override
            public void run()
            {
               secondhandler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     Log.d("Test", "Timer fired");

                     String menteConfig = comc.requestConfig();

                     int[] configValues = null;

                     // A null or empty reply sets the text to not connected, and the poll keeps
                     // running.
                     if (menteConfig != null && !menteConfig.isEmpty())
                     {
                        menteConfig = menteConfig.replace(":", "");

                        String code = menteConfig.substring(0, 2); //Pruefe den Header
                        System.out.println("Code: " + code);
                        // A reply whose first two characters fail the F1 check is ignored and
                        // leaves the status text unchanged.
                        if (substringWithGaps(code, "F1"))
                        {
                           configValues = comc.readConfig(menteConfig);

                           // An all-zero configuration is skipped up to three times before it is accepted
                           if (configValues[0] == 0 && configValues[1] == 0 && configValues[2] == 0 && configValues[3] == 0 && configValues[4] == 0 && configValues[5] == 0)
                           {
                              // Trace: zero replies read while the counter is 0, 1 and 2 raise it
                              // to 1, 2 and 3 and return. The next one, read with the counter at
                              // 3, resets it to 0 and falls through, so the zeros are applied.
                              if (secureCounter <= 3)
                              {
                                 if (secureCounter < 3)
                                 {
                                    secureCounter++;
                                    return;
                                 }
                                 else
                                    secureCounter = 0;
                              }
                           }

                           connectionStatusText.setText(getResources().getText(R.string.ConnectionStatusEstablished));

                           // Fields and the rotary control are set before the switches so any
                           // listener fired by setChecked sends the values just read.
                           sensorstatus = configValues[0];
                           ledstatus = configValues[1];
                           remotestatus = configValues[2];
                           // The array order is sensor status, LED status, remote status, sensor
                           // value, power, LED value. Indices 3 and 4 are therefore in the
                           // opposite order from the sendConfig arguments.
                           powervalue = configValues[4];
                           ledvalue = configValues[5];
                           sensorvalue = configValues[3];

                           // The brightness is set before setLightOn, so the light state is
                           // applied together with the value just read.
                           rotatryControl.currentValue = configValues[5];
                           if (configValues[1] == 1)
                           {
                              rotatryControl.setLightOn(true);
                           }
                           else
                           {
                              rotatryControl.setLightOn(false);
                           }

                           if (configValues[0] == 1)
                           {
                              senseSwitch.setChecked(true);
                           }
                           else
                           {
                              senseSwitch.setChecked(false);
                           }

                           if (configValues[2] == 1)
                           {
                              remSwitch.setChecked(true);
                           }
                           else
                           {
                              remSwitch.setChecked(false);
                           }

                           sensbar.setProgress(configValues[3]);

                           pwrbar.setProgress(configValues[4]);

                           // Reads go on every 300 ms until a configuration has been applied or
                           // onDestroy cancels the timer. A run already posted still executes.
                           timerTask.cancel();
                        }
                     }
                     else
                     {
                        connectionStatusText.setText(getResources().getText(R.string.ConnectionStatusNotConnected));
                     }
                  }
               });
            }
         };
         // The first read runs 500 ms after this call and repeats every 300 ms until
         // timerTask.cancel() runs or onDestroy cancels the timer.
         timer.schedule(timerTask, 500, 300);

      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Returns true when the characters of word appear in string in order, with other characters
    * allowed between them. For "xF_2" and "F2", F moves k to 1, then 2 makes k equal 2, so the
    * result is true. For "2F" only F matches, so the result is false. An empty string gives false.
    * word must have at least one character, because charAt(0) is read as soon as string has one.
    */
   public static boolean substringWithGaps(String string, String word)
   {
      int k = 0;

      for (int i = 0; i < string.length(); i++)
      {
         if (string.charAt(i) == word.charAt(k))
         {
            k++;
            if (k == word.length())
               return true;
         }
      }
      return false;
   }

   @Override
   public void onClick(View v)
   {
      // Each branch except the open button sends the full state. Every tap, including one with an
      // unknown id, ends with the loading toast.
      switch (v.getId())
      {
         case R.id.onOffButton:
            // The tap is applied to the rotary control first, so lightOn below already holds the
            // new state.
            rotatryControl.onOffButtonTapped();
            Button b = (Button) v;

            if (rotatryControl.lightOn)
            {
               b.setTextColor(Color.WHITE);
            }
            else
            {
               b.setTextColor(Color.DKGRAY);
            }

            ledstatus = rotatryControl.lightOn ? 1 : 0;

            comc.sendConfig(sensorstatus, rotatryControl.lightOn ? 1 : 0, remotestatus, powervalue, rotatryControl.currentValue, sensorvalue);
            break;
         case R.id.minButton:
            rotatryControl.decreaseValue();
            ledvalue = rotatryControl.currentValue;
            ledstatus = rotatryControl.lightOn ? 1 : 0;
            comc.sendConfig(sensorstatus, rotatryControl.lightOn ? 1 : 0, remotestatus, powervalue, rotatryControl.currentValue, sensorvalue);
            break;
         case R.id.maxButton:
            rotatryControl.increaseValue();
            ledvalue = rotatryControl.currentValue;
            comc.sendConfig(sensorstatus, rotatryControl.lightOn ? 1 : 0, remotestatus, powervalue, rotatryControl.currentValue, sensorvalue);
            break;

         case R.id.openButton:
            // This is the only branch that sends a command instead of the configuration.
            comc.sendOpen();
            break;

         default:
            break;
      }

      showLoadingToast();
   }

   /**
    * Rotary control callback. The light flag sent is the ledstatus field, not
    * rotatryControl.lightOn.
    */
   @Override
   public void valueChanged(int newValue)
   {
      // Storing newValue keeps ledvalue current, so later switch or bar changes resend this
      // brightness.
      ledvalue = newValue;
      comc.sendConfig(sensorstatus, ledstatus, remotestatus, powervalue, newValue, sensorvalue);
      showLoadingToast();
   }

   private void showOnboarding()
   {
      // Onboarding opens on top of this activity. When the third page finishes it, the user
      // returns here.
      Intent onboardingIntent = new Intent(this, OnboardingActivity.class);
      startActivity(onboardingIntent);
   }
}
