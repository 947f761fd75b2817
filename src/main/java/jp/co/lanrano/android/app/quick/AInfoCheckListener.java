/*
 * Forwards each change of AInfo's mute switch to AInfo.setAppMuted, passing the new checked state
 * as the mute flag.
 */
package jp.co.lanrano.android.app.quick;

import android.widget.CompoundButton;

class AInfoCheckListener implements CompoundButton.OnCheckedChangeListener {

    final AInfo activity;

    AInfoCheckListener(AInfo activity) {
        this.activity = activity;
    }


    @Override
    public void onCheckedChanged(CompoundButton button, boolean volumeMute)
    {
        this.activity.setAppMuted(volumeMute);
    }


}
