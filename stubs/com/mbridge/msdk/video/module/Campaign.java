// Stand-in for the bundled ad SDK's campaign (an ad service is not rebuilt).
package com.mbridge.msdk.video.module;

public class Campaign {
   public int triggerClickSource;
   /** The reward template, or null when the campaign has none. */
   public TemplateMode rewardTemplateMode;

   public void setTriggerClickSource(int source) {
      this.triggerClickSource = source;
   }

   public TemplateMode getRewardTemplateMode() {
      return rewardTemplateMode;
   }

   public static class TemplateMode {
      private final int mode;

      public TemplateMode(int mode) {
         this.mode = mode;
      }

      public int f() {
         return mode;
      }
   }
}
