/*
 * Runs small callback blocks on the Android main thread, on an AsyncTask background thread, or
 * after a sleep. The delayed variants sleep inside a background task. One then posts the block to
 * the main looper, and the other runs it in place. The main-thread path runs the block inline
 * instead when DeviceManager.isTestMode is set.
 */
package com.zalsaren.spirobanksmartsdk;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

class AsyncUtil {
    interface Block {
        void execute();
    }

    static void doOnMainThread(Block block) {
        // A null block is ignored rather than posted.
        if(block != null){
            // is test mode?
            if( DeviceManager.isTestMode ){
                block.execute();
            } else {

                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        block.execute();
                    }
                };

                // post only queues the runnable, so the block runs after the caller returns,
                // unlike the inline test-mode branch.
                mainHandler.post(myRunnable);
            }
        }
    }

    static BackgroundAsyncTask doOnBackgroundThread(Block block){
        BackgroundAsyncTask task = new BackgroundAsyncTask(block);
        task.execute();
        return task;
    }

    static BackgroundAsyncTask doAfterDelay(final int delayMs, final Block block){
        return doOnBackgroundThread(new Block() {
            @Override
            public void execute() {
                // An interrupt during the sleep skips the block entirely.
                try {
                    Thread.sleep(delayMs);
                    doOnMainThread(block);
                } catch (InterruptedException ignored) { }
            }
        });
    }

    static BackgroundAsyncTask doOnBackgroundThreadAfterDelay(final int delayMs, final Block block){
        return doOnBackgroundThread(new Block() {
            @Override
            public void execute() {
                try {
                    Thread.sleep(delayMs);
                    block.execute();
                } catch (InterruptedException ignored) { }
            }
        });
    }

    static class BackgroundAsyncTask extends AsyncTask<Void,Void,Void> {
        private final Block block;

        BackgroundAsyncTask(Block block){
            this.block = block;
        }

        @Override
        protected Void doInBackground(Void... params) {
            block.execute();
            return null;
        }
    }
}
