// Stand-in for the bundled ad SDK (an ad service is not rebuilt): sets the video view's play click
// listener on its play view.
package com.mbridge.msdk.video.module;

import android.view.View;

final class MBridgeVideoView$12 {
   final MBridgeVideoView this$0;

   MBridgeVideoView$12(MBridgeVideoView view, View playView) {
      this.this$0 = view;
      playView.setOnClickListener(new MBridgeVideoView$12$1(this));
   }
}
