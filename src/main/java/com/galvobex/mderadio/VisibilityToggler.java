package com.galvobex.mderadio;

import android.view.View;

final class VisibilityToggler
    implements Runnable
{

    VisibilityToggler(Radio68226 radio68226)
    {
        radio = radio68226;
    }

    // Shows or hides the time view on each run, so that it blinks
    @Override
    public final void run()
    {
        // blinkOn is the blink phase. True shows the view and flips to false; false hides it
        // (INVISIBLE keeps its layout space).
        if(radio.timeCurrentView != null)
        {
            if(radio.blinkOn)
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            else
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            radio.blinkOn = !radio.blinkOn;
        }
    }

    final Radio68226 radio;
}
