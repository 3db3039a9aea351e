/*
 * Provides a cursor column lookup that treats a missing column as database corruption. When the
 * column is missing, it wipes the app's data, posts a notification asking the user to enroll
 * again, and then kills the current process.
 */
package com.telravio.directcontrol.db;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.Telravio;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.Clean;
import com.telravio.directcontrol.R;

public final class DBUtils {
    public static final String TAG = "DBUtils";
    private DBUtils(){

    }
    /**
     * Returns the column index when the column exists. A -1 from getColumnIndex triggers the
     * cleanup, notification and process kill below.
     */
    public static int getDBColumnIndex(Cursor dbCursor,String coulmnName){
        int columnIndex=dbCursor.getColumnIndex(coulmnName);
        if(columnIndex==-1){
            LogUtil.error(TAG,"Unexcpeted db state cannot find requested column:"+coulmnName);
            // The data is wiped before the user is notified and before the process ends.
            Clean.cleanOnDBCorruption();
            LogUtil.debug(TAG,"Data has been wiped out");

            Context ctx=TelravioApplication.getAppInstance();
            NotificationManager nm=(NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            String title = ctx.getResources().getString(R.string.notify_reenroll_title);
            String tickerText = ctx.getResources().getString(R.string.notify_reenroll_ticker_text);
            String text = ctx.getResources().getString(R.string.notify_reenroll_text);


            Intent iLaunchTelravioLogin=new Intent(ctx,Telravio.class);
            iLaunchTelravioLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping the notification opens the Telravio activity, with CLEAR_TOP removing any
            // activities above it.
            PendingIntent contentIntent=PendingIntent.getActivity(ctx,0,iLaunchTelravioLogin,0);
            // On Android O and later a notification needs a channel, so the channel is created
            // before the notification is posted under the same id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        "TELRAVIO_NOTIFICATION_CHANNEL_ID", ctx.getResources().getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(ctx.getResources().getString(R.string.notification_channel));
                nm.createNotificationChannel(notificationChannel);
            }
            Notification notify= new NotificationCompat.Builder(ctx,"TELRAVIO_NOTIFICATION_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setTicker(tickerText).setContentTitle(title).setContentText(text)
                    .setWhen(System.currentTimeMillis()).setContentIntent(contentIntent)
                    .build();
            // This assignment replaces any flags the builder set, leaving only auto-cancel, so the
            // notification goes away when tapped.
            notify.flags=Notification.FLAG_AUTO_CANCEL;
            nm.notify(10,notify);

            // The process is killed right after the notification is posted.
            android.os.Process.killProcess(android.os.Process.myPid());

        }
        return columnIndex;
    }
}
