package com.dortatix.sketchinglibrary;

//Callback for the positive and negative buttons of a dialog
public interface EditButtonCallbackListener {
    /**
     * Called when the dialog's positive button is pressed.
     */
    public void positive();

    public void negative();
}
