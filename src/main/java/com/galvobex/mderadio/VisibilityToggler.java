package com.galvobex.mderadio;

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
        // refreshing doubles as the blink phase. True shows the view (0) and flips to false; false
        // hides it (4, keeping its layout space).
        if(radio.timeCurrentView != null)
        {
            if(radio.refreshing)
                radio.timeCurrentView.setVisibility(0);
            else
                radio.timeCurrentView.setVisibility(4);
            Radio68226 radio68226 = radio;
            boolean flag;
            if(!radio.refreshing)
                flag = true;
            else
                flag = false;
            radio68226.refreshing = flag;
        }
    }

    final Radio68226 radio;
}
