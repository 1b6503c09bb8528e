/*
 * Runs one caller-supplied job on its own thread and reports the outcome through callbacks. run
 * checks a cancel flag before and after the job. A Throwable the job returns or throws counts as
 * failure and goes to the cancel listener. Otherwise run posts an empty message to the completion
 * Handler. The start overloads store listeners before launching, and run clears every listener
 * when it ends, so each instance performs one job. isRun and the cancel flag are volatile so other
 * threads can poll and set them.
 */
package com.belvivo.util;

import android.os.Handler;

public class VariableThread extends Thread {
    /**
     * True only while run is executing; false before start and after run finishes.
     */
    private volatile boolean isRun                  = false;
    /**
     * Set from any thread by calcelThread. run reads it only at its two checkpoints, so the job
     * itself is never stopped midway.
     */
    private volatile boolean isRunCalcel            = false;
    private onThreadRunListener mOnThreadRun      = null;
    /**
     * Receives an empty message with what 0 only after the job succeeds without a cancel request.
     */
    private Handler             mOnThreadComplete = null;
    private onThreadCalcelListener mOnThreadCalcel   = null;

    public VariableThread() {
    }
    public VariableThread(onThreadRunListener mOnThreadRun) {
        setOnThreadRun(mOnThreadRun);
    }
    public VariableThread(onThreadRunListener mOnThreadRun, onThreadCalcelListener mOnThreadCalcel) {
        setOnThreadRun(mOnThreadRun);
        setOnThreadCalcel(mOnThreadCalcel);
    }
    public VariableThread(onThreadRunListener mOnThreadRun, onThreadCalcelListener mOnThreadCalcel, Handler mOnThreadComplete) {
        setOnThreadRun(mOnThreadRun);
        setOnThreadCalcel(mOnThreadCalcel);
        setOnThreadComplete(mOnThreadComplete);
    }

    /*********************************************************************************************************************
     * 상태 얻기
     *********************************************************************************************************************/
    public boolean isRun() {
        return isRun;
    }

    /*********************************************************************************************************************
     * 스레드 중지
     *********************************************************************************************************************/
    public void calcelThread() {
        // Only requests cancellation, which takes effect at the next checkpoint in run. If called
        // before run begins, run resets the flag to false.
        isRunCalcel = true;
    }
    public void calcelThread(onThreadCalcelListener mOnThreadCalcel) {
        setOnThreadCalcel(mOnThreadCalcel);
        isRunCalcel = true;
    }

    /*********************************************************************************************************************
     * 리스너 등록
     *********************************************************************************************************************/
    public void setOnThreadRun(onThreadRunListener mOnThreadRun) {
        this.mOnThreadRun = mOnThreadRun;
    }
    public void setOnThreadComplete(Handler mOnThreadComplete) {
        this.mOnThreadComplete = mOnThreadComplete;
    }
    public void setOnThreadCalcel(onThreadCalcelListener mOnThreadCalcel) {
        this.mOnThreadCalcel = mOnThreadCalcel;
    }

    /*********************************************************************************************************************
     * 스레드 작업환경
     *********************************************************************************************************************/
    @Override
    public void run() {
        // Clears any cancel request made before the thread began, so only requests made during run
        // count.
        isRunCalcel = false;
        isRun = true;

        try {
            // The body runs once. The break after success and the throws are the only exits, so
            // each throw acts as a jump to the failure path.
            while(true){
                if(isRunCalcel) throw new Exception("isRunCalcel");

                // A null mOnThreadRun raises a NullPointerException here, which the catch below
                // hands to the cancel listener.
                Throwable mThrowable = mOnThreadRun.onThreadRun();
                if(mThrowable != null) throw mThrowable;

                // A cancel requested while the job ran suppresses the completion message even
                // though the job finished.
                if(isRunCalcel) throw new Exception("isRunCalcel");

                if(mOnThreadComplete != null) mOnThreadComplete.sendEmptyMessage(0);
                break;
            }
        } catch (Throwable e) {
            if(mOnThreadCalcel != null) {
                try {
                    // Receives either the job's Throwable or an Exception with message
                    // isRunCalcel. Failures inside the listener are printed and dropped, so run
                    // still reaches the cleanup below.
                    mOnThreadCalcel.onThreadCalcel(e);
                } catch(Throwable e1) {
                    e1.printStackTrace();
                }
            }
        }

        // Dropping the references lets the listeners and Handler be collected. Because
        // Thread.start may be called only once, the instance is not rerun.
        mOnThreadRun        = null;
        mOnThreadCalcel     = null;
        mOnThreadComplete   = null;
        isRun = false;
    }

    @Override
    public synchronized void start(){
        super.start();
    }
    /**
     * Listeners are stored before start so the new thread sees them when run reads the fields.
     */
    public synchronized void start(onThreadRunListener mOnThreadRun){
        setOnThreadRun(mOnThreadRun);
        start();
    }
    public synchronized void start(onThreadRunListener mOnThreadRun, onThreadCalcelListener mOnThreadCalcel){
        setOnThreadRun(mOnThreadRun);
        setOnThreadCalcel(mOnThreadCalcel);
        start();
    }
    public synchronized void start(onThreadRunListener mOnThreadRun, onThreadCalcelListener mOnThreadCalcel, Handler mOnThreadComplete){
        setOnThreadRun(mOnThreadRun);
        setOnThreadCalcel(mOnThreadCalcel);
        setOnThreadComplete(mOnThreadComplete);
        start();
    }
    
    /*********************************************************************************************************************
     * 인터페이스 설정
     *********************************************************************************************************************/
    public interface onThreadRunListener {
        public Throwable onThreadRun();
    }
    public interface onThreadCalcelListener {
        public void onThreadCalcel(Throwable e);
    }
}
