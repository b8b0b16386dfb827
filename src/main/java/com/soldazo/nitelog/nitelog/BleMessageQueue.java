/*
 * Runs queued Runnables one at a time, paced by a timer on a Handler. add enqueues an action and,
 * while the queue is idle, runs it at once; each run restarts the timer, and each timer tick calls
 * doQueueAction and posts the next tick, so later actions wait for ticks. When a tick finds the
 * queue empty, the queue becomes idle again.
 */
package com.soldazo.nitelog.nitelog;

import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class BleMessageQueue {

    private static final String TAG = "BleMessageQueue";
    /**
     * Bound to the looper of the thread that creates the queue, which must have one.
     */
    private Handler _timerHandler = new Handler();
    private int timerIntervalMilliSec = 1000;
    private Queue<Runnable> messageQueue;
    /**
     * Cleared after each run and set again only when doQueueAction finds nothing to do.
     */
    boolean fireImmediate = true;

    public BleMessageQueue()
    {
        messageQueue = new LinkedList<Runnable>();
    }

    public boolean add(Runnable newAction)
    {
        Log.d(TAG,"add");
        boolean result = messageQueue.add(newAction);
        if(fireImmediate)
        {
            Log.d(TAG,"fireImmediate");
            doQueueAction(); // do it immediately
        }

        return result;
    }

    public Runnable remove()
    {

        // Throws NoSuchElementException when the queue is empty.
        return messageQueue.remove();
    }


    public boolean isEmpty()
    {
        return messageQueue.isEmpty();
    }

    public void doQueueAction()
    {
        if (!isEmpty())
        {
            Runnable curAction = messageQueue.remove();
            reStartTimerTask();
            Log.d(TAG,"doQueueAction");
            curAction.run();
            fireImmediate = false;

        }
        else
        {
            fireImmediate = true;
        }


    }

    public void clear() {
        messageQueue.clear();
    }

    Runnable m_TimerTask = new Runnable() {
        @Override
        public void run() {

            doQueueAction();
            _timerHandler.postDelayed(m_TimerTask,timerIntervalMilliSec);
        }
    };

    public void startTimerTask()
    {
        Log.d(TAG,"startTimerTask");
        _timerHandler.removeCallbacks(m_TimerTask);
        _timerHandler.postDelayed(m_TimerTask,timerIntervalMilliSec);
    }

    public void reStartTimerTask()
    {
        Log.d(TAG,"reStartTimerTask");
        _timerHandler.removeCallbacks(m_TimerTask);
        _timerHandler.postDelayed(m_TimerTask,timerIntervalMilliSec);
    }

    public void stopTimerTask()
    {
        _timerHandler.removeCallbacks(m_TimerTask);
    }
}
