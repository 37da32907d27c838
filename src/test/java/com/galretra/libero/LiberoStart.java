package com.galretra.libero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app on its host here, Robolectric, against the cradle's stand-in on this machine
 * (java stubs/cradle/Cradle.java): mvn test -Dtest=LiberoStart. The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class LiberoStart
{
   @Test
   public void start() throws Exception
   {
      LiberoActivity app = launch();
      runLooper(3000, () -> false);
      System.out.println("Connection status: " + ((TextView) app.findViewById(R.id.connectionStatusText)).getText());
   }

   /** Points the app at the cradle on this machine and starts the launcher's activity. */
   static LiberoActivity launch() throws Exception
   {
      Context context = RuntimeEnvironment.getApplication();
      context.getSharedPreferences("GalretraHomePreferences", Context.MODE_PRIVATE).edit().putString("cradle", "127.0.0.1").commit();
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      return (LiberoActivity) Robolectric.buildActivity(activity, intent).setup().get();
   }

   /** Runs the main looper until the condition holds or the time is up, and returns the condition. */
   static boolean runLooper(long millis, BooleanSupplier until) throws InterruptedException
   {
      long end = System.currentTimeMillis() + millis;
      while (!until.getAsBoolean() && System.currentTimeMillis() < end)
      {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(20);
      }
      return until.getAsBoolean();
   }
}
