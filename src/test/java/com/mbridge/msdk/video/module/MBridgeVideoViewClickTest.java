/*
 * Checks under Robolectric how a click on a play view is handled once MBridgeVideoView$12 is built
 * for it. A click records which kind of view triggered it and reports video_play_click, except
 * with template mode 902, which takes the template path and reports nothing.
 */
package com.mbridge.msdk.video.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MBridgeVideoViewClickTest {
   private final Context context = RuntimeEnvironment.getApplication();

   /**
    * Uses a fresh view for each call and sets its template mode before building the listener and
    * clicking, so each result reflects only that click.
    */
   private MBridgeVideoView click(View playView, Campaign.TemplateMode mode) {
      MBridgeVideoView view = new MBridgeVideoView();
      view.b.rewardTemplateMode = mode;
      new MBridgeVideoView$12(view, playView);
      playView.performClick();
      return view;
   }

   @Test
   public void playClickSetsTheSourceAndReportsByTemplateMode() {
      MBridgeVideoView text = click(new TextView(context), null);
      assertEquals(1, text.b.triggerClickSource);
      assertEquals("video_play_click", text.reportedEvent);

      // A TextView gives source 1 and a plain View gives source 2. Mode 901 still reports the
      // event, so only 902 diverts.
      MBridgeVideoView other = click(new View(context), new Campaign.TemplateMode(901));
      assertEquals(2, other.b.triggerClickSource);
      assertEquals("video_play_click", other.reportedEvent);

      MBridgeVideoView template = click(new TextView(context), new Campaign.TemplateMode(902));
      assertTrue(template.templateClicked);
      assertNull(template.reportedEvent);
   }
}
