/*
 * Runs the app under Robolectric against a local UDP cradle that records each frame it answers and
 * keeps six configuration values in a public array. Each test starts the app through LiberoStart,
 * pumps the main looper until a condition holds, then checks views, cradle.config, the recorded
 * frames, preferences, the clipboard, toasts or dialogs. The sent helper notes how many frames
 * exist before an action and waits for a newer one with the given command byte, so config checks
 * run only after the cradle has applied that frame. Launched apps are tracked so teardown can wait
 * on each before the socket closes.
 */
package com.galretra.libero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cradle.Cradle;

/**
 * Robolectric gives each test a fresh application, so shared preferences start empty and
 * OnboardingSeen is unset at each test's first launch.
 */
@RunWith(RobolectricTestRunner.class)
public class LiberoActivityTest
{
   /**
    * Replaced during statusSaysNotConnectedUntilTheCradleAnswers after the first one is closed;
    * stopCradle closes whichever instance the field holds at the end.
    */
   private Cradle cradle;
   private final List<LiberoActivity> launched = new ArrayList<LiberoActivity>();

   /** The stand-in holds light on at 30, sensor off at 40, remote off, power 60 unless a test sets others. */
   @Before
   public void startCradle() throws Exception
   {
      cradle = new Cradle(1, 30, 0, 40, 0, 60);
      cradle.start();
   }

   /** Every app started here reads a configuration before the cradle goes, which ends its timer. */
   @After
   public void stopCradle() throws Exception
   {
      for (LiberoActivity app : launched)
         LiberoStart.runLooper(5000, () -> established(app));
      // Closing the socket makes the blocked receive throw, which ends the cradle's run loop and
      // frees the port for the next test.
      cradle.close();
   }

   private LiberoActivity launch() throws Exception
   {
      LiberoActivity app = LiberoStart.launch();
      launched.add(app);
      return app;
   }

   /**
    * Fails the test unless the status text reads established within three seconds of launch.
    */
   private LiberoActivity launchConnected() throws Exception
   {
      LiberoActivity app = launch();
      assertTrue(LiberoStart.runLooper(3000, () -> established(app)));
      return app;
   }

   private static boolean established(LiberoActivity app)
   {
      // Compares against the string resource, so the check follows whatever text the app shows for
      // that state.
      return status(app).equals(app.getString(R.string.ConnectionStatusEstablished));
   }

   private static String status(LiberoActivity app)
   {
      return ((TextView) app.findViewById(R.id.connectionStatusText)).getText().toString();
   }

   private static SharedPreferences preferences(String name)
   {
      return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
   }

   /** Runs the action and waits for the frame that it sends. */
   private byte[] sent(int command, Runnable action) throws Exception
   {
      // Only frames recorded after this count are searched; the cradle records a frame after
      // sending its reply and, for 0xF8, after writing config, so a match means config already
      // holds the new values.
      int before = cradle.frames.size();
      action.run();
      assertTrue(LiberoStart.runLooper(3000, () -> lastFrame(before, command) != null));
      return lastFrame(before, command);
   }

   private byte[] lastFrame(int from, int command)
   {
      byte[] found = null;
      // A snapshot, so the sublist bounds and its contents stay consistent while the cradle thread
      // keeps appending.
      List<byte[]> frames = new ArrayList<byte[]>(cradle.frames);
      // The last matching frame wins; found stays null when no frame from index from onward
      // carries the command, which is what sent keeps waiting on.
      for (byte[] frame : frames.subList(from, frames.size()))
         if ((frame[0] & 0xFF) == command)
            found = frame;
      return found;
   }

   private static View page(ViewPager pager, int index, int id)
   {
      // getItem returns the adapter's own fragment, whose view is usable only while that fragment
      // is the one on screen; after a recreate it is not, as
      // onboardingPagesStillTurnAfterTheScreenIsRecreated shows.
      return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView().findViewById(id);
   }

   @Test
   public void launcherStartsMainScreenWithActionBarAndFirstStartOpensOnboarding() throws Exception
   {
      LiberoActivity app = launch();

      View bar = app.getSupportActionBar().getCustomView();
      assertTrue(bar.findViewById(R.id.logoButton).isShown());
      assertTrue(bar.findViewById(R.id.helpButton).isShown());
      assertTrue(app.findViewById(R.id.rotaryControl) instanceof RotatryControl);
      assertTrue(app.findViewById(R.id.onOffButton).isShown());
      // getNextStartedActivity removes the intent it returns, so later calls see only activities
      // started afterwards.
      assertEquals(OnboardingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void onboardingPagesFollowTheirButtonsAndTheLastEndsItForGood() throws Exception
   {
      // Built on its own rather than from the main screen, so this test does not depend on a
      // launch.
      OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
      assertEquals(View.GONE, onboarding.getSupportActionBar().getCustomView().findViewById(R.id.helpButton).getVisibility());
      ViewPager pager = onboarding.findViewById(R.id.viewPager);

      // Each page has its own view tree, so the button id is looked up per page: page 0 turns to
      // 1, page 1 to 2.
      page(pager, 0, R.id.button).performClick();
      assertEquals(1, pager.getCurrentItem());

      page(pager, 1, R.id.copyPasswordButton).performClick();
      ClipboardManager clipboard = (ClipboardManager) onboarding.getSystemService(Context.CLIPBOARD_SERVICE);
      assertEquals("0123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

      page(pager, 1, R.id.button).performClick();
      assertEquals(2, pager.getCurrentItem());
      // The third page's image background is expected to be a running AnimationDrawable once that
      // page is current.
      assertTrue(((AnimationDrawable) ((ImageView) page(pager, 2, R.id.imageView2)).getBackground()).isRunning());

      page(pager, 2, R.id.button).performClick();
      assertTrue(onboarding.isFinishing());
      // The flag lives in GalretraHome, a different preferences file from GalretraHomePreferences
      // where launch writes the cradle address.
      assertTrue(preferences("GalretraHome").getBoolean("OnboardingSeen", false));
      // With the flag set a new launch starts no activity; this app is tracked too, so teardown
      // waits for its connection.
      assertNull(shadowOf(launch()).getNextStartedActivity());
   }

   @Test
   public void onboardingPagesStillTurnAfterTheScreenIsRecreated() throws Exception
   {
      // recreate replaces the activity, and get returns the new one.
      ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class).setup().recreate();
      ViewPager pager = controller.get().findViewById(R.id.viewPager);

      // The pages shown now are the ones the fragment manager restored, not the adapter's new ones.
      for (Fragment page : controller.get().getSupportFragmentManager().getFragments())
         if (page instanceof OnboardingFirstPageFragment)
            page.getView().findViewById(R.id.button).performClick();
      // Turning from 0 to 1 shows that buttons on the restored fragments still reach the new
      // activity's pager.
      assertEquals(1, pager.getCurrentItem());
      for (Fragment page : controller.get().getSupportFragmentManager().getFragments())
         if (page instanceof OnboardingSecondPageFragment)
            page.getView().findViewById(R.id.button).performClick();
      assertEquals(2, pager.getCurrentItem());
   }

   @Test
   public void helpButtonOpensOnboarding() throws Exception
   {
      LiberoActivity app = launch();
      // Consumes the onboarding intent from this first start so the next call returns only what
      // the help button started.
      shadowOf(app).getNextStartedActivity();

      app.getSupportActionBar().getCustomView().findViewById(R.id.helpButton).performClick();
      assertEquals(OnboardingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void startShowsTheCradleConfigurationAndSendsItBackUnchanged() throws Exception
   {
      int[] config = { 0, 20, 1, 40, 0, 60 };
      // The array is final but its contents are not, so the values are copied in before launch,
      // ahead of the app's first read. Traced: sensor 1 checks the switch, remote 0 leaves it off,
      // 40 and 60 set the bars, 20 sets the wheel and LED 0 leaves lightOn false.
      System.arraycopy(config, 0, cradle.config, 0, 6);

      LiberoActivity app = launchConnected();
      RotatryControl wheel = app.findViewById(R.id.rotaryControl);
      assertTrue(((Switch) app.findViewById(R.id.SensorSwitch)).isChecked());
      assertFalse(((Switch) app.findViewById(R.id.remoteSwitch)).isChecked());
      assertEquals(40, ((SeekBar) app.findViewById(R.id.SensorBar)).getProgress());
      assertEquals(60, ((SeekBar) app.findViewById(R.id.PushOutBar)).getProgress());
      assertEquals(20, wheel.currentValue);
      assertFalse(wheel.lightOn);

      // The sensor switch's listener sends what was just read.
      assertTrue(LiberoStart.runLooper(3000, () -> lastFrame(0, 0xF8) != null));
      // Equal after the 0xF8 frame means that frame carried back exactly the six values read.
      assertArrayEquals(config, cradle.config);
   }

   @Test
   public void statusSaysNotConnectedUntilTheCradleAnswers() throws Exception
   {
      // With the socket closed nothing answers on port 5000, so the app's requests go unanswered.
      cradle.close();
      LiberoActivity app = launch();
      // Waits for any status text before comparing, since the label may still be empty right after
      // launch.
      assertTrue(LiberoStart.runLooper(3000, () -> !status(app).isEmpty()));
      assertEquals(app.getString(R.string.ConnectionStatusNotConnected), status(app));

      // A request that gets no answer ends with an error instead of waiting for ever.
      Communicator silent = new Communicator();
      silent.context = app;
      // The test expects null when no reply comes, and lastReceived to be set only later, so it
      // pumps the looper until it is.
      assertNull(silent.requestConfig());
      assertTrue(LiberoStart.runLooper(3000, () -> silent.lastReceived != null));
      assertTrue(silent.lastReceived, silent.lastReceived.startsWith("Input/Output Exception"));

      // The new cradle binds the same port now that the first is closed, and the field holds it so
      // teardown closes it; the running app is expected to connect without a relaunch.
      cradle = new Cradle(1, 30, 0, 40, 0, 60);
      cradle.start();
      assertTrue(LiberoStart.runLooper(3000, () -> established(app)));
   }

   @Test
   public void allZeroConfigurationIsSkippedThreeTimesBeforeItIsTaken() throws Exception
   {
      System.arraycopy(new int[6], 0, cradle.config, 0, 6);

      launchConnected();
      // Leaves time for requests answered after the status changed to be recorded before counting.
      Thread.sleep(100);
      // Counts 0xF1 frames, each answered with the config; 1 unanswered, 3 skipped and 1 taken
      // give the bound of 5 below.
      int requests = 0;
      for (byte[] frame : cradle.frames)
         if ((frame[0] & 0xFF) == 0xF1)
            requests++;
      // The first read finds no reply yet, the next three are skipped.
      assertTrue("F1 requests: " + requests, requests >= 5);
   }

   @Test
   public void switchesAndBarsSendTheWholeConfiguration() throws Exception
   {
      LiberoActivity app = launchConnected();
      SeekBar power = app.findViewById(R.id.PushOutBar);
      SeekBar sensor = app.findViewById(R.id.SensorBar);

      // From the start values {1,30,0,40,0,60} the sensor status flips 0 to 1; the frame carries
      // all six values, so the other five must come back unchanged.
      sent(0xF8, () -> app.findViewById(R.id.SensorSwitch).performClick());
      assertArrayEquals(new int[] { 1, 30, 1, 40, 0, 60 }, cradle.config);

      sent(0xF8, () -> app.findViewById(R.id.remoteSwitch).performClick());
      assertArrayEquals(new int[] { 1, 30, 1, 40, 1, 60 }, cradle.config);

      // setProgress by itself is not what the test waits on; the frame is expected once
      // onStopTrackingTouch is called through the shadow, taking the last value from 60 to 80.
      power.setProgress(80);
      sent(0xF8, () -> shadowOf(power).getOnSeekBarChangeListener().onStopTrackingTouch(power));
      assertArrayEquals(new int[] { 1, 30, 1, 40, 1, 80 }, cradle.config);

      sensor.setProgress(70);
      // Sensor value is the fourth byte: 40 becomes 70 while the remote and power values set above
      // are kept.
      sent(0xF8, () -> shadowOf(sensor).getOnSeekBarChangeListener().onStopTrackingTouch(sensor));
      assertArrayEquals(new int[] { 1, 30, 1, 70, 1, 80 }, cradle.config);
      // One toast is expected per change sent, four in all.
      assertEquals(4, ShadowToast.shownToastCount());
   }

   @Test
   public void lightButtonTogglesTheWheelsLight() throws Exception
   {
      LiberoActivity app = launchConnected();
      Button light = app.findViewById(R.id.onOffButton);
      RotatryControl wheel = app.findViewById(R.id.rotaryControl);

      // The light starts on from the cradle's 1, so the first click turns it off, dims the button
      // text and sends LED status 0; the second restores 1 and white text.
      sent(0xF8, light::performClick);
      assertFalse(wheel.lightOn);
      assertEquals(Color.DKGRAY, light.getCurrentTextColor());
      assertArrayEquals(new int[] { 0, 30, 0, 40, 0, 60 }, cradle.config);

      sent(0xF8, light::performClick);
      assertTrue(wheel.lightOn);
      assertEquals(Color.WHITE, light.getCurrentTextColor());
      assertEquals(1, cradle.config[0]);
   }

   @Test
   public void minAndMaxButtonsStepTheLedValueWithin0To99() throws Exception
   {
      LiberoActivity app = launchConnected();
      RotatryControl wheel = app.findViewById(R.id.rotaryControl);
      View max = app.findViewById(R.id.maxButton);
      View min = app.findViewById(R.id.minButton);

      // Max and min step the LED value by 3: 30 to 33 and back to 30.
      sent(0xF8, max::performClick);
      assertEquals(33, cradle.config[1]);
      sent(0xF8, min::performClick);
      assertEquals(30, cradle.config[1]);

      // Set directly on the public field; from 98 a step of 3 would give 101, so 99 shows the
      // upper clamp, and from 1 the result 0 instead of -2 shows the lower one, on the wheel as
      // well as in the frame.
      wheel.currentValue = 98;
      sent(0xF8, max::performClick);
      assertEquals(99, cradle.config[1]);
      wheel.currentValue = 1;
      sent(0xF8, min::performClick);
      assertEquals(0, cradle.config[1]);
      assertEquals(0, wheel.currentValue);
   }

   @Test
   public void turningTheRotaryControlSendsItsValue() throws Exception
   {
      LiberoActivity app = launchConnected();
      RotatryControl wheel = app.findViewById(R.id.rotaryControl);
      // centre is used as both x and y, so the touch points assume a wheel as tall as it is wide
      // and more than 50 pixels in radius.
      wheel.draw(new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888)));
      int centre = wheel.getWidth() / 2;
      long down = SystemClock.uptimeMillis();

      // A drag from the top of the wheel clockwise, well inside the wheel.
      wheel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, centre, centre - 50, 0));
      // From 50 above the centre to 20 right of that turns about 22 degrees clockwise (atan of
      // 20/50), which must raise the value above 30 and send it as LED value.
      sent(0xF8, () -> wheel.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, centre + 20, centre - 50, 0)));
      assertTrue("value " + wheel.currentValue, wheel.currentValue > 30);
      assertEquals(wheel.currentValue, cradle.config[1]);

      // A new drag starts where the finger goes down: on the left, counter-clockwise by as much.
      long again = down + 1000;
      // UP ends the first drag so the next DOWN starts a new one.
      wheel.dispatchTouchEvent(MotionEvent.obtain(down, again, MotionEvent.ACTION_UP, centre + 20, centre - 50, 0));
      // On the left, 50 from the centre, moving 20 down is the same 22 degrees the other way, so
      // the value returns to 30 within 1.
      wheel.dispatchTouchEvent(MotionEvent.obtain(again, again, MotionEvent.ACTION_DOWN, centre - 50, centre, 0));
      sent(0xF8, () -> wheel.dispatchTouchEvent(MotionEvent.obtain(again, again + 50, MotionEvent.ACTION_MOVE, centre - 50, centre + 20, 0)));
      assertEquals(30, wheel.currentValue, 1);

      // Across the gap at the bottom, from one end of the scale to the other, the value stays.
      long third = again + 1000;
      wheel.dispatchTouchEvent(MotionEvent.obtain(again, third, MotionEvent.ACTION_UP, centre - 50, centre + 20, 0));
      // Right of the bottom to left of it, 40 pixels apart at 50 below the centre; a frame is
      // still sent, but the value must stay within 1 of 30.
      wheel.dispatchTouchEvent(MotionEvent.obtain(third, third, MotionEvent.ACTION_DOWN, centre + 20, centre + 50, 0));
      sent(0xF8, () -> wheel.dispatchTouchEvent(MotionEvent.obtain(third, third + 50, MotionEvent.ACTION_MOVE, centre - 20, centre + 50, 0)));
      assertEquals(30, wheel.currentValue, 1);
   }

   @Test
   public void openButtonSendsOpenWithTheAppsMac() throws Exception
   {
      LiberoActivity app = launchConnected();

      // Expected layout: the command byte, six zero bytes, then six MAC bytes, 13 in all; the
      // cradle prints bytes from index 7 as the sender.
      byte[] frame = sent(0xF7, () -> app.findViewById(R.id.openButton).performClick());
      assertEquals(13, frame.length);
      for (int i = 1; i < 7; i++)
         assertEquals(0, frame[i]);
      StringBuilder mac = new StringBuilder();
      for (int i = 7; i < 13; i++)
         mac.append(i > 7 ? ":" : "").append(String.format("%02x", frame[i]));
      assertEquals(preferences("GalretraHomePreferences").getString("mac", null), mac.toString());
   }

   @Test
   public void logoButtonShowsStatisticsOnceTheirReplyHasArrived() throws Exception
   {
      LiberoActivity app = launchConnected();
      View logo = app.getSupportActionBar().getCustomView().findViewById(R.id.logoButton);
      // In the cradle, 0xF7 adds one to ioEvents and 0xF8 one to notifications; 0xF2 returns both
      // and clears them.
      sent(0xF7, () -> app.findViewById(R.id.openButton).performClick());
      Thread.sleep(400); // the app pauses 250 ms before it reads a reply
      sent(0xF8, () -> app.findViewById(R.id.maxButton).performClick());

      // The reply read last is the open command's, so this tap only asks, while the reply to
      // the configuration is still to be read.
      sent(0xF2, logo::performClick);
      // Nothing is shown on this tap, since the reply it needs has not been read yet.
      assertNull(ShadowDialog.getLatestDialog());

      // Time for the reply to the 0xF2 request to arrive, so the next tap can show the dialog.
      Thread.sleep(400);
      logo.performClick();
      // Runs pending main-thread work so the dialog exists before it is looked up.
      shadowOf(Looper.getMainLooper()).idle();
      TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
      String mac = preferences("GalretraHomePreferences").getString("mac", null);
      // The expected text is formatted from the same resource with 2, 1 and 1, then the MAC line
      // from preferences.
      assertEquals(app.getString(R.string.StatisitcsMessage, 2, 1, 1) + "\nMAC: " + mac, message.getText().toString());
   }
}
