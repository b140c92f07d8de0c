/*
 * Builds and shows an alert dialog from values captured at construction, so the whole dialog can
 * be handed to a UI thread as one Runnable, as RegisterActivity.MessageBox does. Title and message
 * are always set; the icon and each button are added only when the caller asks for them.
 */
package com.telverel.galaxysender;

import android.app.AlertDialog;
import android.content.Context;

class MessageBoxRunnable implements Runnable {
    private final Context context;
    private final String title;
    private final String message;
    private final int iconId;
    private final boolean showOk;
    private final boolean showCancel;
    
    MessageBoxRunnable( Context context, String title, String message, int iconId, boolean showOk, boolean showCancel ) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.iconId = iconId;
        this.showOk = showOk;
        this.showCancel = showCancel;
    }
    
    public void run( ) {        	   
        AlertDialog.Builder alert = new AlertDialog.Builder( this.context );
        alert.setTitle( title );
        alert.setMessage( message );
        // Zero means no icon, so the builder keeps its default.
        if ( iconId != 0 ) alert.setIcon( iconId );
        if ( showOk ) alert.setPositiveButton( context.getString(R.string.STR_IDX_OK), new MessageBoxOkListener( this ) );
        if ( showCancel ) alert.setNegativeButton( context.getString(R.string.STR_IDX_CANCEL), new MessageBoxCancelListener( this ) );
        if(this.context!=null) alert.show( );
    }
}
