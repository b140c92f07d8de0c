/*
 * Listener for the positive button of MessageBoxRunnable dialogs; it keeps its owner, and a click
 * adds no action of its own.
 */
package com.telverel.galaxysender;

import android.content.DialogInterface;

class MessageBoxOkListener implements DialogInterface.OnClickListener {
    final MessageBoxRunnable owner;
    
    MessageBoxOkListener( MessageBoxRunnable o ) {
        owner = o;
    }
    
    @Override
    public void onClick( DialogInterface dialog, int which ) {
    }
}
