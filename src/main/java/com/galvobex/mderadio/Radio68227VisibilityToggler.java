package com.galvobex.mderadio;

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
        // pendingPlay doubles as the blink phase here. True shows the view (0) and flips to
        // false; false hides it (4, keeping its layout space).
        if(radio.timeCurrentView != null)
        {
            if(radio.pendingPlay)
                radio.timeCurrentView.setVisibility(0);
            else
                radio.timeCurrentView.setVisibility(4);
            Radio68227 radio68227 = radio;
            boolean flag;
            if(!radio.pendingPlay)
                flag = true;
            else
                flag = false;
            radio68227.pendingPlay = flag;
        }
    }

    final Radio68227 radio;
}
