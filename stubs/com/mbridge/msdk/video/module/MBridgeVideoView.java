// Stand-in for the bundled ad SDK's video view (an ad service is not rebuilt): it only keeps what
// its click listener asked of it.
package com.mbridge.msdk.video.module;

public class MBridgeVideoView {
   public final Campaign b = new Campaign();
   /** Whether the template mode 902 path ran. */
   public boolean templateClicked;
   /** The event name that was reported, or null. */
   public String reportedEvent;

   static void access$14300(MBridgeVideoView view) {
      view.templateClicked = true;
   }

   static void access$14200(MBridgeVideoView view, String event) {
      view.reportedEvent = event;
   }
}
