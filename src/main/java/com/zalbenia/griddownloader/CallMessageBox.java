/*
 * Shows an alert dialog or a toast on an Activity's UI thread for code running on another thread.
 * Constructing a CallMessageBox posts its run method to the UI thread, which builds and shows the
 * dialog. The calling thread then blocks in waitClose until a button sets closed or the timeout
 * passes, and it reads the choice with getResult. The static helpers post long or short toasts the
 * same way.
 */
package com.zalbenia.griddownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * 쓰레드에서 화면을 띄우기 위한 클래스
 */
public class CallMessageBox extends Thread
{
    /**
     * result and closed are set on the UI thread and read by the waiting thread, so they are
     * volatile.
     */
    volatile boolean result = false;
    volatile boolean closed = false;
    Activity activity = null;
    String msg = "", title = "";
    boolean yesno = false;

    CallMessageBox(Activity activity, String title, String msg, boolean yesno)
    {
        this.activity = activity;
        this.title = title;
        this.msg = msg;
        this.yesno = yesno;
        // The object is posted as a Runnable and the Thread is never started, so run builds the
        // dialog on the UI thread and construction alone shows it.
        activity.runOnUiThread(this);
    }

    public void run()
    {
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        //제목
        dlg.setTitle(title).setMessage(msg);
        //버튼
        dlg.setPositiveButton("확인", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                result = true;
                closed = true;
            }
        });
        // Without yesno only the confirm button exists; closing the dialog another way sets
        // neither flag, so waitClose runs until its timeout and getResult stays false.
        if(yesno)
        {
            dlg.setNegativeButton("취소", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    result = false;
                    closed = true;
                }
            });
        }
        dlg.create().show();
    }

    /**
     * 유저가 화면을 닫거나 대기시간이 지날 때 까지 리턴하지 않는다.
     * @param time_out_msec 닫지 않고 대기하는 시간(밀리세컨드)
     */
    void waitClose(int time_out_msec)
    {
        // An interrupted sleep ends the wait early, with the flags as they stand.
        try
        {
            int interval = 300;
            // Polls in 300 ms steps: 1000 ms gives 3 checks (about 900 ms), and anything under 300
            // ms still waits one step.
            int count = time_out_msec / interval;
            if(count <= 0) count = 1;
            int i = 0;
            while(!closed && i < count)
            {
                Thread.sleep(interval);
                i++;
            }
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * True only after the confirm button was pressed; false after cancel or a timeout.
     */
    boolean getResult()
    {
        return result;
    }


    /**
     * Posts to the UI thread, so these helpers can be called from any thread that holds the
     * Activity.
     */
    public static void showLongMessage(final Activity act, final String msg)
    {
        act.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showShortMessage(final Activity act, final String msg)
    {
        act.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
