package com.galvobex.mderadio;

import android.view.View;

final class Radio68227VisibilityToggler
    implements Runnable
{

    Radio68227VisibilityToggler(Radio68227 radio68227)
    {
        radio = radio68227;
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

    final Radio68227 radio;
}
