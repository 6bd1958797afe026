/*
 * Declares the calls a control screen answers: presenter attachment, UI setup, notification and
 * send triggers, state-driven UI updates, closing, and a percentage-to-intensity conversion.
 */
package com.st.bluetooth.Presenter.Interfaces;

import android.content.Context;

public interface LightViewInterface {

    void attachPresenter();

    void setonClickListener();

    void initUI();

    void setNotification();

    Context getViewContext();

    void sendData();

    void updateUI(int state);

    void closeApp();

    int getIntensity(int percentage);
}
