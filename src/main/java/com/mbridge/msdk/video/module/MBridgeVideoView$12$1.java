/*
 * Handles a click on the video view by setting a trigger click source on the enclosing view's
 * field b, then choosing between two enclosing-view helpers based on the reward template mode.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.a_2;

final class MBridgeVideoView$12$1 extends a_2 {
   final MBridgeVideoView$12 outer;

   MBridgeVideoView$12$1(MBridgeVideoView$12 outer) {
      super();
      this.outer = outer;
   }

   protected final void onNoDoubleClick(View view) {
      // TextView clicks report source 1, any other view reports source 2
      if (view instanceof TextView) {
         this.outer.this$0.b.setTriggerClickSource(1);
      } else {
         this.outer.this$0.b.setTriggerClickSource(2);
      }

      // A null template mode falls through to the else branch, so the helper with
      // "video_play_click" runs unless the mode exists and reports 902.
      if(this.outer.this$0.b.getRewardTemplateMode() != null && this.outer.this$0.b.getRewardTemplateMode().f() == 902) {
         MBridgeVideoView.access$14300(this.outer.this$0);
      } else {
         MBridgeVideoView.access$14200(this.outer.this$0, "video_play_click");
      }

   }
}
