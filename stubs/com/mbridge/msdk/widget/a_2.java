// Stand-in for the bundled ad SDK's click listener base class (an ad service is not rebuilt).
package com.mbridge.msdk.widget;

import android.view.View;

public abstract class a_2 implements View.OnClickListener {
   public void onClick(View view) {
      onNoDoubleClick(view);
   }

   protected abstract void onNoDoubleClick(View view);
}
